/*
 * Builds an ObjectNew request that creates a PositionAccount for one subaccount and security, then
 * checks the server's answer. getRequestCommand, getObjectType and getTagValues describe the
 * request. processResponse confirms the result by looking up the created object in the shared
 * MarsCache by its objectID. It returns 0 when the cached position matches and -1 when it does
 * not.
 */
package com.velreza.stpapi;

import com.velreza.jupiter.common.MarsCache;
import com.velreza.jupiter.common.MarsMessage;
import com.velreza.jupiter.generated.PositionAccount;
import com.velreza.jupiter.generated.RequestCommand;
import com.velreza.jupiter.generated.Subaccount;
import com.velreza.jupiter.generated.TVP;

class STPNewAccountPositionAction implements STPAction
{
  private Subaccount subaccount;
  private Long clientPositionID;
  private Long securityID;

  public STPNewAccountPositionAction(Subaccount subaccount, Long clientPositionID, Long securityID)
  {
    this.subaccount = subaccount;
    this.clientPositionID = clientPositionID;
    this.securityID = securityID;
  }

  public RequestCommand getRequestCommand()
  {
    return RequestCommand.ObjectNew;
  }

  public TVP getObjectType()
  {
    return TVP.PositionAccount;
  }

  public String getTagValues()
  {
    // clientID and accountID are copied from the subaccount at call time, so later changes to that
    // subaccount show up in the message.
    PositionAccount oPositionAccount    = new PositionAccount();
    oPositionAccount.clientID           = subaccount.clientID;
    oPositionAccount.accountID          = subaccount.accountID;
    oPositionAccount.clientPositionID   = clientPositionID;
    oPositionAccount.securityID         = securityID;
    return oPositionAccount.toTagValueMessage();
  }

  @Override
  public int processResponse(MarsMessage message, Long objectID, MarsCache cache)
  {
    // The position is read from the cache, not from the message, so the cache must already hold an
    // entry for objectID when this is called.
    PositionAccount position  = cache.mapPositionAccount.get(objectID);
    // Only accountID and securityID are compared; clientID and clientPositionID do not affect the
    // 0 or -1 result.
    if ( position.accountID.equals(subaccount.accountID)
      && position.securityID.equals(securityID) )
    {
      System.out.println( "Receive account position for securityID " + position.securityID );
      return 0;
    }
    return -1;
  }
}
