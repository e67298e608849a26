/*
 * Connects to the Mars Server through broker queues and lets callers submit order baskets. init
 * starts the publisher, consumer and timer threads and sends a Login. It then fills the cache from
 * the resync queue until FINIS arrives and builds lookup maps keyed by external IDs. init must
 * succeed before any other call, because myUserID, the cache and the maps come from it. Each
 * request goes through sendMessage into sendQueue, and performWork then drains recvQueue on the
 * caller's thread until the action completes, updating the cache and passing executions to
 * listeners along the way. fini stops the threads.
 */
package com.velreza.stpapi;

import com.velreza.jupiter.common.MarsCache;
import com.velreza.jupiter.common.MarsMessage;
import com.velreza.jupiter.common.MarsPackage;
import com.velreza.jupiter.common.MarsTimerEvent;
import com.velreza.jupiter.common.MessageQueueConsumer;
import com.velreza.jupiter.common.MessageQueuePublisher;
import com.velreza.jupiter.common.ParamsReader;
import com.velreza.jupiter.generated.Account;
import com.velreza.jupiter.generated.Broker;
import com.velreza.jupiter.generated.Client;
import com.velreza.jupiter.generated.Execution;
import com.velreza.jupiter.generated.Login;
import com.velreza.jupiter.generated.ObjectState;
import com.velreza.jupiter.generated.OrderBasket;
import com.velreza.jupiter.generated.OrderPM;
import com.velreza.jupiter.generated.PositionAccount;
import com.velreza.jupiter.generated.PositionClient;
import com.velreza.jupiter.generated.RequestCommand;
import com.velreza.jupiter.generated.Security;
import com.velreza.jupiter.generated.SecurityClass;
import com.velreza.jupiter.generated.SecurityTradable;
import com.velreza.jupiter.generated.Subaccount;
import com.velreza.jupiter.generated.SystemLocale;
import com.velreza.jupiter.generated.TVP;
import com.velreza.jupiter.generated.TradeType;
import com.velreza.jupiter.generated.User;
import com.velreza.jupiter.generated.WireBoolean;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * The STPClient is responsible for managing connectivity between a client application and the Mars Server.
 */
public class STPClient
{	
	/**
	 * Resolved in init after login; stamped as originator on every message and as authorizer on
	 * every order sent.
	 */
	private Long  myUserID;
	private SystemLocale myLocale;
	
	
	//Cached business objects for the exchange
	private MarsCache cache = new MarsCache(1000,10000,20000,1024);
	
	// Counter of the last message received during login
	private int msgRecvCounter;
	
	//External interface objects will queue messages to updates objects in the cache
	private LinkedBlockingDeque<MarsPackage> sendQueue;	
	/**
	 * Filled by msgConsumer from the update topic and also by timerEvent; only performWork reads
	 * it, on the calling thread.
	 */
	private LinkedBlockingDeque<MarsMessage> recvQueue;	
	
	/**
	 * Holds an execution only briefly: performWork puts each one and polls it straight back out to
	 * the listeners.
	 */
	private LinkedBlockingDeque<Execution> executionQueue = new LinkedBlockingDeque<Execution>();
	/**
	 * Listeners run on whichever thread is inside performWork, in registration order, and only
	 * while an action is being awaited.
	 */
	private LinkedList<STPExecutionListener> executionListeners = new LinkedList<STPExecutionListener>();
	
	//Handles sending and receiving messages
	private MarsTimerEvent timerEvent;	
	/**
	 * Reads the locale's client update topic into recvQueue.
	 */
	private MessageQueueConsumer msgConsumer;
	/**
	 * Reads the resync queue into a local queue that only the login loop in init reads.
	 */
	private MessageQueueConsumer resyncConsumer;
	/**
	 * Takes packages from sendQueue and publishes them to the locale's inbound queue.
	 */
	private MessageQueuePublisher msgPublisher;	

