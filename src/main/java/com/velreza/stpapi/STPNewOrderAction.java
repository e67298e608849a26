/*
 * Sends an order basket as ObjectNew and completes once an OrderBasket message syncs a cached
 * basket whose externalListID equals the one sent. Any other OrderBasket message returns -1, which
 * keeps STPClient's wait loop running.
 */
package com.velreza.stpapi;

import com.velreza.jupiter.common.MarsCache;
import com.velreza.jupiter.common.MarsMessage;
import com.velreza.jupiter.generated.OrderBasket;
import com.velreza.jupiter.generated.RequestCommand;
import com.velreza.jupiter.generated.TVP;

class STPNewOrderAction implements STPAction
{
	private OrderBasket basket;
	
	public STPNewOrderAction( OrderBasket orderBasket)
	{
		basket = orderBasket;
	}

	public RequestCommand getRequestCommand()
	{
		return RequestCommand.ObjectNew;
	}
	
	public TVP getObjectType()
	{
		return TVP.OrderBasket;
	}
	
	public String getTagValues()
	{
		return basket.toTagValueMessage();
	}
	
	
	public int processResponse(MarsMessage m, Long objectID, MarsCache cache)
	{
		OrderBasket ob =  cache.mapOrderBasket.get( objectID);
		if( basket.externalListID.equals(ob.externalListID))
		{
			return 0;
		}
		
		return -1;
	}
}
