/*
 * Writes categorised info and error messages to the console, gated by two static flags that
 * startLogging sets from a Properties object; until it is called, or when LogToConsole is not
 * "true", nothing is printed.
 */
package com.valtarex.lib.debug;

import java.util.Properties;

public class Trace
{
	private static boolean m_bLogInfo = false;
	private static boolean m_bLogError = false;

	public static void startLogging( Properties prop )
	{
		// A null prop leaves both flags false, and each value matches "true" ignoring case.
		boolean bLogToConsole = prop != null && "true".equalsIgnoreCase( prop.getProperty( "LogToConsole" ) );
		m_bLogInfo = bLogToConsole && "true".equalsIgnoreCase( prop.getProperty( "LogInfo" ) );
		m_bLogError = bLogToConsole && "true".equalsIgnoreCase( prop.getProperty( "LogError" ) );
	}

	public static void logInfo( String szCategory, String szMessage )
	{
		if ( m_bLogInfo )
			System.out.println( "INFO  [" + szCategory + "] " + szMessage );
	}

	public static void logError( String szCategory, String szMessage )
	{
		logError( szCategory, szMessage, null );
	}

	public static void logError( String szCategory, String szMessage, Throwable ex )
	{
		if ( m_bLogError )
		{
			System.err.println( "ERROR [" + szCategory + "] " + szMessage );
			// printStackTrace writes to standard error, next to the message.
			if ( ex != null )
				ex.printStackTrace();
		}
	}

}
