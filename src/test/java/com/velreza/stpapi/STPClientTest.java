/*
 * Runs STPClient end to end against a MarsServer that startServer launches once on a free port,
 * with a params file pointing at localhost and that port. Each test gets its own client and logs
 * in through connect, and disconnect stops it after every test. The order and basket helpers build
 * inputs that the tests send to check login refusals, order ID handling, basket validation,
 * position creation and reuse, execution delivery and a caller-defined action. Several assertions
 * depend on the server's data file, such as the user trader2 having ID 3.
 */
package com.velreza.stpapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velreza.jupiter.common.MarsCache;
import com.velreza.jupiter.common.MarsMessage;
import com.velreza.jupiter.common.ParamsReader;
import com.velreza.jupiter.generated.Execution;
import com.velreza.jupiter.generated.ObjectState;
import com.velreza.jupiter.generated.OrderBasket;
import com.velreza.jupiter.generated.OrderPM;
import com.velreza.jupiter.generated.PositionClient;
import com.velreza.jupiter.generated.RequestCommand;
import com.velreza.jupiter.generated.TVP;
import com.velreza.jupiter.generated.WireBoolean;
import com.velreza.jupiter.server.MarsServer;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Runs STPClient against the stand-in Mars server, started once on a free port. */
class STPClientTest
{
	/**
	 * Shared by all tests and set once before any test runs, like paramsFile.
	 */
	private static String port;
	private static String paramsFile;
	/**
	 * JUnit makes a new test instance per test, so each test starts with a client whose maps and
	 * user ID are empty.
	 */
	private STPClient client = new STPClient();

	@BeforeAll
	static void startServer() throws Exception
	{
		// Binding port 0 lets the system pick a free port, and the socket is closed before the
		// server is started on it.
		try( ServerSocket socket = new ServerSocket( 0)) {
			port = String.valueOf( socket.getLocalPort());
		}
		MarsServer.main( new String[] { port, "stubs/mars-data.txt"});
		File file = File.createTempFile( "stpapi", ".params");
		file.deleteOnExit();
		// Only the MQ entries are written, in the same NAME~value~ form that
		// createSimpleParamsReader uses.
		Files.writeString( file.toPath(), "MQ_HOST~localhost~\nMQ_PORT~" + port + "~\n");
		paramsFile = file.getPath();
	}

	@AfterEach
	void disconnect()
	{
		// fini skips anything already stopped, so this also runs after a failed init or a test
		// that called fini itself.
		client.fini();
	}

	private void connect()
	{
		// trader1 must exist in the server data, or init returns false.
		assertTrue( client.init( "trader1", "test", "Lion", paramsFile));
	}

	private static OrderPM order( String clientID, String accountID, String subaccountID, long emsSecurityID, String externalOrderID)
	{
		OrderPM o = new OrderPM();
		o.externalClientID = clientID;
		o.externalAccountID = accountID;
		o.externalSubaccountID = subaccountID;
		o.emsSecurityID = emsSecurityID;
		// The ID is set directly rather than generated, so a test can reuse the same string to
		// provoke a duplicate.
		o.externalOrderID = externalOrderID;
		return o;
	}

	private static OrderBasket basket( OrderPM... orders)
	{
		OrderBasket b = new OrderBasket();
		b.orders.addAll( List.of( orders));
		return b;
	}

	@Test
	void connectsAndDisconnects()
	{
		connect();
		client.fini();
		client.fini();
		// A stopped client must leave the next login's replies to the next client
		client = new STPClient();
		// init waits on take() with no timeout until FINIS, so the timeout turns a lost login
		// reply into a failure instead of a hang.
		assertTimeoutPreemptively( Duration.ofSeconds( 20), this::connect);
	}

	@Test
	void connectsWithoutParamsFile()
	{
		assertTrue( client.init( "trader1", "test", "Tiger", STPClient.createSimpleParamsReader( "localhost", port)));
	}

	@Test
	void refusesBadLoginSettings()
	{
		// Each call covers one refusal: an unknown locale, an unreadable config file, a null
		// reader and an unknown trader.
		assertFalse( client.init( "trader1", "test", "Puma", paramsFile));
		assertFalse( client.init( "trader1", "test", "Lion", "no-such-file.params"));
		assertFalse( client.init( "trader1", "test", "Lion", (ParamsReader) null));
		assertFalse( client.init( "nobody", "test", "Lion", paramsFile));
	}

	@Test
	void findsUserIDByName()
	{
		connect();
		assertEquals( 3L, client.getUserID( "trader2"));
	}

	@Test
	void generatesAndParsesExternalOrderIDs()
	{
		connect();
		OrderPM o = new OrderPM();
		String today = new SimpleDateFormat( "yyyyMMdd").format( new Date());
		assertEquals( today + ":trader1:42", client.generateExternalOrderID( o, 42));
		assertEquals( Long.parseLong( today), o.orderDate);
		assertEquals( 42, client.parseExternalOrderNumber( o.externalOrderID));
		// Two parts instead of three gives 0.
		assertEquals( 0, client.parseExternalOrderNumber( "20260101:42"));
	}

