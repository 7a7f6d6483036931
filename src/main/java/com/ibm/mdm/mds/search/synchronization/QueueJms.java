/*
 * Declares a queue of JMS messages: callers add lists of messages, poll lists back out, create new
 * text messages through it, and can read or set a maximum row count.
 */
package com.ibm.mdm.mds.search.synchronization;

import java.util.List;

import javax.jms.Message;
import javax.jms.TextMessage;

/**
 * This interface provides a queue that will hold instances of entrecno data
 */
public interface QueueJms {
public static final String copyright =
        "Licensed Materials -- Property of IBM\n" +
        "(c) Copyright IBM Corp. 2014\n" + 
        "US Government Users Restricted Rights - Use, duplication or disclosure restricted " +
        "by GSA ADP Schedule Contract with IBM Corp.";

    void add( List<Message> messages );
	List<Message> poll();
	TextMessage createTextMessage();
	void setMaxRows( int maxRows );
    int getMaxRows();

}
