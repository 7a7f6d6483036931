/*
 * Checks that a text message added to QueueJmsImpl comes back from poll with the same text; the
 * queue is configured with setMaxRows and init before use and destroyed afterwards.
 */
package com.dravodor.search.synchronization;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import javax.jms.Message;
import javax.jms.TextMessage;

import org.junit.jupiter.api.Test;

class QueueJmsImplTest {

    @Test
    void aMessageAddedIsReturnedByPoll() throws Exception {
        QueueJmsImpl queue = new QueueJmsImpl();
        queue.setMaxRows(10);
        queue.init();
        try {
            TextMessage msg = queue.createTextMessage();
            msg.setText("42");
            queue.add(List.of(msg));
            List<Message> polled = queue.poll();
            // delivery to the receiver is asynchronous
            for (long deadline = System.currentTimeMillis() + 5000; polled.isEmpty()
                    && System.currentTimeMillis() < deadline; polled = queue.poll()) {
                Thread.sleep(50);
            }
            assertEquals(1, polled.size());
            assertEquals("42", ((TextMessage) polled.get(0)).getText());
        } finally {
            queue.destroy();
        }
    }
}
