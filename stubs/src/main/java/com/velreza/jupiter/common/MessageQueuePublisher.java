// Stand-in for the Jupiter library (com.velreza.jupiter.common), which is not available here.
package com.velreza.jupiter.common;

import jakarta.jms.Destination;
import jakarta.jms.JMSException;
import jakarta.jms.MessageProducer;

import java.util.concurrent.LinkedBlockingDeque;

/**
 * Sends each MarsPackage taken from its queue as one text message.
 */
public class MessageQueuePublisher extends MessageQueueThread
{
	private final LinkedBlockingDeque<MarsPackage> queue;
	private MessageProducer producer;

	public MessageQueuePublisher( LinkedBlockingDeque<MarsPackage> queue, String name, String url, boolean isTopic)
	{
		super( name, url, isTopic);
		this.queue = queue;
	}

	protected void open( Destination destination) throws JMSException
	{
		producer = session.createProducer( destination);
	}

	public void run()
	{
		try {
			while( true)
				producer.send( session.createTextMessage( gson.toJson( queue.take())));
		} catch( InterruptedException | JMSException e) {
			// stopped
		}
	}
}
