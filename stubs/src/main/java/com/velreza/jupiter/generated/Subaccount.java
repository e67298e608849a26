// Stand-in for the Jupiter library (com.velreza.jupiter.generated), which is not available here.
package com.velreza.jupiter.generated;

public class Subaccount
{
	public Long subaccountID = 0L;
	public Long clientID = 0L;
	public Long accountID = 0L;
	public String externalSubaccountID = "";
}