	//Convenience maps
	private HashMap<String,Client>     clientMap;
	/**
	 * Like clientMap, keyed by external ID and filled once by setupLocalMaps; when two objects
	 * share an external ID, the later one in cache iteration order wins.
	 */
	private HashMap<String,Account>    accountMap;
	private HashMap<String, Subaccount> subaccountMap;
	/**
	 * Keyed by emsSecurityID and holds only non-Cash securities, so orders for Cash securities
	 * fail the security lookup.
	 */
	private HashMap<Long,SecurityTradable>     emsSecIDMap;
	
	

	////////////////////////////////////////
    //////////// Lifecycle /////////////////
    ////////////////////////////////////////

	public STPClient()
	{
		// Created here rather than in init because init hands these same instances to the
		// publisher, consumer and timer threads.
		sendQueue = new LinkedBlockingDeque<MarsPackage>();
		recvQueue = new LinkedBlockingDeque<MarsMessage>();
		
		// Stays 0 until the login loop runs, so before login performWork skips no message as old.
		msgRecvCounter = 0;

		// The numbers are only initial capacities, not limits.
		clientMap = new HashMap<String, Client>(500);
		accountMap = new HashMap<String, Account>(5000);
		subaccountMap = new HashMap<String, Subaccount>(5000);
		emsSecIDMap = new HashMap<Long, SecurityTradable>(5000);	
	}

