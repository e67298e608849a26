// Stand-in for the Jupiter library (com.velreza.jupiter.generated), which is not available here.
package com.velreza.jupiter.generated;

public class Security
{
	public Long securityID = 0L;
	public String shortName = "";
	public SecurityClass securityClass = SecurityClass.Cash;
}
