/*
 * Wraps one JMS queue found through JNDI, using a single connection with a transacted session for
 * sending and a non-transacted auto-acknowledge session for receiving. init must run after both
 * JNDI names are set and before add, createTextMessage or poll, which use the sender, receiver and
 * sessions it creates. destroy closes them. add sends a list and commits it as one unit, poll
 * drains up to maxRows waiting messages without blocking, and JMS failures are rethrown as
 * RuntimeException.
 */
package com.ibm.mdm.mds.search.synchronization;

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

public class QueueJmsImpl implements QueueJms {

    public static final String copyright = "Licensed Materials -- Property of Example Vendor\n(c) Copyright Example Vendor 2014\nUS Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Vendor.";

    private QueueConnection qc = null;
    private QueueSession qSenderSession = null;
    private QueueSession qReceiverSession = null;
    private QueueSender qSender = null;
    private QueueReceiver qReceiver = null;

    /**
     * Upper bound on messages per poll; zero or a negative value makes poll return an empty list,
     * since the loop never runs.
     */
    private int maxRows;
    private String jmsQueueConnectionFactory;
    private String jmsQueue;

    private static final Log log =
            LogFactory.getLog(QueueJmsImpl.class);

    /* (non-Javadoc)
     * @see com.ibm.mdm.mds.search.synchronization.QueueJms#add(java.util.List)
     */
    @Override
    public void add(List<Message> messageList) {
        try {
            for (Message msg : messageList) {
                // Sends go through qSenderSession, which init opens as transacted, so JMS delivers
                // them when the commit below runs.
                qSender.send(msg);
            }
            // If a send throws, this commit is never reached, and the JMSException is rethrown
            // wrapped.
            qSenderSession.commit();

            if (log.isTraceEnabled()) {
                log.trace("add - number of messages added is "
                     + messageList.size());
            }

        } catch (JMSException e) {
            throw new RuntimeException("add - " + e.getMessage(), e);
        }
    }

    /* (non-Javadoc)
     * @see com.ibm.mdm.mds.search.synchronization.QueueJms#createTextMessage()
     */
    @Override
    public TextMessage createTextMessage() {
        try {
            // Created from the sender session, whose sender add uses to send it.
            return qSenderSession.createTextMessage();
        } catch (JMSException e) {
            throw new RuntimeException("createTextMessage - "
                    + e.getMessage(), e);
        }
    }

    public void init() {

        log.trace("init called!");

        try {

            // Obtained through the package-private getInitialContext, which a subclass in this
            // package can override.
            final InitialContext jndi = getInitialContext();

            final QueueConnectionFactory qcFactory =
            (QueueConnectionFactory) jndi.
                 lookup(jmsQueueConnectionFactory);

            qc = qcFactory.createQueueConnection();

            // Transacted, so nothing sent through it is delivered until add commits.
            qSenderSession = qc.createQueueSession(true //transacted
                    , Session.AUTO_ACKNOWLEDGE);

            // Non-transacted with AUTO_ACKNOWLEDGE, so each message is acknowledged as
            // receiveNoWait returns it.
            qReceiverSession = qc.createQueueSession(false //non-transacted
                    , Session.AUTO_ACKNOWLEDGE);

            Queue q = (Queue) jndi.lookup(jmsQueue);

            qSender = qSenderSession.createSender(q);

            qReceiver = qReceiverSession.createReceiver(q);

            if (log.isTraceEnabled()) {
                log.trace("init - qSenderSession.isTransacted() = "
                    + qSenderSession.getTransacted());

                log.trace("init - qReceiverSession.isTransacted() = "
                        + qReceiverSession.getTransacted());
            }

            // Under JMS, a connection delivers no messages to its receivers until it is started.
            qc.start();

        } catch (Throwable t) {
            // Wraps every failure, lookup and cast errors included; fields assigned before the
            // failure stay set, and destroy closes those that are non-null.
            throw new RuntimeException("init - " + t.getMessage(), t);
        }

    }

    public void destroy() {
        try {
            // Closes the sender and receiver, then the sessions, then the connection; all run in
            // one try, so a JMSException from any close skips those after it and is logged as a
            // warning.
            if (qSender != null) qSender.close();
            if (qReceiver != null) qReceiver.close();
            if (qSenderSession != null) qSenderSession.close();
            if (qReceiverSession != null) qReceiverSession.close();
            if (qc != null) qc.close();
        } catch (JMSException e) {
            log.warn("QueueJmsImpl - failed to cleanup on destroy",e);
        }
    }
    /* (non-Javadoc)
     * @see com.ibm.mdm.mds.search.synchronization.QueueJms#poll()
     */
    @Override
    public List<Message> poll() {
        try {
            List<Message> messageList = new ArrayList<Message>();

            for (int i=0; i < maxRows ; i++) {

                // Returns null when no message is immediately available, and the loop stops at the
                // first null.
                Message msg = qReceiver.receiveNoWait();

                if (msg == null) {
                    break;
                } else {
                    messageList.add(msg);
                }
            }

            if (messageList.size() > 0) {
                if (log.isTraceEnabled()) {
                    log.trace("poll - number of messages returned is "
                            + messageList.size());
                }
            }

            return messageList;

        } catch (JMSException e) {
            throw new RuntimeException("QueueJmsImpl.poll() failed - " + e.getMessage(), e);
        }
    }

    @Override
    public int getMaxRows() {
        return maxRows;
    }

    @Override
    public void setMaxRows(int maxRows) {
        this.maxRows = maxRows;
    }

    public String getJmsQueueConnectionFactory() {
        return jmsQueueConnectionFactory;
    }

    public void setJmsQueueConnectionFactory(String jndiName) {
        log.trace("jms queue connection factory set to '" + jndiName + "'");
        this.jmsQueueConnectionFactory = jndiName;
    }

    public void setJmsQueue(String jndiName) {
        log.trace("jms queue name set to '" + jndiName + "'");
        this.jmsQueue = jndiName;
    }

    public String getJmsQueue() {
        return this.jmsQueue;
    }

    InitialContext getInitialContext()
                            throws NamingException
    {
        // Uses the default JNDI environment of the running platform.
        return new InitialContext();
    }

}
