/*
 * Sends nothing, because its empty tag values make sendAction skip sending. It completes on the
 * first message of the given type, which lets STPClient wait for a server event such as the end of
 * compliance.
 */
package com.velreza.stpapi;

import com.velreza.jupiter.common.MarsCache;
import com.velreza.jupiter.common.MarsMessage;
import com.velreza.jupiter.generated.RequestCommand;
import com.velreza.jupiter.generated.TVP;

class STPWaitAction implements STPAction
{	
	private TVP objectType;
	
	public STPWaitAction( TVP tvp)
	{
		objectType = tvp;
	}

	public RequestCommand getRequestCommand()
	{
		return RequestCommand.ObjectNew;
	}
	
	public TVP getObjectType()
	{
		return objectType;
	}
	
	public String getTagValues()
	{
		return "";
	}
	

	public int processResponse(MarsMessage m, Long objectID, MarsCache cache)
	{
		return 0;
	}
}