	@Test
	void sendsBasketCreatingThenReusingPositions()
	{
		connect();
		OrderPM first = order( "CL2", "AC2", "SA2", 1003, "send-1");
		// No position exists yet for this security, so both positions are created; the second
		// basket must find and reuse them.
		assertTrue( client.sendNewOrderBasket( basket( first)));
		assertNotEquals( 0L, first.clientPositionID);
		assertNotEquals( 0L, first.accountPositionID);

		OrderPM second = order( "CL2", "AC2", "SA2", 1003, "send-2");
		assertTrue( client.sendNewOrderBasket( basket( second)));
		assertEquals( first.clientPositionID, second.clientPositionID);
		assertEquals( first.accountPositionID, second.accountPositionID);
		// exchangeIdentifier is the shortName up to its first dot, and security 1004's shortName
		// has no dot, so it is taken whole.
		assertEquals( "QRS", second.exchangeIdentifier);

		OrderPM undotted = order( "CL2", "AC2", "SA2", 1004, "send-3");
		assertTrue( client.sendNewOrderBasket( basket( undotted)));
		assertEquals( "DEF", undotted.exchangeIdentifier);
	}

	@Test
	void refusesInvalidBaskets()
	{
		connect();
		// Sending refuse-1 first puts it in the cache, so the last call is refused as a duplicate.
		assertTrue( client.sendNewOrderBasket( basket( order( "CL1", "AC1", "SA1", 1001, "refuse-1"))));

		assertFalse( client.sendNewOrderBasket( basket()));
		assertFalse( client.sendNewOrderBasket( basket( order( "CLX", "AC1", "SA1", 1001, "refuse-2"))));
		assertFalse( client.sendNewOrderBasket( basket( order( "CL1", "ACX", "SA1", 1001, "refuse-3"))));
		assertFalse( client.sendNewOrderBasket( basket( order( "CL1", "AC1", "SAX", 1001, "refuse-4"))));
		assertFalse( client.sendNewOrderBasket( basket( order( "CL1", "AC1", "SA1", 9999, "refuse-5"))));
		assertFalse( client.sendNewOrderBasket( basket( order( "CL1", "AC1", "SA1", 1001, "refuse-1"))));
	}

	@Test
	void listsOrdersJustSent()
	{
		connect();
		assertTrue( client.sendNewOrderBasket( basket( order( "CL1", "AC1", "SA1", 1002, "list-1"))));
		OrderPM listed = client.getOrderList().stream().filter( o -> o.externalOrderID.equals( "list-1")).findFirst().get();
		assertEquals( ObjectState.Open, listed.state);
		assertNotEquals( 0L, listed.orderID);
	}

	@Test
	void handsExecutionsToEveryListenerInOrder()
	{
		connect();
		List<Execution> first = new ArrayList<Execution>();
		List<Execution> second = new ArrayList<Execution>();
		client.addExecutionListener( first::add);
		client.addExecutionListener( second::add);
		OrderBasket b = basket( order( "CL1", "AC1", "SA1", 1001, "stp-1"), order( "CL1", "AC1", "SA1", 1002, "stp-2"));
		// With stp set, each order takes its trade type from stpAlgorithm and is routed to the EMS
		// broker.
		b.stp = WireBoolean.TRUE;
		assertTrue( client.sendNewOrderBasket( b));

		List<Long> orderIDs = new ArrayList<Long>();
		for( OrderPM o: client.getOrderList())
			if( o.externalOrderID.startsWith( "stp-"))
				orderIDs.add( o.orderID);
		// Each listener must receive one execution per stp order, in the order list's sequence,
		// and both listeners must receive the same list.
		assertEquals( orderIDs, first.stream().map( e -> e.orderID).toList());
		assertEquals( first, second);
	}

	@Test
	void sendsCallersOwnAction()
	{
		connect();
		// The array lets the anonymous action pass its result back out.
		PositionClient[] answer = new PositionClient[1];
		int ret = client.sendAction( new STPAction()
		{
			public RequestCommand getRequestCommand()
			{
				return RequestCommand.ObjectNew;
			}

			public TVP getObjectType()
			{
				return TVP.PositionClient;
			}

			public String getTagValues()
			{
				PositionClient p = new PositionClient();
				p.clientID = 2L;
				p.securityID = 2L;
				return p.toTagValueMessage();
			}

			public int processResponse( MarsMessage m, Long objectID, MarsCache cache)
			{
				// Returning 0 ends the wait at the first PositionClient message that performWork
				// syncs.
				answer[0] = cache.mapPositionClient.get( objectID);
				return 0;
			}
		});
		assertEquals( 0, ret);
		assertEquals( 2L, answer[0].clientID);
	}
}
