// Stand-in for the Jupiter library (com.velreza.jupiter.generated), which is not available here.
package com.velreza.jupiter.generated;

public class OrderPM
{
	public Long orderID = 0L;
	public Long originatorID = 0L;
	public Long authorizerID = 0L;
	public Long orderDate = 0L;
	public String externalOrderID = "";
	public String externalClientID = "";
	public String externalAccountID = "";
	public String externalSubaccountID = "";
	public Long emsSecurityID = 0L;
	public Long clientID = 0L;
	public Long accountID = 0L;
	public Long subaccountID = 0L;
	public Long securityID = 0L;
	public Long clientPositionID = 0L;
	public Long accountPositionID = 0L;
	public ObjectState state;
	public String exchangeIdentifier = "";
	public WireBoolean stp = WireBoolean.FALSE;
	public TradeType tradeType = TradeType.none;
	public TradeType stpAlgorithm = TradeType.none;
	public Long stpBrokerID = 0L;
	public Double amountFilled = 0.0;
	public Double priceAverage = 0.0;
	public Double priceLimit = 0.0;
	public Double priceGuideline = Double.NaN;
	public String comment = "";
}
