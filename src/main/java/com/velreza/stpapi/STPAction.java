package com.velreza.stpapi;

import com.velreza.jupiter.common.MarsCache;
import com.velreza.jupiter.common.MarsMessage;
import com.velreza.jupiter.generated.RequestCommand;
import com.velreza.jupiter.generated.TVP;

/**
 * The STPAction interface defines a request sent to the Mars Server and how its response is handled.
 */

public interface STPAction {
	
	public RequestCommand getRequestCommand();
	
	public TVP getObjectType();
	
	public String getTagValues();
		
	/**
	 * Return 0 when this response completes the action; any other value makes performWork keep
	 * reading messages.
	 */
	public int processResponse(MarsMessage m, Long objectID, MarsCache cache);
}
