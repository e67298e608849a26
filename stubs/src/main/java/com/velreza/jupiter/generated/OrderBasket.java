// Stand-in for the Jupiter library (com.velreza.jupiter.generated), which is not available here.
package com.velreza.jupiter.generated;

import com.google.gson.Gson;

import java.util.LinkedList;

public class OrderBasket
{
	public Long orderBasketID = 0L;
	public Long clientID = 0L;
	public String externalListID = "";
	public ObjectState state;
	public SystemLocale systemLocale;
	public WireBoolean stp = WireBoolean.FALSE;
	public LinkedList<OrderPM> orders = new LinkedList<OrderPM>();

	public String toTagValueMessage()
	{
		return new Gson().toJson( this);
	}
}
