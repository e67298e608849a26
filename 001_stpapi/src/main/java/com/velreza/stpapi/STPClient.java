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

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.concurrent.LinkedBlockingDeque;

public class STPClient
{
  private Long                                   myUserID;
  private SystemLocale                           myLocale;

  private MarsCache                              cache                = new MarsCache(1000,
                                                                          10000, 20000,
                                                                          1024);

  private int                                    msgRecvCounter;

  private LinkedBlockingDeque<MarsPackage>       sendQueue;

  private LinkedBlockingDeque<MarsMessage>       recvQueue;

  private LinkedBlockingDeque<Execution>         executionQueue       = new LinkedBlockingDeque<Execution>();

  private MarsTimerEvent                         timerEvent;
  private MessageQueueConsumer                   msgConsumer;
  private MessageQueuePublisher                  msgPublisher;

  private HashMap<String, Client>                clientMap;
  private HashMap<String, Account>               accountMap;
  private HashMap<String, Subaccount>            subaccountMap;
  private HashMap<Long, SecurityTradable>        emsSecIDMap;


  public STPClient()
  {
    sendQueue     =  new LinkedBlockingDeque<MarsPackage>();
    recvQueue     =  new LinkedBlockingDeque<MarsMessage>();
    msgRecvCounter = 0;

    clientMap     = new HashMap<String, Client>( 500 );
    accountMap    = new HashMap<String, Account>(5000 );
    subaccountMap = new HashMap<String, Subaccount>(5000 );
    emsSecIDMap   = new HashMap<Long, SecurityTradable>(5000 );
  }

