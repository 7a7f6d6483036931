/*
 * Declares how to send a batch of JMS messages to a queue and how to create text messages for such
 * a batch; QueueJmsImpl implements it.
 */
package com.dravodor.search.synchronization;

import java.util.List;

import javax.jms.Message;
import javax.jms.TextMessage;

public interface QueueJms
{
    public static final String copyright = "Licensed Materials -- Property of Example Company\n(c) Copyright Example Company 2014\nUS Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Company.";

    public void add(List<Message> messageList);

    public TextMessage createTextMessage();

}
