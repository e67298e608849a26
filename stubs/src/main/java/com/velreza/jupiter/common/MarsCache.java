// Stand-in for the Jupiter library (com.velreza.jupiter.common), which is not available here.
package com.velreza.jupiter.common;

import com.google.gson.Gson;
import com.velreza.jupiter.generated.Account;
import com.velreza.jupiter.generated.Broker;
import com.velreza.jupiter.generated.Client;
import com.velreza.jupiter.generated.Execution;
import com.velreza.jupiter.generated.OrderBasket;
import com.velreza.jupiter.generated.OrderPM;
import com.velreza.jupiter.generated.PositionAccount;
import com.velreza.jupiter.generated.PositionClient;
import com.velreza.jupiter.generated.Security;
import com.velreza.jupiter.generated.SecurityTradable;
import com.velreza.jupiter.generated.Subaccount;
import com.velreza.jupiter.generated.User;

import java.util.LinkedHashMap;

/**
 * The business objects of one system, each map keyed by its objects' IDs.
 */
public class MarsCache
{
	private static final Gson gson = new Gson();

	public LinkedHashMap<Long, User> mapUser = new LinkedHashMap<Long, User>();
	public LinkedHashMap<Long, Broker> mapBroker = new LinkedHashMap<Long, Broker>();
	public LinkedHashMap<Long, Client> mapClient = new LinkedHashMap<Long, Client>();
	public LinkedHashMap<Long, Account> mapAccount = new LinkedHashMap<Long, Account>();
	public LinkedHashMap<Long, Subaccount> mapSubaccount = new LinkedHashMap<Long, Subaccount>();
	public LinkedHashMap<Long, Security> mapSecurity = new LinkedHashMap<Long, Security>();
	public LinkedHashMap<Long, OrderPM> mapOrderPM;
	public LinkedHashMap<Long, OrderBasket> mapOrderBasket;
	public LinkedHashMap<Long, Execution> mapExecution;
	public LinkedHashMap<Long, PositionClient> mapPositionClient;
	public LinkedHashMap<Long, PositionAccount> mapPositionAccount;

	// The sizes are the expected numbers of baskets, orders, executions and positions.
	public MarsCache( int baskets, int orders, int executions, int positions)
	{
		mapOrderBasket = new LinkedHashMap<Long, OrderBasket>( baskets);
		mapOrderPM = new LinkedHashMap<Long, OrderPM>( orders);
		mapExecution = new LinkedHashMap<Long, Execution>( executions);
		mapPositionClient = new LinkedHashMap<Long, PositionClient>( positions);
		mapPositionAccount = new LinkedHashMap<Long, PositionAccount>( positions);
	}

	/**
	 * Decodes the message's object by its type, stores it under its ID and returns the ID; null for
	 * a message that carries no object.
	 */
	public Long SyncMessage( MarsMessage m)
	{
		String b = m.body;
		switch( m.getClassInstanceTag())
		{
		case User: { User o = gson.fromJson( b, User.class); mapUser.put( o.userID, o); return o.userID; }
		case Broker: { Broker o = gson.fromJson( b, Broker.class); mapBroker.put( o.brokerID, o); return o.brokerID; }
		case Client: { Client o = gson.fromJson( b, Client.class); mapClient.put( o.clientID, o); return o.clientID; }
		case Account: { Account o = gson.fromJson( b, Account.class); mapAccount.put( o.accountID, o); return o.accountID; }
		case Subaccount: { Subaccount o = gson.fromJson( b, Subaccount.class); mapSubaccount.put( o.subaccountID, o); return o.subaccountID; }
		case Security: { Security o = gson.fromJson( b, Security.class); mapSecurity.put( o.securityID, o); return o.securityID; }
		case SecurityTradable: { Security o = gson.fromJson( b, SecurityTradable.class); mapSecurity.put( o.securityID, o); return o.securityID; }
		case OrderPM: { OrderPM o = gson.fromJson( b, OrderPM.class); mapOrderPM.put( o.orderID, o); return o.orderID; }
		case OrderBasket: { OrderBasket o = gson.fromJson( b, OrderBasket.class); mapOrderBasket.put( o.orderBasketID, o); return o.orderBasketID; }
		case Execution: { Execution o = gson.fromJson( b, Execution.class); mapExecution.put( o.executionID, o); return o.executionID; }
		case PositionClient: { PositionClient o = gson.fromJson( b, PositionClient.class); mapPositionClient.put( o.positionID, o); return o.positionID; }
		case PositionAccount: { PositionAccount o = gson.fromJson( b, PositionAccount.class); mapPositionAccount.put( o.positionID, o); return o.positionID; }
		default: return null;
		}
	}
}