	/**
	 * Writes the MQ host and port to a temporary key~value~ file and parses it with ParamsReader.
	 * The DB host reuses the MQ host, and the DB port and name are fixed. For example, mqHost
	 * "mq1" produces the line "MQ_HOST~mq1~". Returns null if the write or the parse fails.
	 */
	public static ParamsReader createSimpleParamsReader( String mqHost, String mqPort)
	{
		String dbHost = mqHost;
		String dbPort = "3306";
		String dbName = "trading";
		
		String  fileName = System.getProperty("java.io.tmpdir") + "/" + "STPClient_Simple_ParamsReader.tmp";
		File file          = new File(fileName);
		try (BufferedWriter bw = new BufferedWriter(new FileWriter(fileName))) {
			bw.write("MQ_HOST~" + mqHost + "~\n");
			bw.write("MQ_PORT~" + mqPort + "~\n");
			bw.write("DB_HOST~" + dbHost + "~\n");
			bw.write("DB_PORT~" + dbPort + "~\n");
			bw.write("DB_NAME~" + dbName + "~\n");
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		
		
		ParamsReader pr = new ParamsReader();
		if( pr.init( fileName) == false)
		{
			System.out.println("Bad configuration");
			return null;
		}
		
		// Reached only after pr.init has read the file; when parsing fails, the early return
		// leaves the file in place.
		file.delete();
		
		return pr;
	}
	
	
	
	/**
	 * Loads the configuration file for the given locale, then continues with the ParamsReader
	 * overload.
	 */
	public boolean init(String traderName, String appName, String locale, String configFilePath)
	{		
		ParamsReader pr = new ParamsReader();
		if( pr.init( configFilePath, locale) == false)
		{
			System.out.println("Bad configuration");
			return false;
		}
		
		return init( traderName, appName, locale, pr);
	}
	

	/**
	 * Locale must be exactly "Tiger", "Lion" or "Leopard" (case-sensitive); it is checked before
	 * pr is checked for null.
	 */
	public boolean init(String traderName, String appName, String locale, ParamsReader pr)
	{
		if( locale.equals("Tiger"))
			myLocale = SystemLocale.Tiger;			
		else if( locale.equals("Lion"))
			myLocale = SystemLocale.Lion;
		else if( locale.equals("Leopard"))
			myLocale = SystemLocale.Leopard;
		else
		{
			System.out.println("Bad Systemlocale: " + locale);
			return false;
		}
		
		if( pr == null )
		{
			System.out.println("Null ParamsReader.");
			return false;
		}
		
		String remoteServer    = pr.get_MQ_URL();
		// Queue and topic names are built from the locale; for example, "Lion" gives
		// "Q.Lion.InboundMessages" and "Topic.Lion.ClientUpdate". The resync queue name does not
		// depend on the locale.
		String inboundQueueName = "Q." + locale + ".InboundMessages";
		String outboundTopic   = "Topic." + locale + ".ClientUpdate";
		String outboundResync  = "Q.Random.ClientReSync";
		
		// The timer shares recvQueue with msgConsumer, so performWork also sees whatever the timer
		// posts.
		timerEvent = new MarsTimerEvent( recvQueue, 7000);
		
		msgPublisher  = new MessageQueuePublisher(  sendQueue, inboundQueueName, remoteServer, false);		
		
		msgConsumer   = new MessageQueueConsumer(    recvQueue, outboundTopic, remoteServer, true);
		
		//Send log-in message to Mars Server and retrieve session specific data
		LinkedBlockingDeque<MarsMessage> tempQueue = new LinkedBlockingDeque<MarsMessage>();
		resyncConsumer   = new MessageQueueConsumer(    tempQueue, outboundResync, remoteServer, false);

		//Spin up threads
		timerEvent.startThread();
		msgConsumer.startThread();
		msgPublisher.startThread();		
		resyncConsumer.startThread();

		// Update server with current session data for Mars Server
		System.out.println( "Remote server " + remoteServer);
		
		// The Login carries userID 1 and names the resync queue as its reply queue, with
		// getAllData set so the full data set comes back there. myUserID is still unset at this
		// point, so the message originator is null.
		Login l   = new Login();
		l.userID   = 1L;
		l.hostName  = remoteServer;
		l.queueName = outboundResync;
		l.getAllData = WireBoolean.TRUE;
		// On false, the threads started above keep running until fini is called.
		if( sendMessage( RequestCommand.ObjectNew, TVP.Login, l.toTagValueMessage()) == false)
			return false;
		
			
		// Process the login response data until FINIS arrives
		MarsMessage mp = null;
		try {
			// take blocks with no timeout and never returns null, so this loop ends only on FINIS
			// or an exception. Each message's counter is kept so that performWork can later skip
			// topic messages the cache already holds.
			while( (mp = tempQueue.take()) != null && mp.command != RequestCommand.FINIS)
			{				
				cache.SyncMessage(mp);
				msgRecvCounter = mp.messageCounter;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		

		//Set "myUserID"
		myUserID = getUserID( traderName);
		// Before init completes, getUserID's fallback myUserID is still null, so an unknown trader
		// name yields null here and init fails.
		if( myUserID == null)
		{
			System.out.println( "ERROR: invalid user " + traderName);
			return false;
		}
		
		
		//Setup local maps for configuration data
		 setupLocalMaps();			
		
		
		// msgRecvCounter is the counter of the last message synced during login.
		System.out.println( "Input Order Example Ready " + msgRecvCounter);		
		
		return true;
	}
	
	
	
	/**
	 * Each handle is nulled after it is stopped, so a second fini does nothing. The cache, maps
	 * and queues are left as they are.
	 */
	public void fini()
	{		
		
		if( msgPublisher != null)
		{
			msgPublisher.stopThread();
			msgPublisher = null;
		}
		
		if( msgConsumer != null)
		{
			msgConsumer.stopThread();
			msgConsumer = null;
		}
		
		if( resyncConsumer != null)
		{
			resyncConsumer.stopThread();
			resyncConsumer = null;
		}
		
		if( timerEvent != null)
		{
			timerEvent.stopThread();
			timerEvent = null;
		}

	}	
	
	
	////////////////////////////////////////
    /////////// EXTERNAL API ///////////////
    ////////////////////////////////////////
	
	
	public Long getUserID( String userName)
	{
		// Locate or use the default
		
		for( User user:cache.mapUser.values())
		{
			// Exact, case-sensitive match on user name, scanning the cached users; the first match
			// wins.
			if( userName.equals(user.name) )
				return user.userID;
		}
		
		// No match gives the client's own user ID, which is null until init has set it.
		return myUserID;
	}
	
	// Generate an external order ID. The format is "{DATE}:{TRADER}:{INTEGER}".
	// The generated external order ID is returned and stored in the order object.
	public String generateExternalOrderID( OrderPM o, int integer)
	{
		// An originatorID of 0 counts as unset and is replaced by the logged-in user.
		if( o.originatorID.equals( 0L) )
		{
			o.originatorID = myUserID;
		}
		
		// An unknown originator returns null without setting orderDate or externalOrderID,
		// although originatorID may already have been changed above.
		User user = cache.mapUser.get( o.originatorID);
		if( user == null)
		{
			return null;	
		}
		
		
	    SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
	    
	    // Today's date as eight yyyyMMdd digits, stored as a long.
	    o.orderDate = Long.parseLong(formatter.format(new Date()));
		// For example, user "trader1" with integer 7 gives "<yyyyMMdd>:trader1:7".
		o.externalOrderID =  o.orderDate + ":" + user.name + ":" + integer; 
		
		return o.externalOrderID;
	}
	
	
	/**
	 * Inverse of generateExternalOrderID. For example, "D:trader1:7" gives 7. Any other number of
	 * ":"-separated parts gives 0, including a user name that itself contains ":". A non-numeric
	 * third part makes parseInt throw.
	 */
	public int parseExternalOrderNumber( String externalOrderID)
	{
		String a[] = externalOrderID.split(":");
		
		if( a == null || a.length != 3)
		{
			return 0;
		}

		return Integer.parseInt(a[2]);
	}
	
	/**
	 * A new list, but it holds the same OrderPM objects as the cache.
	 */
	public LinkedList<OrderPM> getOrderList()
	{
		LinkedList<OrderPM> orders = new LinkedList<OrderPM>();
		for( OrderPM o: cache.mapOrderPM.values())
		{
			orders.add(o);
		}
		return orders;
	}


	// After creating order elements of the orderbasket, 
	// call this to send the new order of orders (orderbasket). 
	public boolean sendNewOrderBasket( OrderBasket orderBasket)
	{
		if( orderBasket.orders.isEmpty())
			return false;
		
		// If several brokers have code "EMS", the last one in iteration order is used; with none,
		// the ID stays 0.
		Long emsBrokerID = 0L;
		for( Broker b: cache.mapBroker.values())
		{
			if( b.brokerCode.equals("EMS"))
				emsBrokerID = b.brokerID;
		}
				
    	//Verify external order IDs are unique. Build map of recently submitted orders
    	HashMap<String, OrderPM> externalOrderMap = new HashMap<String, OrderPM>(5000);
    	// Starts with every cached order. Each accepted order from this basket is added at the put
    	// below, so a repeat inside the same basket is also caught.
    	for( OrderPM o: cache.mapOrderPM.values())
    	{
    		externalOrderMap.put(o.externalOrderID, o);
    	}
    	
    	// Set before validation, so the basket keeps these values even when the method returns
    	// false.
    	orderBasket.state = ObjectState.Open; 
    	orderBasket.systemLocale = myLocale;
    	
    	boolean validInputs = true;
    	StringBuilder sb = new StringBuilder();
    	// Each order is checked for client, account, subaccount, security and uniqueness, in that
    	// order. Only its first failure is recorded, and the loop goes on so that all errors are
    	// reported together. Orders that pass are changed in place even if a later order fails.
    	for( OrderPM o: orderBasket.orders)
    	{		
    		Client  c  = clientMap.get( o.externalClientID);
    		if( c == null)
    		{
    			sb.append("Client not located: " + o.externalClientID + "\n");
    			validInputs = false;
    			continue;
    		}
    		
    		Account a = accountMap.get( o.externalAccountID);
    		if( a == null)
    		{
    			sb.append("Account not located: " + o.externalAccountID  + "\n");
    			validInputs = false;
    			continue;
    		}
    		
    		Subaccount s = subaccountMap.get( o.externalSubaccountID);
    		if( s == null)
    		{
    			sb.append("Subaccount not located: " + o.externalSubaccountID  + "\n");
    			validInputs = false;
    			continue;
    		}
    		
    		SecurityTradable security = emsSecIDMap.get( o.emsSecurityID);
    		if( security == null)
    		{
    			sb.append("Security not located: " + o.emsSecurityID  + "\n");
    			validInputs = false;
    			continue;
    		}
    		
    		// For example, two orders in the basket with ID "D:trader1:7": the first passes and is
    		// added to the map, the second is reported here.
    		if( externalOrderMap.get( o.externalOrderID)!= null ) 
    		{
    			sb.append("Duplicate PM order: " + o.externalOrderID + "\n");
    			validInputs = false;
    			continue;	//Skip orders that were recently submitted
    		}
    		externalOrderMap.put(o.externalOrderID, o);
    		
    		
    		// Fill and position fields are reset; the locate methods below fill in the position
    		// IDs.
    		o.state = ObjectState.PreOrderCompliance;    		
    		o.amountFilled = 0.0;
    		o.priceAverage = 0d;
    		o.clientPositionID = 0L;
    		o.accountPositionID = 0L;
    		
    		o.authorizerID = myUserID;	// Sign order
    		o.clientID  = c.clientID;
    		o.accountID = a.accountID;
    		o.subaccountID = s.subaccountID;
    		o.securityID = security.securityID;
    		
    		// Takes shortName up to the first ".", e.g. "ABC.XY" gives "ABC". A shortName without
    		// "." is taken whole.
    		int dot = security.shortName.indexOf(".");
    		o.exchangeIdentifier = dot < 0 ? security.shortName : security.shortName.substring(0, dot);
    		    		
    		// Overwritten by every valid order, so the basket ends up with the client of the last
    		// valid order.
    		orderBasket.clientID = c.clientID;    		
    		
    		
    		// Quick check for correct data from PM
    		o.stp = orderBasket.stp;

    		
    		// STP orders take their trade type from stpAlgorithm and are routed to the EMS broker.
    		// Non-STP orders with no trade type default to Market.
    		if( o.stp == WireBoolean.TRUE) 
    		{
    			o.tradeType = o.stpAlgorithm;
    			o.stpBrokerID = emsBrokerID;
    		}
    		else
    			if( o.tradeType.equals( TradeType.none))
    				o.tradeType = TradeType.Market;  

    		// Also applies to STP orders whose algorithm is Market.
    		if( o.tradeType.equals( TradeType.Market))
    			o.priceLimit = 0.0d;
    		  		
    		//Replace a missing guideline price with zero
    		if( Double.isNaN( o.priceGuideline)) 
    			o.priceGuideline = 0.0;
    		
    		// An empty comment is replaced by a single space.
    		if( o.comment.isEmpty())
    			o.comment = " ";
    	}
    	
    	// Nothing is sent, but the changes made to the basket and to the valid orders above
    	// remain.
    	if( !validInputs )
    	{
    		System.out.println( sb.toString());
    		return false;
    	}
    	
    	// Default ID is "STPAPI_" plus 14 digits of yyyyMMddHHmmss, so two baskets given a default
    	// in the same second get the same ID. STPNewOrderAction matches the server's reply by this
    	// ID.
    	if( orderBasket.externalListID.isEmpty() )
    	{
    	    SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
    		orderBasket.externalListID = "STPAPI_" + formatter.format(new Date());
    	}
    	
    	// Now locate or create client and account position records
    	if( locateClientPositions( orderBasket) != 0) return false;
    	// Runs after client positions, because creating an account position uses each order's
    	// clientPositionID. Positions already created stay in place when this returns false.
    	if( locateAccountPositions( orderBasket) != 0) return false;
    	
    	// When the basket is acknowledged, the method also waits for an ActionComplianceFinis
    	// message and returns true whatever that wait returns, including a timeout.
    	int ret = sendAction( new STPNewOrderAction(orderBasket));
    	if( ret == 0)
    	{
    		performWork( new STPWaitAction( TVP.ActionComplianceFinis));
    		return true;
    	}
    	else
    		return false;
	}
	
		
	/**
	 * Listeners are called from performWork, so executions reach them only while some action is
	 * being awaited.
	 */
	public void addExecutionListener( STPExecutionListener listener)
	{
		executionListeners.add( listener);
	}
	

	/**
	 * An action with empty tag values sends nothing and only waits. Returns -1 if queuing fails;
	 * otherwise returns performWork's result: 0 done, 1 timed out, -1 exception.
	 */
	public int sendAction( STPAction action)
	{		
		String tagValueMessage   = action.getTagValues();

		if( tagValueMessage.isEmpty() == false)
			if( sendMessage( action.getRequestCommand(),
					action.getObjectType(), tagValueMessage) == false)
				return -1;
		
		
		//Wait for ACTION finis
		return performWork(action);
	}

  // ******************************************************************
  // This is called to locate or create the client position records
  //   - Do any of the necessary client positions exist?
  //   - If not, create the client position
  // ******************************************************************

  private int locateClientPositions( OrderBasket basket )

  {
    // Counts orders whose client position could neither be found nor created.
    int failureCount      = 0;

    // Key is "securityID-clientID"; for example, security 42 and client 7 give "42-7".
    HashMap<String, PositionClient> positionClientMap = new HashMap<String, PositionClient>(cache.mapPositionClient.size() * 2 );
    for ( PositionClient position: cache.mapPositionClient.values() )
    {
      positionClientMap.put( position.securityID.toString() + "-" + position.clientID.toString(), position );
    }

    // Stops a second create request for the same key. Once a creation succeeds the refreshed map
    // holds the key, so this check is reached again only after a failed creation; those later
    // orders are skipped uncounted and keep clientPositionID 0.
    HashSet<String> createdPositions       = new HashSet<String>(basket.orders.size() * 2);
    for ( OrderPM order: basket.orders )
    {
      String securityClient                = order.securityID.toString() + "-" + order.clientID.toString();

      PositionClient position              = positionClientMap.get(securityClient);

      if ( position == null )
      {
        // it must be a new security that does not yet have a position
        if (createdPositions.contains(securityClient)) continue;
        createdPositions.add(securityClient);
        System.out.println( "Creating new client position for security-client: " + securityClient );
        Long clientID   = order.clientID;
        Long securityID = order.securityID;
        // Reloaded from the cache because performWork has synced the new position into it while
        // waiting.
        if ( sendAction( new STPNewClientPositionAction( clientID, securityID ) ) == 0 )
        {
          for ( PositionClient cachedPosition: cache.mapPositionClient.values() )
          {
            positionClientMap.put( cachedPosition.securityID.toString() + "-" + cachedPosition.clientID.toString(), cachedPosition );
          }
          position      = positionClientMap.get( securityClient );
        }
        // Counts a failure when the send failed or when the cache still has no position for the
        // key.
        if ( position == null )
        {
          failureCount++;
          continue;
        }
      }
      order.clientPositionID    = position.positionID;
    }

    return failureCount;
  }


  /**
   * Mirrors locateClientPositions with the key "securityID-accountID". The create request takes
   * the order's subaccount and the clientPositionID set by the client pass.
   */
  private int locateAccountPositions( OrderBasket basket )
  {
    int failureCount        = 0;

    HashMap<String, PositionAccount> positionAccountMap = new HashMap<String, PositionAccount>(cache.mapPositionAccount.size() * 2 );
    for ( PositionAccount position: cache.mapPositionAccount.values() )
    {
      positionAccountMap.put( position.securityID.toString() + "-" + position.accountID.toString(), position );
    }

    HashSet<String> createdPositions          = new HashSet<String>(basket.orders.size() * 2);
    for ( OrderPM order: basket.orders )
    {
      String securityAccount                = order.securityID.toString() + "-" + order.accountID.toString();
      PositionAccount position              = positionAccountMap.get(securityAccount);

      if ( position == null )
      {
        // it must be a new security that does not yet have a position
        if (createdPositions.contains(securityAccount)) continue;
        createdPositions.add(securityAccount);
        System.out.println( "Creating new account position for security-account: " + securityAccount );
        Subaccount subaccount     = cache.mapSubaccount.get(order.subaccountID);
        Long clientPositionID     = order.clientPositionID;
        if ( sendAction( new STPNewAccountPositionAction( subaccount, clientPositionID, order.securityID ) ) == 0 )
        {
          for ( PositionAccount cachedPosition: cache.mapPositionAccount.values() )
          {
            positionAccountMap.put( cachedPosition.securityID.toString() + "-" + cachedPosition.accountID.toString(), cachedPosition );
          }
          position      = positionAccountMap.get( securityAccount );
        }
        if ( position == null )
        {
          failureCount++;
          continue;
        }
      }
      order.accountPositionID   = position.positionID;
    }

    return failureCount;
  }
	
	 
	/**
	 * Called once from init. Every non-Cash security is cast to SecurityTradable, so any other
	 * non-Cash type in the cache would throw ClassCastException.
	 */
	private void setupLocalMaps()
	{
		for( Client c: cache.mapClient.values())
		{
			clientMap.put(    c.externalClientID,      c);
		}

		for( Account a: cache.mapAccount.values())
		{
			accountMap.put(   a.externalAccountID,     a);
		}
		
		for( Subaccount s: cache.mapSubaccount.values())
		{
			subaccountMap.put( s.externalSubaccountID,    s);
		}
		
		for( Security sec: cache.mapSecurity.values())
		{
			if( sec.securityClass != SecurityClass.Cash)
			{				
				SecurityTradable st = (SecurityTradable)sec;				
				emsSecIDMap.put( st.emsSecurityID, st);
			}
		}
	}
	
	
	// Send a header and a single value
	private boolean sendMessage( RequestCommand command, TVP tvp, String tagValueMessage)
	{
		// Wraps one message, stamped with the user and locale, in its own package.
		MarsMessage m = new MarsMessage();	
		m.originatorUser   = myUserID;
		m.originatorLocale = myLocale;
		m.command = command;
		
		m.setBody( tvp, tagValueMessage);
		
		//Send data to JMS which will be forwarded to Mars Server 
		MarsPackage mp = new MarsPackage();
		mp.add(m);
			
		try {
			// The deque is unbounded, so put does not wait for space; msgPublisher delivers the
			// package later.
			sendQueue.put( mp);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	
	// Process incoming messages until the action completes
	private int performWork( STPAction action)
	{
		// Start time for the 30000 ms timeout checked in the Metrics branch.
		long start = System.currentTimeMillis();
		
		MarsMessage marsMessage = null;
		try { 	
			//Pop messages from consumer queue and process
			while( (marsMessage = recvQueue.take()) != null)
			{				
				RequestCommand command = marsMessage.command;
				
				// Messages that do NOT progress the application
				if( command == RequestCommand.Metrics)
				{
					System.out.println("Metrics");
					if( sendQueue.size() > 0)
						System.out.println( sendQueue.size() + " remaining requests need to be sent to the server");
					else
						if( System.currentTimeMillis() - start > 30000)
						{
							System.out.println("Action Timeout.");
							return 1;
						}
					continue;
				}				 
				if( command == RequestCommand.Ping)
				{
					System.out.println("Received Ping from Mars Server.");
					continue;
				}
				
				// Skip messages older than those received during login
				if( marsMessage.messageCounter < msgRecvCounter)
				{
					System.out.println( "Skipped message " + marsMessage.messageCounter);										
					continue;
				}
				
				
				TVP type = marsMessage.getClassInstanceTag();
				
				// Update and locate the cached object
				Long objectID = cache.SyncMessage( marsMessage);
				
				//Queue execution data for the application
				if( type == TVP.Execution)
				{
					Execution e = cache.mapExecution.get( objectID);
					executionQueue.put(e);
					// Hand each queued execution to every listener, in order
					while( (e = executionQueue.poll()) != null)
						for( STPExecutionListener listener: executionListeners)
							listener.processMessage( e);
				}
				
				//Process the message for this action
				if( type == action.getObjectType() )
				{
					if( action.processResponse( marsMessage, objectID, cache) == 0)
					{
						System.out.println("Action Finished.");
						return 0;
					}
				}
			}
			
			return 1;			
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}




	
}
