/*
 * Checked exception holding just a message string, passed on to Exception.
 */
package com.valtarex.lib.exceptions;

public class ExceptionNoValue extends Exception
{

	public ExceptionNoValue( String szMessage )
	{
		super( szMessage );
	}

}
