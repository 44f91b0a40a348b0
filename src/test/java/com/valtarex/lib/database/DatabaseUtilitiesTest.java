/*
 * Tests DatabaseUtilities against an in-memory database opened once for the whole class. Table
 * definitions are created, left alone, extended or rejected, and inserts quote text and fail on
 * bad targets. A dynamic proxy wraps the connection and records every Statement it hands out, so
 * the tests can check that each one was closed, even after a request fails. The static helpers
 * spyOnStatements and assertClosed are package-visible, and ThreadDBaseServiceTest reuses them.
 */
package com.valtarex.lib.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

public class DatabaseUtilitiesTest
{
	/**
	 * Shared by all tests in the class, so tables created by one test stay visible to the others.
	 */
	static Connection m_conn;

	@BeforeClass
	public static void connect() throws Exception
	{
		// Loading the class runs its static initializer, which registers the driver with
		// DriverManager so the next line can find it.
		Class.forName( "org.hsql.jdbcDriver" );
		// Each database name gets its own in-memory database, so these tables never meet those of
		// ThreadDBaseServiceTest.
		m_conn = DriverManager.getConnection( "jdbc:HypersonicSQL:utilitiestest", "sa", "" );
	}

	/**
	 * Returns column 1 of the first row, so callers must select a query that yields exactly one
	 * row.
	 */
	static String read( String szSql ) throws Exception
	{
		ResultSet rs = m_conn.createStatement().executeQuery( szSql );
		rs.next();
		return rs.getString( 1 );
	}

	// Hands each call on to conn and keeps every Statement it creates in vStatements
	static Connection spyOnStatements( final Connection conn, final Vector vStatements )
	{
		// The proxy implements only Connection, and every call goes through invoke. A
		// PreparedStatement is also a Statement, so it is recorded as well.
		return (Connection)Proxy.newProxyInstance( DatabaseUtilitiesTest.class.getClassLoader(), new Class[] { Connection.class }, new InvocationHandler()
		{
			public Object invoke( Object objProxy, Method method, Object[] aArgs ) throws Throwable
			{
				Object objResult = method.invoke( conn, aArgs );
				if ( objResult instanceof Statement )
					vStatements.add( objResult );
				return objResult;
			}
		} );
	}

	static void assertClosed( Vector vStatements ) throws SQLException
	{
		// An empty list fails on purpose: a test must not pass just because nothing went through
		// the spy.
		assertFalse( vStatements.isEmpty() );
		for ( int n = 0; n < vStatements.size(); n++ )
			assertTrue( "statement " + n + " left open", ((Statement)vStatements.elementAt( n )).isClosed() );
	}

	/**
	 * Only ExceptionRequestFailed counts as the expected failure. The AssertionError thrown by
	 * fail is not caught, so an insert that succeeds fails the test.
	 */
	static void assertInsertFails( Connection conn, String szTable, String szColumns, String szValues )
	{
		try
		{
			DatabaseUtilities.insert( conn, szTable, new String[] { szColumns }, new String[] { szValues } );
			fail( "insert into " + szTable + " succeeded" );
		}
		catch ( ExceptionRequestFailed ex )
		{
		}
	}

	@Test
	public void verifyTableDefinitionCreatesAddsAndChecks() throws Exception
	{
		DefaultTableDefinition td = new DefaultTableDefinition( "CONTACTS" );
		// The true flag makes ID reject duplicates, as the second insert of ID 1 shows.
		td.addColumn( "ID", "INTEGER", null, true );
		td.addColumn( "NAME", "VARCHAR", "it's unknown" );
		td.addColumn( "AGE", "INTEGER", Integer.valueOf( 42 ) );
		assertEquals( "ID,NAME,AGE", td.getColumnsString() );

		assertEquals( DatabaseUtilities.TABLE_ADDED, DatabaseUtilities.verifyTableDefinition( m_conn, td ) );
		// Only ID is given, so the row proves that NAME and AGE take their declared defaults. The
		// apostrophe in the NAME default must survive into the SQL.
		DatabaseUtilities.insert( m_conn, "CONTACTS", new String[] { "ID" }, new String[] { "1" } );
		assertEquals( "it's unknown", read( "SELECT NAME FROM CONTACTS WHERE ID=1" ) );
		assertEquals( "42", read( "SELECT AGE FROM CONTACTS WHERE ID=1" ) );
		assertInsertFails( m_conn, "CONTACTS", "ID", "1" );

		// Running the same definition again against the existing table changes nothing.
		assertEquals( DatabaseUtilities.NO_ACTION, DatabaseUtilities.verifyTableDefinition( m_conn, td ) );

		td.addColumn( "CITY", "VARCHAR", "Paris" );
		assertEquals( "ID,NAME,AGE,CITY", td.getColumnsString() );
		// A column appended to the definition is added to the table, and the existing row with ID
		// 1 receives its default.
		assertEquals( DatabaseUtilities.COLUMN_ADDED, DatabaseUtilities.verifyTableDefinition( m_conn, td ) );
		assertTrue( DatabaseUtilities.COLUMN_ADDED != DatabaseUtilities.TABLE_ADDED );
		assertEquals( "Paris", read( "SELECT CITY FROM CONTACTS WHERE ID=1" ) );

		DefaultTableDefinition tdOther = new DefaultTableDefinition( "CONTACTS" );
		tdOther.addColumn( "ID", "VARCHAR", null, true );
		// A column whose type differs from the stored one is reported as ERROR, not thrown.
		assertEquals( DatabaseUtilities.ERROR, DatabaseUtilities.verifyTableDefinition( m_conn, tdOther ) );

		Vector vStatements = new Vector();
		DefaultTableDefinition tdBroken = new DefaultTableDefinition( "BROKEN" );
		tdBroken.addColumn( "ID", "NOSUCHTYPE", null, true );
		try
		{
			// This time CREATE TABLE itself fails, which must surface as ExceptionRequestFailed,
			// yet the statement must still be closed.
			DatabaseUtilities.verifyTableDefinition( spyOnStatements( m_conn, vStatements ), tdBroken );
			fail( "table that CREATE TABLE refused reported added" );
		}
		catch ( ExceptionRequestFailed ex )
		{
		}
		assertClosed( vStatements );
	}

	@Test
	public void insertQuotesTextAndFailsOnMissingTable() throws Exception
	{
		m_conn.createStatement().executeUpdate( "CREATE TABLE PEOPLE(ID INTEGER, NAME VARCHAR(32))" );
		// Doubling the apostrophe and wrapping in quotes gives a SQL literal. Insert values are
		// spliced in verbatim, so text has to be quoted first and numbers like 7 are not.
		assertEquals( "'O''Brien'", SqlCmd.quote( "O'Brien" ) );
		Vector vStatements = new Vector();
		Connection connSpy = spyOnStatements( m_conn, vStatements );
		DatabaseUtilities.insert( connSpy, "PEOPLE", new String[] { "ID", "NAME" }, new String[] { "7", SqlCmd.quote( "O'Brien" ) } );
		assertEquals( "O'Brien", read( "SELECT NAME FROM PEOPLE WHERE ID=7" ) );

		assertInsertFails( connSpy, "NOSUCHTABLE", "ID", "1" );
		// One statement per insert call: one for the good insert and one for the insert that
		// failed.
		assertEquals( 2, vStatements.size() );
		assertClosed( vStatements );
	}

}
