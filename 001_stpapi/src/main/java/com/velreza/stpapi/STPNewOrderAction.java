package com.velreza.stpapi;

import com.velreza.jupiter.common.MarsCache;
import com.velreza.jupiter.common.MarsMessage;
import com.velreza.jupiter.generated.OrderBasket;
import com.velreza.jupiter.generated.RequestCommand;
import com.velreza.jupiter.generated.TVP;

/**
 * Sends a whole order basket as one request.
 */
class STPNewOrderAction implements STPAction
{
  private OrderBasket basket;

  public STPNewOrderAction( OrderBasket basket )
  {
    this.basket = basket;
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

  @Override
  public int processResponse(MarsMessage message, Long objectID, MarsCache cache)
  {
    OrderBasket orderBasket   = (OrderBasket) cache.mapOrderBasket.get(objectID);
    // Matched by externalListID, so this must be unique among baskets in flight.
    if ( basket.externalListID.equals( orderBasket.externalListID ) ) return 0;
    return -1;
  }
}
