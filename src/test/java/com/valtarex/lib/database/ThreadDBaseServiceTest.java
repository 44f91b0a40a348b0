/*
 * Runs ThreadDBaseService on its own thread and drives it through blocking request calls with
 * update, query, fetch, close and failure cases. A single service, started once for the class,
 * serves most tests. Its connection is swapped for the statement-recording proxy from
 * DatabaseUtilitiesTest before the thread starts. A five-row ITEMS table, with row 4 holding
 * NULLs, gives the fetch tests known data. Tests that inspect the recorded statements clear the
 * list first, because the other tests also add to it.
 */
package com.valtarex.lib.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valtarex.lib.exceptions.ExceptionInvalidArgument;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.awt.EventQueue;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.SQLException;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ThreadDBaseServiceTest
{
	static final String DRIVER = "org.hsql.jdbcDriver";
	static final String URL = "jdbc:HypersonicSQL:servicetest";

	static ThreadDBaseService m_dbase;
	static Vector m_vStatements = new Vector();

	@BeforeClass
	public static void startService() throws Exception
	{
		m_dbase = new ThreadDBaseService( DRIVER, URL, "sa", "" );
		// The swap must come before start, so that every statement the service thread creates goes
		// through the spy.
		m_dbase.m_conn = DatabaseUtilitiesTest.spyOnStatements( m_dbase.m_conn, m_vStatements );
		m_dbase.start();
		update( "CREATE TABLE ITEMS(ID INTEGER PRIMARY KEY, NAME VARCHAR(32), QTY INTEGER)" );
		// Row 4 has NULL NAME and QTY for the null-handling checks. The multi-row insert reports 5
		// rows updated.
		assertEquals( 5, update( "INSERT INTO ITEMS VALUES (1,'a',10),(2,'b',20),(3,'c',30),(4,NULL,NULL),(5,'e',50)" ) );
	}

	@AfterClass
	public static void stopService() throws Exception
	{
		m_dbase.stopThreadAndWait( 5 );
	}

	/**
	 * request blocks until the service has run the request and returns true on success, so the row
	 * count can be read right after.
	 */
	static int update( String szSql )
	{
		DBaseRequestExecuteUpdate rqst = new DBaseRequestExecuteUpdate( "", szSql );
		assertTrue( m_dbase.request( rqst ) );
		return rqst.getRowsUpdated();
	}

	/**
	 * szAddr names the requestor; cleanupQueries later selects open queries by this value.
	 */
	static int query( String szAddr, String szSql )
	{
		DBaseRequestExecuteQuery rqst = new DBaseRequestExecuteQuery( szAddr, szSql );
		assertTrue( m_dbase.request( rqst ) );
		return rqst.getQueryHandle();
	}

	/**
	 * Each call fetches the next batch of at most nMaxRows rows from the open query.
	 */
	static DBaseRequestQueryResults fetch( int nHandle, int nMaxRows )
	{
		DBaseRequestQueryResults dqrs = new DBaseRequestQueryResults( nHandle, nMaxRows );
		assertTrue( m_dbase.request( dqrs ) );
		return dqrs;
	}

	/**
	 * A closed or cleaned-up handle makes the fetch return false with INVALID_QUERY_HANDLE instead
	 * of throwing.
	 */
	static void assertUnknownHandle( int nHandle )
	{
		DBaseRequestQueryResults dqrs = new DBaseRequestQueryResults( nHandle, 10 );
		assertFalse( m_dbase.request( dqrs ) );
		assertEquals( DatabaseErrorStatus.INVALID_QUERY_HANDLE, dqrs.getErrorStatus() );
	}

	@Test
	public void demoUpdatesRowOneAndLogsEveryRow() throws Exception
	{
		PrintStream psOut = System.out;
		ByteArrayOutputStream baosLog = new ByteArrayOutputStream();
		// main logs its rows to System.out. The capture stream and the later toString both use
		// UTF-8, so the non-ASCII characters in the expected text survive.
		System.setOut( new PrintStream( baosLog, true, "UTF-8" ) );
		try
		{
			ThreadDBaseService.main( new String[0] );
		}
		finally
		{
			System.setOut( psOut );
		}
		// Strips the log prefix, so each row's fields can be matched as bare lines.
		String szLog = baosLog.toString( "UTF-8" ).replace( "INFO  [DBase] ", "" );

		assertTrue( szLog, szLog.contains( "1\n1\nTelnet Security\n\u2730TEST VALUE\u2730\uFEBE\u0E04\n" ) );
		assertTrue( szLog, szLog.contains( "2\n1\nTelnet Timeout\n" ) );
		assertTrue( szLog, szLog.contains( "3\n2\nTelnet Port\n" ) );
		assertTrue( szLog, szLog.contains( "DBase cleanup is closing JDBC connection" ) );
	}

	@Test
	public void updatesQueriesFetchesInBatchesAndCloses() throws Exception
	{
		m_vStatements.clear();
		// Setting QTY=QTY touches rows 1 to 3 without changing their data, so later assertions
		// still see the original quantities.
		assertEquals( 3, update( "UPDATE ITEMS SET QTY=QTY WHERE ID<=3" ) );
		DatabaseUtilitiesTest.assertClosed( m_vStatements );
		int nHandle = query( "client", "SELECT ID, NAME, QTY FROM ITEMS ORDER BY ID" );

		DBaseRequestQueryResults dqrs = fetch( nHandle, 2 );
		assertEquals( 2, dqrs.getRowCount() );
		assertEquals( 3, dqrs.getColumnCount() );
		assertEquals( "NAME", dqrs.getColumnLabel( 2 ) );
		// Column lookup is 1-based and ignores case: "qty" finds column 3.
		assertEquals( 3, dqrs.getColumnIndex( "qty" ) );
		assertEquals( "INTEGER", dqrs.getColumnType( 3 ) );
		assertTrue( dqrs.nextRow() );
		assertEquals( 1, dqrs.getInt( 1 ) );
		assertEquals( "a", dqrs.getString( "NAME" ) );
		assertEquals( Integer.valueOf( 10 ), dqrs.getInteger( "QTY" ) );
		assertTrue( dqrs.nextRow() );
		assertEquals( "b", dqrs.getString( 2 ) );
		// false here means only that this batch of two rows is used up, not the whole result.
		assertFalse( dqrs.nextRow() );
		try
		{
			dqrs.getString( "NOSUCHCOLUMN" );
			fail( "unknown label read" );
		}
		catch ( ExceptionRequestFailed ex )
		{
		}

		// The second batch continues at row 3. Two nextRow calls land on row 4, whose NAME and QTY
		// are NULL.
		dqrs = fetch( nHandle, 2 );
		assertEquals( 2, dqrs.getRowCount() );
		dqrs.nextRow();
		dqrs.nextRow();
		assertEquals( 4, dqrs.getInt( "ID" ) );
		try
		{
			// The plain getString throws on NULL. The overload with a fallback returns that
			// fallback, and getInt yields 0.
			dqrs.getString( 2 );
			fail( "NULL read as a string" );
		}
		catch ( ExceptionRequestFailed ex )
		{
		}
		assertEquals( "none", dqrs.getString( "NAME", "none" ) );
		assertEquals( 0, dqrs.getInt( 3 ) );

		// Five rows in batches of two: 2, 2, then 1, and every fetch after that returns 0 rows.
		assertEquals( 1, fetch( nHandle, 2 ).getRowCount() );
		assertEquals( 0, fetch( nHandle, 2 ).getRowCount() );

		// After the close, the same handle is unknown to the service.
		assertTrue( m_dbase.request( new DBaseRequestCloseQuery( nHandle ) ) );
		assertUnknownHandle( nHandle );
	}

	@Test
	public void badSqlAndBadStartsFail() throws Exception
	{
		DBaseRequestExecuteQuery rqstQuery = new DBaseRequestExecuteQuery( "client", "SELECT * FROM NOSUCHTABLE" );
		// Bad SQL makes request return false with SQL_ERROR rather than throw.
		assertFalse( m_dbase.request( rqstQuery ) );
		assertEquals( DatabaseErrorStatus.SQL_ERROR, rqstQuery.getErrorStatus() );

		m_vStatements.clear();
		DBaseRequestExecuteUpdate rqstUpdate = new DBaseRequestExecuteUpdate( "client", "UPDATE NOSUCHTABLE SET X=1" );
		assertFalse( m_dbase.request( rqstUpdate ) );
		assertEquals( DatabaseErrorStatus.SQL_ERROR, rqstUpdate.getErrorStatus() );
		// The failed update must still have closed its statement.
		DatabaseUtilitiesTest.assertClosed( m_vStatements );

		try
		{
			// The constructor loads the driver and connects at once, so a bad driver or URL fails
			// here with its own exception type.
			new ThreadDBaseService( "org.hsql.NoSuchDriver", URL, "sa", "" );
			fail( "unknown driver loaded" );
		}
		catch ( ClassNotFoundException ex )
		{
		}
		try
		{
			new ThreadDBaseService( DRIVER, "jdbc:NoSuchDatabase:x", "sa", "" );
			fail( "bad URL connected" );
		}
		catch ( SQLException ex )
		{
		}
	}

	@Test
	public void cleanupQueriesClosesOnlyThatRequestorsQueries()
	{
		int nHandleGone = query( "Client-A", "SELECT ID FROM ITEMS" );
		int nHandleKept = query( "Client-B", "SELECT ID FROM ITEMS" );

		// Matching ignores case, so "CLIENT-a" closes Client-A's query but leaves Client-B's open.
		m_dbase.cleanupQueries( "CLIENT-a" );

		assertUnknownHandle( nHandleGone );
		assertEquals( 5, fetch( nHandleKept, 10 ).getRowCount() );
	}

	@Test
	public void requestOnEventThreadIsRefused() throws Exception
	{
		final Throwable[] aexThrown = new Throwable[1];
		// Runs on the event dispatch thread and keeps whatever request throws, because an
		// exception thrown inside the Runnable would not reach this test.
		EventQueue.invokeAndWait( new Runnable()
		{
			public void run()
			{
				try
				{
					m_dbase.request( new DBaseRequestExecuteUpdate( "", "UPDATE ITEMS SET QTY=0" ) );
				}
				catch ( Throwable ex )
				{
					aexThrown[0] = ex;
				}
			}
		} );
		assertTrue( aexThrown[0] instanceof IllegalStateException );
	}

	@Test
	public void stopClosesConnectionAndLaterRequestsTimeOut() throws Exception
	{
		// A separate service on the same database, so stopping it leaves the shared m_dbase
		// running.
		ThreadDBaseService dbase = new ThreadDBaseService( DRIVER, URL, "sa", "" );
		dbase.start();
		try
		{
			dbase.stopThreadAndWait( -1 );
			fail( "negative wait accepted" );
		}
		catch ( ExceptionInvalidArgument ex )
		{
		}
		// Once stopped, the thread is dead and its connection closed. Later requests return false
		// with TIMEOUT instead of blocking forever.
		dbase.stopThreadAndWait( 5 );
		assertFalse( dbase.isAlive() );
		assertTrue( dbase.getConnection().isClosed() );

		DBaseRequestExecuteUpdate rqst = new DBaseRequestExecuteUpdate( "", "UPDATE ITEMS SET QTY=0" );
		assertFalse( dbase.request( rqst ) );
		assertEquals( DatabaseErrorStatus.TIMEOUT, rqst.getErrorStatus() );
	}

}
