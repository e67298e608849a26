// Stand-in for the Jupiter library (com.velreza.jupiter.generated), which is not available here.
package com.velreza.jupiter.generated;

public class SecurityTradable extends Security
{
	public Long emsSecurityID = 0L;
}
