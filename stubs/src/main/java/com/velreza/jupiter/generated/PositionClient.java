// Stand-in for the Jupiter library (com.velreza.jupiter.generated), which is not available here.
package com.velreza.jupiter.generated;

import com.google.gson.Gson;

public class PositionClient
{
	public Long positionID = 0L;
	public Long clientID = 0L;
	public Long securityID = 0L;

	public String toTagValueMessage()
	{
		return new Gson().toJson( this);
	}
}
