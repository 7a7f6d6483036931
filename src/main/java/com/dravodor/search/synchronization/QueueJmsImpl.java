/*
 * Sends and receives JMS messages on one queue looked up by JNDI, sharing a single connection
 * between a transacted sender session and a non-transacted receiver session. init must run before
 * add, poll or createTextMessage, since it creates every session, sender and receiver those
 * methods use, and destroy closes them afterwards. add sends a whole list and commits once, while
 * poll drains up to maxRows messages without waiting. JMS and naming failures are rethrown as
 * RuntimeException, except in destroy, where they are only logged.
 */
package com.dravodor.search.synchronization;

import java.util.ArrayList;
import java.util.List;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class QueueJmsImpl implements QueueJms
{
    public static final String copyright = "Licensed Materials -- Property of Example Company\n(c) Copyright Example Company 2014\nUS Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Company.";

    private QueueConnection qc = null;
    private QueueSession qSenderSession = null;
    private QueueSession qReceiverSession = null;
    private QueueSender qSender = null;
    private QueueReceiver qReceiver = null;
    /**
     * Upper bound on the messages one poll call returns; while left at the int default of zero,
     * poll returns an empty list.
     */
    private int maxRows;

    private static final Log log = LogFactory.getLog(QueueJmsImpl.class);

    @Override
    public void add(List<Message> messageList)
    {
        try {
            for(Message msg : messageList) {
                qSender.send(msg);
            }
            // The sender session is transacted, so the sent messages are not delivered until this
            // single commit; a failing send throws before the commit is reached.
            qSenderSession.commit();
            if(log.isTraceEnabled()) {
                log.trace(new StringBuilder("add - numRecords=").
                          append(messageList.size()).toString());
            }
        } catch (JMSException e) {
            throw new RuntimeException("QueueJmsImpl.add() failed - " + e.getMessage(), e);
        }

    }

    public List<Message> poll()
    {
        try {

            List<Message> messageList = new ArrayList<>();
            Message msg;
            // Runs at most maxRows times; e.g. maxRows 10 with 3 waiting messages returns 3 once
            // the fourth receive yields null.
            for(int i=0;i<maxRows;++i) {
                // receiveNoWait returns null at once when no message is available, which ends the
                // batch early instead of blocking.
                msg = qReceiver.receiveNoWait();
                if(msg == null) {
                    return messageList;
                }
                messageList.add(msg);
            }

            return messageList;

        } catch (JMSException e) {
            throw new RuntimeException("QueueJmsImpl.poll() failed - " + e.getMessage(), e);
        }
    }

    @Override
    public TextMessage createTextMessage()
    {
        try {
            // Created from the sender session, whose commit in add is what delivers the message.
            return qSenderSession.createTextMessage();
        } catch (JMSException e) {
            throw new RuntimeException("createTextMessage - " + e.getMessage(), e);
        }
    }

    /**
     * Looks up the queue connection factory and the queue, then opens the
     * sender and receiver sessions.
     *
     * @throws RuntimeException
     *             when any step of the setup fails
     */
    public void init()
    {
        try {
            // Get the default initial context
            InitialContext jndi = this.getInitialContext();

            // Local server lookup without environment
            QueueConnectionFactory qcFactory =(QueueConnectionFactory) jndi.lookup("jms/EMQCF");

            qc = qcFactory.createQueueConnection();
            // Sender session is transacted so add can commit a batch as a unit; the receiver
            // session is not, so AUTO_ACKNOWLEDGE acknowledges each message as poll receives it.
            qSenderSession = qc.createQueueSession(true, Session.AUTO_ACKNOWLEDGE);
            qReceiverSession = qc.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);

            Queue q = (Queue) jndi.lookup("jms/EMQueue");
            qSender = qSenderSession.createSender(q);
            qReceiver = qReceiverSession.createReceiver(q);
            // Delivery to the receiver does not begin until the connection is started, so this
            // comes after the sender and receiver exist.
            qc.start();

            if(log.isTraceEnabled()) {
                log.trace("init - qSenderSession.isTransacted() = " + qSenderSession.getTransacted());
                log.trace("init - qReceiverSession.isTransacted() = " + qReceiverSession.getTransacted());
            }

        } catch (Throwable t) {
            // Catching Throwable turns errors as well as JMS and naming failures into
            // RuntimeException; fields assigned before the failure stay set, so destroy can still
            // close them.
            throw new RuntimeException("init - " + t.getMessage(), t);
        }
    }

    public void destroy()
    {
        try {
            // Null checks let destroy run after a partial or absent init. Sender and receiver
            // close before their sessions, and the sessions before the connection; a JMSException
            // from any close skips every close after it.
            if(qSender != null) {
                qSender.close();
            }
            if(qReceiver != null) {
                qReceiver.close();
            }
            if(qSenderSession != null) {
                qSenderSession.close();
            }
            if(qReceiverSession != null) {
                qReceiverSession.close();
            }
            if(qc != null) {
                qc.close();
            }
        } catch (JMSException e) {
            log.warn("QueueJmsImpl - failed to cleanup on destroy", e);
        }

    }

    public int getMaxRows()
    {
        return maxRows;
    }

    public void setMaxRows(int maxRows)
    {
        this.maxRows = maxRows;
    }


    /**
     * Package-private and overridable, so a subclass in the same package can supply another naming
     * context; otherwise init gets a new default InitialContext.
     */
    InitialContext getInitialContext() throws NamingException
    {
        return new InitialContext();
    }

}
