package com.valtarex.lib.debug;

import java.awt.EventQueue;

public class Assert
{

	// A database request blocks its caller, so it must never
	// be made from the Swing event dispatch thread.
	public static void isNotEventDispatchThread()
	{
		if ( EventQueue.isDispatchThread() )
			throw new IllegalStateException( "Called on the event dispatch thread" );
	}

}
