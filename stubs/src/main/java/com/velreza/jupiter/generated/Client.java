// Stand-in for the Jupiter library (com.velreza.jupiter.generated), which is not available here.
package com.velreza.jupiter.generated;

public class Client
{
	public Long clientID = 0L;
	public String externalClientID = "";
}
