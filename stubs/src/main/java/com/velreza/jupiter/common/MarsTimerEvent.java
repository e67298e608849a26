// Stand-in for the Jupiter library (com.velreza.jupiter.common), which is not available here.
package com.velreza.jupiter.common;

import com.velreza.jupiter.generated.RequestCommand;

import java.util.concurrent.LinkedBlockingDeque;

/**
 * Puts a Metrics message into the queue every period, until stopped.
 */
public class MarsTimerEvent extends Thread
{
	private final LinkedBlockingDeque<MarsMessage> queue;
	private final long periodMillis;

	public MarsTimerEvent( LinkedBlockingDeque<MarsMessage> queue, long periodMillis)
	{
		this.queue = queue;
		this.periodMillis = periodMillis;
		// A clock alone does not keep the program running.
		setDaemon( true);
	}

	public void startThread()
	{
		start();
	}

	public void stopThread()
	{
		interrupt();
	}

	public void run()
	{
		try {
			while( true)
			{
				Thread.sleep( periodMillis);
				MarsMessage m = new MarsMessage();
				m.command = RequestCommand.Metrics;
				queue.put( m);
			}
		} catch( InterruptedException e) {
			// stopped
		}
	}
}
