import com.velreza.jupiter.generated.OrderBasket;
import com.velreza.jupiter.generated.OrderPM;
import com.velreza.jupiter.generated.TradeType;
import com.velreza.jupiter.generated.WireBoolean;
import com.velreza.stpapi.STPClient;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * Sends the orders of a file as one basket through the STP API.
 * Usage: InputOrderExample <params file> <locale> <trader> <orders file> [stp]
 * Each line of the orders file is one order: external client, account and subaccount IDs, EMS
 * security ID, trade type (Market or Limit), limit price and comment, separated by commas.
 */
public class InputOrderExample
{
	public static void main( String[] args) throws Exception
	{
		STPClient client = new STPClient();
		if( !client.init( args[2], "InputOrderExample", args[1], args[0]))
			System.exit( 1);

		client.addExecutionListener( e -> System.out.println( "Execution " + e.executionID + " for order " + e.orderID));

		OrderBasket basket = new OrderBasket();
		basket.stp = args.length > 4 && args[4].equals( "stp") ? WireBoolean.TRUE : WireBoolean.FALSE;
		List<String> lines = Files.readAllLines( Paths.get( args[3]));
		for( int line = 1; line <= lines.size(); line++)
		{
			String[] f = lines.get( line - 1).split( ",", 7);
			OrderPM order = new OrderPM();
			order.externalClientID = f[0];
			order.externalAccountID = f[1];
			order.externalSubaccountID = f[2];
			order.emsSecurityID = Long.parseLong( f[3]);
			order.tradeType = order.stpAlgorithm = TradeType.valueOf( f[4]);
			order.priceLimit = Double.parseDouble( f[5]);
			order.comment = f[6];
			client.generateExternalOrderID( order, line);
			basket.orders.add( order);
		}

		System.out.println( client.sendNewOrderBasket( basket) ? "Basket accepted" : "Basket refused");
		for( OrderPM o: client.getOrderList())
			System.out.println( o.externalOrderID + " #" + client.parseExternalOrderNumber( o.externalOrderID)
					+ " " + o.state + " client position " + o.clientPositionID + " account position " + o.accountPositionID);
		client.fini();
	}
}
