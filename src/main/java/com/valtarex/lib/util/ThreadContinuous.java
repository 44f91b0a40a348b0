/*
 * Thread base class that calls performTask repeatedly, sleeping a fixed interval between calls,
 * until a volatile stop flag is set or an interrupt ends a sleep; cleanup then runs once.
 */
package com.valtarex.lib.util;

import com.valtarex.lib.exceptions.ExceptionInvalidArgument;

public abstract class ThreadContinuous extends Thread
{
	private int m_nSleepInterval;
	private volatile boolean m_bStop = false;

	public ThreadContinuous( int nSleepInterval )
	{
		m_nSleepInterval = nSleepInterval;
	}

	protected abstract void performTask();

	// Called once, on this thread, after the loop has ended
	protected void cleanup()
	{
	}

	public void run()
	{
		try
		{
			// The flag is checked only between tasks, so a running performTask finishes first.
			while ( !m_bStop )
			{
				performTask();
				if ( m_nSleepInterval > 0 )
					Thread.sleep( m_nSleepInterval );
			}
		}
		catch ( InterruptedException ex )
		{
			// Stop looping
		}
		cleanup();
	}

	public void stopThreadAndWait( int nSeconds ) throws ExceptionInvalidArgument
	{
		if ( nSeconds < 0 )
			throw new ExceptionInvalidArgument( "Wait time must not be negative: " + nSeconds );

		m_bStop = true;
		try
		{
			// Zero sets the flag and returns at once, since join(0) would wait forever.
			if ( nSeconds > 0 )
				join( nSeconds * 1000L );
		}
		catch ( InterruptedException ex )
		{
			// Restores the interrupt status for the caller.
			Thread.currentThread().interrupt();
		}
	}

}
