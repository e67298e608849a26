// Stand-in for the Jupiter library (com.velreza.jupiter.common), which is not available here.
package com.velreza.jupiter.common;

import com.google.gson.Gson;
import jakarta.jms.Connection;
import jakarta.jms.Destination;
import jakarta.jms.JMSException;
import jakarta.jms.Session;
import org.apache.activemq.ActiveMQConnectionFactory;

/**
 * A thread on one JMS queue or topic of an ActiveMQ broker; MarsPackages travel on it as JSON text.
 */
abstract class MessageQueueThread extends Thread
{
	protected static final Gson gson = new Gson();

	private final String name;
	private final String url;
	private final boolean isTopic;
	private Connection connection;
	protected Session session;

	MessageQueueThread( String name, String url, boolean isTopic)
	{
		this.name = name;
		this.url = url;
		this.isTopic = isTopic;
	}

	protected abstract void open( Destination destination) throws JMSException;

	// Connects, and opens the producer or consumer, before the thread starts.
	public void startThread()
	{
		try {
			connection = new ActiveMQConnectionFactory( url).createConnection();
			session = connection.createSession( false, Session.AUTO_ACKNOWLEDGE);
			open( isTopic ? session.createTopic( name) : session.createQueue( name));
			connection.start();
		} catch( JMSException e) {
			throw new IllegalStateException( "Cannot connect to " + url + " for " + name, e);
		}
		start();
	}

	public void stopThread()
	{
		try {
			connection.close();
		} catch( JMSException e) {
			e.printStackTrace();
		}
		interrupt();
	}
}
