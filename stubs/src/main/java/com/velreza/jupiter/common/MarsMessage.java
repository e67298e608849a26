// Stand-in for the Jupiter library (com.velreza.jupiter.common), which is not available here.
package com.velreza.jupiter.common;

import com.velreza.jupiter.generated.RequestCommand;
import com.velreza.jupiter.generated.SystemLocale;
import com.velreza.jupiter.generated.TVP;

/**
 * One request or update: a header and the JSON of one object, tagged with its type.
 */
public class MarsMessage
{
	public RequestCommand command;
	public int messageCounter;
	public Long originatorUser;
	public SystemLocale originatorLocale;
	public TVP tvp;
	public String body = "";

	public void setBody( TVP tvp, String body)
	{
		this.tvp = tvp;
		this.body = body;
	}

	public TVP getClassInstanceTag()
	{
		return tvp;
	}
}
