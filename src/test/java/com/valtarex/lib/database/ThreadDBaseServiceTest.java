package com.valtarex.lib.database;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class ThreadDBaseServiceTest
{

	@Test
	public void demoUpdatesRowOneAndLogsEveryRow() throws Exception
	{
		PrintStream psOut = System.out;
		ByteArrayOutputStream baosLog = new ByteArrayOutputStream();
		System.setOut( new PrintStream( baosLog, true, "UTF-8" ) );
		try
		{
			ThreadDBaseService.main( new String[0] );
		}
		finally
		{
			System.setOut( psOut );
		}
		String szLog = baosLog.toString( "UTF-8" ).replace( "INFO  [DBase] ", "" );

		assertTrue( szLog, szLog.contains( "1\n1\nTelnet Security\n\u2730TEST VALUE\u2730\uFEBE\u0E04\n" ) );
		assertTrue( szLog, szLog.contains( "2\n1\nTelnet Timeout\n" ) );
		assertTrue( szLog, szLog.contains( "3\n2\nTelnet Port\n" ) );
		assertTrue( szLog, szLog.contains( "DBase cleanup is closing JDBC connection" ) );
	}

}
