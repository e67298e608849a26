// Stand-in for the Jupiter library (com.velreza.jupiter.common), which is not available here.
package com.velreza.jupiter.common;

import java.util.LinkedList;

/**
 * The messages that travel together as one JMS text message.
 */
public class MarsPackage
{
	public LinkedList<MarsMessage> messages = new LinkedList<MarsMessage>();

	public void add( MarsMessage m)
	{
		messages.add( m);
	}
}
