// Stand-in for the Jupiter library (com.velreza.jupiter.generated), which is not available here.
package com.velreza.jupiter.generated;

import com.google.gson.Gson;

public class Login
{
	public Long userID = 0L;
	public String hostName = "";
	public String queueName = "";
	public WireBoolean getAllData = WireBoolean.FALSE;

	public String toTagValueMessage()
	{
		return new Gson().toJson( this);
	}
}
