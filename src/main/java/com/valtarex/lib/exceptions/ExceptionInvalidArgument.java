/*
 * Checked exception that carries only a message, handed to Exception.
 */
package com.valtarex.lib.exceptions;

public class ExceptionInvalidArgument extends Exception
{

	public ExceptionInvalidArgument( String szMessage )
	{
		super( szMessage );
	}

}