  // ******************************************************************
  // This is called to initialize the STPClient.
  // ******************************************************************
  public boolean init(String userName, String password, String myLocaleName, String paramsFileName)
  {
    // Only these three names, matched exactly, are accepted; the same name is also spliced into
    // the command and topic queue names below.
    if ( myLocaleName.equals(  "Tiger"  )     ) myLocale = SystemLocale.Tiger;
    else if ( myLocaleName.equals(  "Lion"  ) ) myLocale = SystemLocale.Lion;
    else if ( myLocaleName.equals(  "Leopard"  ) ) myLocale = SystemLocale.Leopard;
    else
    {
      System.out.println( "Bad Systemlocale: " + myLocaleName );
      return false;
    }

    ParamsReader params               = new ParamsReader();

    if ( params.init( paramsFileName, myLocaleName ) == false )
    {
      System.out.println( "Bad configuration" );
      return false;
    }

    // read in the connection settings from the parms file
    String      mqServerName          = params.get_MQ_URL();
    String      dbServerName          = params.get_DB_URL();
    String      dbPwd                 = params.get_DB_Password();
    String      userQueueName         = "HermesServer";
    String      commandQueueName      = "Q." + myLocaleName + ".InboundMessages"; // where we send orders
    String      publicTopicQueue      = "Topic." + myLocaleName + ".ClientUpdate"; // what we get all of our updates from the server
    String      cacheQueueName        = "Q.Random.ClientReSync";

    // Every queue and thread is started before the Login goes out, so the sync reply on the cache
    // queue and any live updates on the topic are both captured.
    timerEvent    = new MarsTimerEvent(recvQueue, 7000);
    msgPublisher  = new MessageQueuePublisher(sendQueue, commandQueueName, mqServerName, false);
    // Live updates that arrive during the sync wait in recvQueue; performWork later drops those
    // already covered by the sync through msgRecvCounter.
    msgConsumer   = new MessageQueueConsumer(recvQueue,  publicTopicQueue, mqServerName, true);
    LinkedBlockingDeque<MarsMessage> cacheQueue = new LinkedBlockingDeque<MarsMessage>();
    MessageQueueConsumer cacheConsumer = new MessageQueueConsumer(cacheQueue, cacheQueueName, mqServerName, false);

    timerEvent.startThread();
    msgConsumer.startThread();
    msgPublisher.startThread();
    cacheConsumer.startThread();

    // now do initial client startup state synchronization
    MarsMessage sampleMessage    = null;
    System.out.println( "Remote server " + mqServerName );
    Login oLogin                  = new Login();
    oLogin.userID                 = 1L;
    oLogin.hostName               = mqServerName;
    oLogin.queueName              = cacheQueueName;
    oLogin.getAllData             = WireBoolean.TRUE;
    sendMessage(RequestCommand.ObjectNew, TVP.Login, oLogin.toTagValueMessage() );

    // now wait for the sync data
    try
    {
      // take() blocks and never returns null, so this loop ends only on FINIS or an exception;
      // with no FINIS, init never returns.
      while ( ( sampleMessage = cacheQueue.take() ) != null )
      {
        if ( sampleMessage.command == RequestCommand.FINIS ) break;      // We have completed the sync process
        cache.SyncMessage(sampleMessage);
        // Ends as the counter of the last sync message before FINIS, the cut-off below which live
        // messages are treated as already applied.
        msgRecvCounter = sampleMessage.messageCounter;
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
      return false;
    }

    // ****************************************************************
    // At this point, we are ready to start processing events and
    // building action messages to add to our response queue
    // ****************************************************************
    myUserID = getUserID( userName );
    if ( myUserID == null )
    {
      System.out.println( "ERROR: invalid user " + userName );
      return false;
    }

    // Built once from the synced cache; records that arrive later are in the cache but not in
    // these maps.
    setupLocalMaps();
    System.out.println( "Input Order Example Ready " + msgRecvCounter );
    return true;

  }

  /**
   * Fields are nulled so a second call does nothing.
   */
  public void fini()
  {
    if (msgPublisher != null)
    {
      msgPublisher.stopThread();
      msgPublisher = null;
    }
    if (msgConsumer != null)
    {
      msgConsumer.stopThread();
      msgConsumer = null;
    }
    if (timerEvent != null)
    {
      timerEvent.stopThread();
      timerEvent = null;
    }
  }


  /**
   * Falls back to myUserID when no user matches; during init that is still null, which makes init
   * fail.
   */
  public Long getUserID(String userName)
  {
    for ( User user: cache.mapUser.values() )
    {
      if ( userName.equals(user.name) ) return user.userID;
    }
    return myUserID;
  }

  /**
   * A zero originator is replaced by this client's user. Result is "<yyyyMMdd>:<user
   * name>:<seqNumber>", so seqNumber 7 gives an ID ending ":7". Returns null, with the order
   * unchanged apart from originatorID, if the user is not cached.
   */
  public String generateExternalOrderID( OrderPM order, int seqNumber )
  {
    if ( order.originatorID.equals(0L) ) order.originatorID = myUserID;
    User originatorUser   = cache.mapUser.get(order.originatorID);
    if (originatorUser == null)  return null;
    SimpleDateFormat      df = new SimpleDateFormat("yyyyMMdd");
    order.orderDate           = Long.parseLong(new String(df.format(new Date())) );
    order.externalOrderID     = order.orderDate + ":" + originatorUser.name + ":" + seqNumber;

    return order.externalOrderID;
  }

  /**
   * Reverses generateExternalOrderID: for an ID ending ":7" it returns 7. Anything not split into
   * exactly three parts gives 0, including a user name containing ':'; a non-numeric third part
   * makes parseInt throw NumberFormatException.
   */
  public int parseExternalOrderNumber( String externalOrderID )
  {
    String[] zutz = externalOrderID.split(":");

    if (zutz != null)
    {
      if ( zutz.length == 3 )
      {
        return Integer.parseInt(zutz[2]);
      }
    }
    return 0;
  }

  public boolean sendNewOrderBasket( OrderBasket basket )
  {
    if ( basket.orders.isEmpty() ) return false;

    // Stays 0 if no broker has code "EMS"; if several do, the last one iterated wins.
    Long emsBrokerID = 0L;
    for ( Broker broker: cache.mapBroker.values()  )
    {
      if ( broker.brokerCode.equals("EMS") ) emsBrokerID = broker.brokerID;
    }

    // Keyed by externalOrderID so orders already known to the server are rejected as duplicates
    // below.
    HashMap<String, OrderPM> orderPMMap = new HashMap<String, OrderPM>(5000 );
    for ( OrderPM order: cache.mapOrderPM.values() )
    {
      orderPMMap.put(order.externalOrderID, order );
    }

    // prepare the order basket by locating security, order, etc. information
    basket.state        = ObjectState.Open;
    basket.systemLocale = myLocale;

    boolean dataIsOK     = true;
    StringBuilder report = new StringBuilder();
    // Every order is checked, but each stops at its first failed lookup, so the report lists at
    // most one problem per order. Orders that pass are filled in place even when the basket is
    // later rejected.
    for ( OrderPM order: basket.orders  )
    {
      Client client          = clientMap.get( order.externalClientID );
      if ( client == null )
      {
        report.append( "Client not located: " + order.externalClientID + "\n" );
        dataIsOK = false;
        continue;
      }

      Account account        = accountMap.get( order.externalAccountID );
      if ( account == null )
      {
        report.append( "Account not located: " + order.externalAccountID + "\n" );
        dataIsOK = false;
        continue;
      }

      Subaccount subaccount  = subaccountMap.get( order.externalSubaccountID );
      if ( subaccount == null )
      {
        report.append( "Subaccount not located: " + order.externalSubaccountID + "\n" );
        dataIsOK = false;
        continue;
      }

      SecurityTradable security   = emsSecIDMap.get( order.emsSecurityID );
      if ( security == null )
      {
        // look again if security if not yet located
        security = emsSecIDMap.get( order.emsSecurityID );
        if ( security == null )
        {
          report.append( "Security not located: " + order.emsSecurityID + "\n" );
          dataIsOK = false;
          continue;
        }
      }

      OrderPM zutz        = orderPMMap.get(order.externalOrderID);
      if ( zutz != null )
      {
        report.append( "Duplicate PM order: " + order.externalOrderID + "\n" );
        dataIsOK = false;
        continue;
      }

      // Fields the server is meant to compute are reset here, so values set by the caller are
      // overwritten.
      order.state               = ObjectState.PreOrderCompliance;
      order.amountFilled        = 0.0;
      order.priceAverage        = 0.0;
      order.clientPositionID    = 0L;
      order.accountPositionID   = 0L;
      order.authorizerID        = myUserID;
      order.clientID            = client.clientID;
      order.accountID           = account.accountID;
      order.subaccountID        = subaccount.subaccountID;
      order.securityID          = security.securityID;
      // Takes the part of shortName before the first '.'; shortName must contain a '.', or
      // substring throws StringIndexOutOfBoundsException.
      order.exchangeIdentifier  = security.shortName.substring( 0, security.shortName.indexOf( "." ) );
      // Set from every order, so the basket carries the client of the last valid order.
      basket.clientID           = client.clientID;
      order.stp                 = basket.stp;
      if ( order.stp == WireBoolean.TRUE )
      {
        // For STP orders the algorithm replaces the trade type; a none type is only defaulted to
        // Market for non-STP orders.
        order.tradeType        = order.stpAlgorithm;
        order.stpBrokerID      = emsBrokerID;
      }
      else if ( order.tradeType.equals(TradeType.none) ) order.tradeType = TradeType.Market;

      if ( order.tradeType.equals(TradeType.Market) ) order.priceLimit   = 0.0;
      // An empty comment becomes a single space.
      if ( order.comment.isEmpty() ) order.comment = " ";
    }

    if ( !dataIsOK )
    {
      System.out.println( report.toString() );
      return false;
    }

    if ( basket.externalListID.isEmpty() )
    {
      SimpleDateFormat      df = new SimpleDateFormat("yyyyMMddHHmmss");
      // Second resolution: two baskets built in the same second get the same ID, and
      // STPNewOrderAction matches its response by this ID.
      basket.externalListID    = "STPAPI_" + df.format(new Date());
    }

    // Now locate or create client and account position records
    if ( locateClientPositions( basket ) != 0 ) return false;
    if ( locateAccountPositions( basket ) != 0 ) return false;

    // Now send the execution basket compliance request
    if ( sendAction( new STPNewOrderAction( basket ) ) != 0 ) return false;
    // The result of this wait is not checked; once the basket action finished, true is returned.
    performWork( new STPWaitAction( TVP.ActionComplianceFinis ) );
    return true;
  }

  public void addExecutionListener( STPExecutionListener callBack )
  {

  }

  // ******************************************************************
  // This method sends a message to Jupiter and then waits for a response.
  // It gives up after 30 seconds once the send queue has been drained.
  // ******************************************************************
  public int sendAction(STPAction action)
  {
    // An empty tag message sends nothing, leaving only the wait for a matching response.
    String tagValueMessage = action.getTagValues();
    if ( !tagValueMessage.isEmpty() )
    {
      sendMessage(action.getRequestCommand(), action.getObjectType(), tagValueMessage );
    }

    return performWork( action );
  }

  // ******************************************************************
  // This is called to locate or create the client position records
  //   - Do any of the necessary client positions exist?
  //   - If not, create the client position
  // ******************************************************************

  private int locateClientPositions( OrderBasket basket )

  {
    int failureCount      = 0;

    // Key is "securityID-clientID", e.g. security 42 and client 7 give "42-7".
    HashMap<String, PositionClient> positionClientMap = new HashMap<String, PositionClient>(cache.mapPositionClient.size() * 2 );
    for ( PositionClient position: cache.mapPositionClient.values() )
    {
      positionClientMap.put( position.securityID.toString() + "-" + position.clientID.toString(), position );
    }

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
        if ( sendAction( new STPNewClientPositionAction( clientID, securityID ) ) == 0 )
        {
          // performWork has already synced the new record into the cache, so the lookup map is
          // rebuilt from it.
          for ( PositionClient zutz: cache.mapPositionClient.values() )
          {
            positionClientMap.put( zutz.securityID.toString() + "-" + zutz.clientID.toString(), zutz );
          }
          position      = positionClientMap.get( securityClient );
        }
        // Covers both a failed or timed-out action and a record that did not show up in the cache.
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


  private int locateAccountPositions( OrderBasket basket )
  {
    int failureCount        = 0;

    // Key is "securityID-accountID", same shape as the client key.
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
        // The new position uses the client and account of the order's subaccount as cached, and
        // the client position found earlier.
        Subaccount subaccount     = cache.mapSubaccount.get(order.subaccountID);
        Long clientPositionID     = order.clientPositionID;
        if ( sendAction( new STPNewAccountPositionAction( subaccount, clientPositionID, order.securityID ) ) == 0 )
        {
          for ( PositionAccount zutz: cache.mapPositionAccount.values() )
          {
            positionAccountMap.put( zutz.securityID.toString() + "-" + zutz.accountID.toString(), zutz );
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

  private void setupLocalMaps()
  {
    for ( Client client: cache.mapClient.values() )
    {
      clientMap.put( client.externalClientID, client );
    }

    for ( Account account: cache.mapAccount.values() )
    {
      accountMap.put( account.externalAccountID, account );

    }

    for ( Subaccount subaccount: cache.mapSubaccount.values() )
    {
      subaccountMap.put( subaccount.externalSubaccountID, subaccount );
    }

    for ( Security sec: cache.mapSecurity.values() )
    {
      if ( sec.securityClass != SecurityClass.Cash )
      {
        // Every non-Cash security is assumed to be a SecurityTradable; anything else throws
        // ClassCastException. A repeated emsSecurityID keeps the last one.
        SecurityTradable security = (SecurityTradable) sec;
        emsSecIDMap.put( security.emsSecurityID, security );
      }
    }
  }



  // ******************************************************************
  // This method wraps a request in a package and queues it for sending
  // to Jupiter. It does not wait for a response.
  private void sendMessage(RequestCommand command, TVP objectType, String tagValues )
  {
    MarsMessage sampleMessage = new MarsMessage();
    sampleMessage.originatorUser      = myUserID;
    sampleMessage.originatorLocale    = myLocale;
    sampleMessage.command             = command;
    sampleMessage.setBody(objectType, tagValues);

    MarsPackage sendPackage = new MarsPackage();
    sendPackage.add(sampleMessage);

    try
    {
      // The deque is unbounded, so put does not wait for the publisher; any failure here ends the
      // process.
      sendQueue.put(sendPackage);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      System.exit(0);
    }
  }

  /**
   * Consumes recvQueue until the action accepts a response. Returns 0 when done, 1 on timeout, -1
   * on an exception.
   */
  private int performWork(STPAction action)
  {
    TVP objectType    = null;
    long startTime    = System.currentTimeMillis();

    Object obj        = null;
    try
    {
      MarsMessage message;
      while ( ( message = recvQueue.take() ) != null )
      {
        RequestCommand command = message.command;
        if (command == RequestCommand.Metrics)
        {
          System.out.println( "Metrics" );
          if ( sendQueue.size() > 0 )
          {
            System.out.println( sendQueue.size() + " remaining requests need to be sent to the server" );
          }
          else
          {
            // The 30 s limit is only checked when a Metrics message arrives and nothing is left to
            // send, so the real wait can be longer.
            if ( ( System.currentTimeMillis() - startTime ) > 30000 )
            {
              System.out.println( "Action Timeout." );
              return 1;
            }
          }
        }
        else if (command == RequestCommand.Ping)
        {
          System.out.println( "Received Ping from Mars Server." );
        }
        else
        {
          // Messages older than the sync cut-off are already in the cache.
          if ( message.messageCounter < msgRecvCounter )
          {
            System.out.println( "Skipped message " + message.messageCounter );
          }
          else
          {
            objectType    = message.getClassInstanceTag();
            // Every newer message is applied to the cache, whether or not it concerns this action.
            Long objectID = cache.SyncMessage(message);
            if (objectType == TVP.Execution)
            {
              Execution e     = cache.mapExecution.get(objectID);
              // Executions are queued regardless of which action is waiting.
              executionQueue.put(e);
            }

            // assume all work is done if we receive the last message type
            if (objectType == action.getObjectType() )
            {
              // A nonzero result means the message was for another object of the same type, so
              // waiting goes on.
              if ( action.processResponse(message, objectID, cache) == 0 )
              {
                System.out.println( "Action Finished." );
                return 0;
              }
            }
          }
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
      return -1;
    }
    return 1;
  }

}
