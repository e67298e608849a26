/*
 * Builds an ObjectNew request that creates a PositionClient for a client and security, and checks
 * the server's response to it. getTagValues turns the two constructor values into a tag-value
 * message. processResponse finds the created object in MarsCache by objectID and returns 0 when
 * both fields match, else -1.
 */
package com.velreza.stpapi;

import com.velreza.jupiter.common.MarsCache;
import com.velreza.jupiter.common.MarsMessage;
import com.velreza.jupiter.generated.PositionClient;
import com.velreza.jupiter.generated.RequestCommand;
import com.velreza.jupiter.generated.TVP;

class STPNewClientPositionAction implements STPAction
{
  private Long clientID;
  private Long securityID;

  public STPNewClientPositionAction( Long clientID, Long securityID )
  {
    this.clientID   = clientID;
    this.securityID = securityID;
  }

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
    PositionClient position     = new PositionClient();
    position.securityID         = securityID;
    position.clientID           = clientID;
    return position.toTagValueMessage();
  }

  @Override
  public int processResponse(MarsMessage message, Long objectID, MarsCache cache)
  {
    // The response is checked against the cached object, so the cache must already hold objectID
    // before this runs.
    PositionClient positionClient = cache.mapPositionClient.get(objectID);
    // Both IDs must be equal by value, for example clientID 7 and securityID 42 against a cached 7
    // and 42, to give 0.
    if ( positionClient.clientID.equals(clientID) && positionClient.securityID.equals(securityID) )
    {
      System.out.println( "Receive client position for securityID " + positionClient.securityID );
      return 0;
    }
    return -1;
  }
}
