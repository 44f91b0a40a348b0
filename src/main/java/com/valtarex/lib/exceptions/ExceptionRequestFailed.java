/*
 * Checked exception for a failed request, offering the standard message and cause constructor
 * combinations.
 */
package com.valtarex.lib.exceptions;

public class ExceptionRequestFailed extends Exception
{

	public ExceptionRequestFailed()
	{
		super();
	}

	public ExceptionRequestFailed( String szMessage )
	{
		super( szMessage );
	}

	public ExceptionRequestFailed( Throwable exCause )
	{
		super( exCause );
	}

	public ExceptionRequestFailed( String szMessage, Throwable exCause )
	{
		super( szMessage, exCause );
	}

}
