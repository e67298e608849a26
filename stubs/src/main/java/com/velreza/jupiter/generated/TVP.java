// Stand-in for the Jupiter library (com.velreza.jupiter.generated), which is not available here.
package com.velreza.jupiter.generated;

public enum TVP
{
	Login, User, Broker, Client, Account, Subaccount, Security, SecurityTradable, OrderPM, OrderBasket, Execution, PositionClient, PositionAccount, ActionComplianceFinis
}
