// Stand-in for the Jupiter library (com.velreza.jupiter.common), which is not available here.
package com.velreza.jupiter.common;

import jakarta.jms.Destination;
import jakarta.jms.JMSException;
import jakarta.jms.Message;
import jakarta.jms.MessageConsumer;
import jakarta.jms.TextMessage;

import java.util.concurrent.LinkedBlockingDeque;

/**
 * Puts each MarsMessage of every text message received into its queue.
 */
public class MessageQueueConsumer extends MessageQueueThread
{
	private final LinkedBlockingDeque<MarsMessage> queue;
	private MessageConsumer consumer;

	public MessageQueueConsumer( LinkedBlockingDeque<MarsMessage> queue, String name, String url, boolean isTopic)
	{
		super( name, url, isTopic);
		this.queue = queue;
	}

	protected void open( Destination destination) throws JMSException
	{
		consumer = session.createConsumer( destination);
	}

	public void run()
	{
		try {
			Message received;
			while( (received = consumer.receive()) != null)
				for( MarsMessage m: gson.fromJson( ((TextMessage) received).getText(), MarsPackage.class).messages)
					queue.put( m);
		} catch( InterruptedException | JMSException e) {
			// stopped
		}
	}
}
