// Stand-in for the Mars server of the Jupiter trading system, which is not available here. It runs
// an embedded ActiveMQ broker and answers a client's login, new positions and new order baskets.
package com.velreza.jupiter.server;

import com.google.gson.Gson;
import com.velreza.jupiter.common.MarsMessage;
import com.velreza.jupiter.common.MarsPackage;
import com.velreza.jupiter.common.MessageQueueConsumer;
import com.velreza.jupiter.common.MessageQueuePublisher;
import com.velreza.jupiter.generated.Execution;
import com.velreza.jupiter.generated.Login;
import com.velreza.jupiter.generated.ObjectState;
import com.velreza.jupiter.generated.OrderBasket;
import com.velreza.jupiter.generated.OrderPM;
import com.velreza.jupiter.generated.PositionAccount;
import com.velreza.jupiter.generated.PositionClient;
import com.velreza.jupiter.generated.RequestCommand;
import com.velreza.jupiter.generated.SystemLocale;
import com.velreza.jupiter.generated.TVP;
import com.velreza.jupiter.generated.WireBoolean;
import org.apache.activemq.broker.BrokerService;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * Usage: MarsServer [port] [data file]. The data file holds one object a line: its TVP, a space,
 * then its JSON.
 */
public class MarsServer
{
	private static final Gson gson = new Gson();

	private final String url;
	private final LinkedBlockingDeque<MarsMessage> inbound = new LinkedBlockingDeque<MarsMessage>();
	private final HashMap<String, LinkedBlockingDeque<MarsPackage>> outbound = new HashMap<String, LinkedBlockingDeque<MarsPackage>>();
	// Every object held, from the data file and created since, in the order they came
	private final ArrayList<MarsMessage> held = new ArrayList<MarsMessage>();
	private int messageCounter;
	private long lastID;

	public static void main( String[] args) throws Exception
	{
		String port = args.length > 0 ? args[0] : "61616";
		String dataFile = args.length > 1 ? args[1] : "stubs/mars-data.txt";

		BrokerService broker = new BrokerService();
		broker.setPersistent( false);
		broker.setUseJmx( false);
		broker.addConnector( "tcp://localhost:" + port);
		broker.start();

		MarsServer server = new MarsServer( "tcp://localhost:" + port);
		for( String line: Files.readAllLines( Paths.get( dataFile)))
			if( !line.isBlank())
				server.held.add( server.message( RequestCommand.ObjectNew, TVP.valueOf( line.substring( 0, line.indexOf( ' '))), line.substring( line.indexOf( ' ') + 1)));
		for( SystemLocale locale: SystemLocale.values())
			new MessageQueueConsumer( server.inbound, "Q." + locale + ".InboundMessages", server.url, false).startThread();
		new Thread( server::serve, "MarsServer").start();
		System.out.println( "Mars server ready on " + server.url + " with " + server.held.size() + " objects");
	}

	private MarsServer( String url)
	{
		this.url = url;
	}

	private void serve()
	{
		try {
			while( true)
			{
				MarsMessage m = inbound.take();
				MarsPackage reply = new MarsPackage();
				switch( m.getClassInstanceTag())
				{
				case Login:
					for( MarsMessage h: held)
						reply.add( message( RequestCommand.ObjectNew, h.getClassInstanceTag(), h.body));
					reply.add( message( RequestCommand.FINIS, null, ""));
					publish( gson.fromJson( m.body, Login.class).queueName, false, reply);
					continue;
				case PositionClient:
					PositionClient pc = gson.fromJson( m.body, PositionClient.class);
					pc.positionID = ++lastID;
					reply.add( keep( TVP.PositionClient, pc));
					break;
				case PositionAccount:
					PositionAccount pa = gson.fromJson( m.body, PositionAccount.class);
					pa.positionID = ++lastID;
					reply.add( keep( TVP.PositionAccount, pa));
					break;
				case OrderBasket:
					// Compliance passes every order.
					OrderBasket basket = gson.fromJson( m.body, OrderBasket.class);
					basket.orderBasketID = ++lastID;
					for( OrderPM o: basket.orders)
					{
						o.orderID = ++lastID;
						o.state = ObjectState.Open;
					}
					reply.add( keep( TVP.OrderBasket, basket));
					for( OrderPM o: basket.orders)
						reply.add( keep( TVP.OrderPM, o));
					if( basket.stp == WireBoolean.TRUE)
						for( OrderPM o: basket.orders)
						{
							Execution e = new Execution();
							e.executionID = ++lastID;
							e.orderID = o.orderID;
							reply.add( keep( TVP.Execution, e));
						}
					reply.add( message( RequestCommand.ObjectNew, TVP.ActionComplianceFinis, ""));
					break;
				default:
					continue;
				}
				publish( "Topic." + m.originatorLocale + ".ClientUpdate", true, reply);
			}
		} catch( InterruptedException e) {
			// stopped
		}
	}

	private MarsMessage message( RequestCommand command, TVP tvp, String body)
	{
		MarsMessage m = new MarsMessage();
		m.command = command;
		m.messageCounter = ++messageCounter;
		m.setBody( tvp, body);
		return m;
	}

	private MarsMessage keep( TVP tvp, Object o)
	{
		MarsMessage m = message( RequestCommand.ObjectNew, tvp, gson.toJson( o));
		held.add( m);
		return m;
	}

	private void publish( String name, boolean isTopic, MarsPackage reply) throws InterruptedException
	{
		if( !outbound.containsKey( name))
		{
			outbound.put( name, new LinkedBlockingDeque<MarsPackage>());
			new MessageQueuePublisher( outbound.get( name), name, url, isTopic).startThread();
		}
		outbound.get( name).put( reply);
	}
}
