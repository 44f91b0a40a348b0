/*
 * Thread-safe FIFO queue guarded by its own monitor: add appends and wakes one waiter, while
 * remove waits a bounded time for an element.
 */
package com.valtarex.lib.util;

import com.valtarex.lib.exceptions.ExceptionNoValue;

import java.util.LinkedList;

public class BlockingQueue
{
	private LinkedList m_lElements = new LinkedList();

	public synchronized void add( Object obj )
	{
		m_lElements.addLast( obj );
		notify();
	}

	// Returns the oldest element, waiting up to nWaitTime ms for one to arrive
	public synchronized Object remove( int nWaitTime ) throws ExceptionNoValue, InterruptedException
	{
		long lDeadline = System.currentTimeMillis() + nWaitTime;
		long lRemaining = nWaitTime;
		// The lRemaining check stops wait(0) from blocking forever when nWaitTime is zero or
		// negative.
		while ( m_lElements.isEmpty() && lRemaining > 0 )
		{
			wait( lRemaining );
			// Recomputing from the deadline handles early wakeups: a 500 ms limit woken after 200
			// waits 300 more.
			lRemaining = lDeadline - System.currentTimeMillis();
		}

		if ( m_lElements.isEmpty() )
			throw new ExceptionNoValue( "Nothing queued within " + nWaitTime + " ms" );

		return m_lElements.removeFirst();
	}

	public synchronized boolean removeElement( Object obj )
	{
		return m_lElements.remove( obj );
	}

}
