package com.valtarex.lib.database;

import com.valtarex.lib.debug.Assert;
import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionInvalidArgument;
import com.valtarex.lib.exceptions.ExceptionNoValue;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;
import com.valtarex.lib.util.BlockingQueue;
import com.valtarex.lib.util.ThreadContinuous;

import java.awt.Font;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JLabel;

public class ThreadDBaseService extends ThreadContinuous
{
	public final static int SLEEP_INTERVAL =				0;
	/**
	 * This is the wait passed to each queue remove. When it lapses with no request, performTask
	 * returns without doing work.
	 */
	public final static int QUEUE_WAIT_TIME =				1000;
	public final static int REQUEST_WAIT_TIME =				10; // Seconds

	BlockingQueue m_queueRequests;
	Connection m_conn = null;

	/**
	 * Each entry holds an open Statement and ResultSet until it is closed by its handle or by its
	 * requestor's address.
	 */
	Vector m_vActiveQueries = new Vector();
	
	private static int m_nQueryHandle = 0;

	public ThreadDBaseService(	String szDBaseDriver, 
							 	String szDBaseUrl, 
						  	  	String szUserName, 
						  	  	String szPassword	)
		throws	ClassNotFoundException,
				SQLException
	{

		super( SLEEP_INTERVAL );

		// Load the database driver
		Trace.logInfo( "DBase", "Loading Driver " + szDBaseDriver + "...");
		
		try
		{
			Class.forName( szDBaseDriver );
		}
		catch ( ClassNotFoundException ex )
		{
			Trace.logError( "DBase", "Failed to load database driver" );
			Trace.logError( "DBase", ex.getMessage() );
			// The error is rethrown after logging, so the caller still sees why construction
			// failed.
			throw ex;
		}

		Trace.logInfo( "DBase", "Database driver loaded successfully" );
		
		// Connect to the database
		Trace.logInfo( "DBase", "Connecting to database " + szDBaseUrl + "..." );
		// A failure here propagates as SQLException, and no request queue is created.
		m_conn = DriverManager.getConnection( szDBaseUrl,
												szUserName,
												szPassword );

	Trace.logInfo( "DBase", "Successfully connected to database" );
		

		// Create the Request Queue		
		m_queueRequests = new BlockingQueue();
		
	}

	protected void performTask()
	{
	
		try
		{
	
			// Ensure this thread is not the Event Dispatch thread
			Assert.isNotEventDispatchThread();
		
			// Retrieve the request from the queue
			DBaseRequest rqst = (DBaseRequest)m_queueRequests.remove( QUEUE_WAIT_TIME );
			
			int nRequestType = rqst.getRequestType();
			
			// A type with no case here is dropped without a notify, so its requester waits the
			// whole timeout and gets false.
			switch ( nRequestType )
			{
				case DBaseRequest.DBASE_EXECUTE_QUERY:
					executeQuery( (DBaseRequestExecuteQuery)rqst );
					break;
				case DBaseRequest.DBASE_GET_QUERY_RESULTS:
					getQueryResults( (DBaseRequestQueryResults) rqst );
					break;
				case DBaseRequest.DBASE_CLOSE_QUERY:
					closeQuery( (DBaseRequestCloseQuery) rqst );
					break;
				case DBaseRequest.DBASE_EXECUTE_UPDATE:
					executeUpdate( (DBaseRequestExecuteUpdate)rqst );
					break;
			}

		}
		catch ( ExceptionNoValue ex )
		{
			// No request arrived within the wait time
		}
		catch ( Exception ex)
		{
			Trace.logError( "DBase", "Error processing database request - Exception:" + ex.getMessage(), ex );
		}
		
	}
	
	/**
	 * This blocks the caller, so it must not run on the Event Dispatch thread. It returns true
	 * only if the worker completed the request within REQUEST_WAIT_TIME.
	 */
	public boolean request ( DBaseRequest rqst )
	{
	
		try
		{
			
			// The lock on the request is held from the queue add until wait releases it. The
			// worker notifies only inside synchronized(rqst), so it cannot notify before this
			// thread is waiting, and the wake-up is never lost. The wait is REQUEST_WAIT_TIME *
			// 1000 = 10000 ms.
			synchronized( rqst )
			{
				
				// Ensure this thread is not the Event Dispatch thread
				Assert.isNotEventDispatchThread();
		
				// Add the request to the queue
				m_queueRequests.add( rqst );
				
				Trace.logInfo( "DBase", "Waiting for DBase request " + rqst.getRequestId());
				// Wait for the request to complete
				rqst.wait( REQUEST_WAIT_TIME * 1000 );
		
				// At this point, the request has either been completed
				// or timed out.  Remove it from the queue.
				m_queueRequests.removeElement( rqst );
			
				// Only isCompleted means success. A worker that set an error status still
				// notifies, so this returns false at once rather than after the full timeout,
				// though the log line still reports the timeout.
				if ( rqst.isCompleted() )
				{
					Trace.logInfo( "DBase", "DBase Request " + rqst.getRequestId() + " completed successfully" );
					return true;
				}
				else
				{
					Trace.logError( "DBase", "Database request " + rqst.getRequestId() + " failed after " + Integer.toString(REQUEST_WAIT_TIME) + " sec time." );
					return false;
				}
			
			}
		}
		
		catch ( InterruptedException ex )
		{
			Trace.logError( "DBase", "Database request error - InterruptedException", ex );
			rqst.setErrorStatus( DatabaseErrorStatus.INTERRUPTED );
			return false;
		}
		
	}
	
  public   void  cleanupQueries( String szAddress)
	{
		
		synchronized( m_vActiveQueries )
		{
			
		// Scan through the list of active queries
		// and clean up the ones for the disconnected client			
		for ( int n = 0; n < m_vActiveQueries.size(); n++ )
		{
			DBaseActiveQuery query = (DBaseActiveQuery)m_vActiveQueries.elementAt( n );
			// Is there a match
			if ( szAddress.equalsIgnoreCase( query.getRequestorAddress()))
			{
				// This is a match.  Clean up the query
				try
				{		
					int nQueryHandle = query.getQueryHandle();
					Trace.logInfo( "DBase", "Closing DBase ResultSet for Query Handle " + Integer.toString( nQueryHandle ) + " (" + szAddress + ")" );
					ResultSet rsltset = query.getResultSet();
					rsltset.close();
					Trace.logInfo( "DBase", "DBase ResultSet Closed for Query Handle " + Integer.toString( nQueryHandle ) + " (" + szAddress + ")" );
					Trace.logInfo( "DBase", "Closing Statement for Query Handle " + Integer.toString( nQueryHandle ) + " (" + szAddress + ")" );
					Statement st = query.getStatement();
					st.close();
					Trace.logInfo( "DBase", "DBase Statement closed for Query Handle " + Integer.toString( nQueryHandle ) + " (" + szAddress + ")" );


				}
				catch ( SQLException ex )
				{
					// Nothing we can do about this, and we don't want to propagate it.
				}
				// The entry is dropped even if closing threw, so a disconnected client's query
				// does not stay listed.
				m_vActiveQueries.removeElementAt( n );
				// Step back so the element that moved into slot n
				// is examined on the next pass.
				n--;
			}
		}

		}
		System.gc();
	}
	
	protected void executeQuery( DBaseRequestExecuteQuery  rqstExe )
	{
	
		// Ensure this thread is not the event dispatch thread
		Assert.isNotEventDispatchThread();
		// Extract the query from the request object
		String szSqlQuery = rqstExe.getQuery();
		int nQueryHandle = getNextQueryHandle();
		
		
		Trace.logInfo( "DBase", "EXECUTE_QUERY: request " + rqstExe.getRequestId() + " assigned Query Handle " + Integer.toString( nQueryHandle ));
		Trace.logInfo( "DBase", "EXECUTE_QUERY:Query " + Integer.toString( nQueryHandle ) + " Query = " + szSqlQuery );
		Trace.logInfo( "DBase", "EXECUTE_QUERY:Executing Request" );
		try
		{
			// The Statement stays open with its ResultSet and is closed only by closeQuery or
			// cleanupQueries. Closing it earlier would close the result set that later
			// GET_QUERY_RESULTS requests read.
			Statement st = m_conn.createStatement();
			ResultSet rsltset = st.executeQuery( szSqlQuery );
			
			Trace.logInfo( "DBase", "EXECUTE_QUERY:Request Executed" );
			// Save the result set so we can retrieve it later
			Trace.logInfo( "DBase", "EXECUTE_QUERY:Saving ResultSet for Query Handle " + Integer.toString( nQueryHandle ) );
			DBaseActiveQuery query = new DBaseActiveQuery(	nQueryHandle,
															szSqlQuery,
															st,
															rsltset, 
															rqstExe.getRequestorAddress());
			// This single add relies on Vector's own lock. The scans take m_vActiveQueries
			// explicitly because they span several calls.
			m_vActiveQueries.addElement( query );

			
			// Set the Query Handle as the return value.
			Trace.logInfo( "DBase", "EXECUTE_QUERY:Returning Query Handle " + Integer.toString( nQueryHandle ));
			// The handle must be set before setCompleted and the notify below, or the woken
			// requester could read a stale handle.
			rqstExe.setQueryHandle( nQueryHandle );
			rqstExe.setCompleted( true );
			
			
		}
		catch ( SQLException ex )
		{
			
			Trace.logError( "DBase", "EXECUTE_QUERY:SQL Exception" );
			Trace.logError( "DBase", "EXECUTE_QUERY:" + ex.getMessage(), ex );
			
			// Completion stays false here, so request returns false for a failed query.
			rqstExe.setErrorStatus( DatabaseErrorStatus.SQL_ERROR );
			
		}

		
		// At this point, the calling thread is waiting for us to
		// return.  We have completed our processing or discovered
		// an error.  Notify will wake the waiting thread and allow
		// it to return.
		Trace.logInfo( "DBase", "EXECUTE_QUERY:Notify requestor that we have finished" );
		synchronized( rqstExe )
		{
			rqstExe.notify();
		}
		
	}
	
	protected void getQueryResults( DBaseRequestQueryResults rqstGet )
	{


		int nMaxRows = rqstGet.getMaxRows();
		int nQueryHandle = rqstGet.getQueryHandle();
		
		Trace.logInfo( "DBase", "GET_QUERY:Query Handle=" + Integer.toString( nQueryHandle ) + " Max Rows=" + Integer.toString( nMaxRows ));
		
		Trace.logInfo( "DBase", "GET_QUERY:Query Handle=" + Integer.toString( nQueryHandle ) + " Searching for Handle in Active Query List");
		// See if we can find a matching query in the vector
		ResultSet rsltset = null;
		
		synchronized( m_vActiveQueries )
		{
			
		for ( int n = 0; n < m_vActiveQueries.size(); n++ )
		{
			// Handles are unique, so at most one entry matches. The result set is read after the
			// vector lock is released.
			DBaseActiveQuery query = (DBaseActiveQuery)m_vActiveQueries.elementAt( n );
			// If this is the one we are looking for
			if ( nQueryHandle == query.getQueryHandle() )
			{
				rsltset = query.getResultSet();
				Trace.logInfo( "DBase", "GET_QUERY:Query Handle=" + Integer.toString( nQueryHandle ) + " Found ResultSet" );
			}
		}
		
		}
		
			
		if ( rsltset == null )
		{
			
			Trace.logError( "DBase", "GET_QUERY:Query Handle=" + Integer.toString( nQueryHandle ) + " Unable to locate active query" );
			rqstGet.setErrorStatus( DatabaseErrorStatus.INVALID_QUERY_HANDLE );
			
		}
		else
		{
		
			try
			{
				

				// Get the metadata for this resultset
				ResultSetMetaData metadata = rsltset.getMetaData();

				// Get number of columns for the resultset
				int nNumColumns = metadata.getColumnCount();

				// Hand the metadata to the request object for later use
				rqstGet.setColumnInfo( metadata );

				// Read up to nMaxRows rows from the resultset
				for ( int nRow=1; nRow<=nMaxRows && rsltset.next(); nRow++ )
				{
					
					// Column array always starts with column 0
					Vector vColumnData = new Vector();
						
					// Read all columns in the resultset
					for ( int nCol=1; nCol<=nNumColumns; nCol++)
					{
							
						// wasNull reports only on the column read last, so the column must be read
						// before the check. The value is then read again for the non-null case.
						rsltset.getObject( nCol);
						if (rsltset.wasNull())
							vColumnData.add(null);
						else

							vColumnData.add( rsltset.getObject( nCol ));
												
					
					}
						
					rqstGet.addRow( vColumnData );
						
				}
			
				// A batch with no rows still completes. Callers take a row count of 0 to mean the
				// result set is exhausted.
				rqstGet.setCompleted( true);
				
				
			}
			catch ( SQLException ex )
			{
				Trace.logError( "DBase", "GET_QUERY:SQL Exception" );
				Trace.logError( "DBase", "GET_QUERY:" + ex.getMessage(), ex );
				
				rqstGet.setErrorStatus( DatabaseErrorStatus.SQL_ERROR );
				
			}
			
		}
		
		// At this point, the calling thread is waiting for us to
		// return.  We have completed our processing or discovered
		// an error.  Notify will wake the waiting thread and allow
		// it to return.
		Trace.logInfo( "DBase", "GET_QUERY:Notify requestor that we have finished" );
		synchronized( rqstGet )
		{
			rqstGet.notify();
		}
		
	}

	private void closeQuery( DBaseRequestCloseQuery rqstClose )
	{
	
		int nQueryHandle = rqstClose.getQueryHandle();
		
		// See if we can find a matching query in the vector
		synchronized( m_vActiveQueries )
		{
		for ( int n = 0; n < m_vActiveQueries.size(); n++ )
		{
			DBaseActiveQuery query = (DBaseActiveQuery)m_vActiveQueries.elementAt( n );
			// An unknown handle sets neither completion nor an error, yet the requester is still
			// notified and gets false.
			if ( nQueryHandle == query.getQueryHandle() )
			{
				try
				{		

					Trace.logInfo( "DBase", "Closing ResultSet for Query Handle " + Integer.toString( nQueryHandle ));
					ResultSet rsltset = query.getResultSet();
					rsltset.close();
					Trace.logInfo( "DBase", "ResultSet Closed for Query Handle " + Integer.toString( nQueryHandle ));
					Trace.logInfo( "DBase", "Closing Statement for Query Handle " + Integer.toString( nQueryHandle ));
					Statement st = query.getStatement();
					st.close();
					Trace.logInfo( "DBase", "Statement Closed for Query Handle " + Integer.toString( nQueryHandle ));


					// The entry is removed only when both closes succeed. After an SQLException it
					// stays listed, with an error status set.
					m_vActiveQueries.removeElementAt( n );
					rqstClose.setCompleted( true );


				}
				catch ( SQLException ex )
				{
					Trace.logError( "DBase", "CLOSE_QUERY:SQL Exception - " + ex.getMessage(), ex );
					rqstClose.setErrorStatus( DatabaseErrorStatus.SQL_ERROR );
				}
				break;
			}
		}
		}
				
		// At this point, the calling thread is waiting for us to
		// return.  We have completed our processing or discovered
		// an error.  Notify will wake the waiting thread and allow
		// it to return.
		Trace.logInfo( "DBase", "CLOSE_QUERY:Notify requestor that we have finished" );
		synchronized( rqstClose )
		{
			rqstClose.notify();
		}
		
	}
	
	protected void executeUpdate( DBaseRequestExecuteUpdate rqstExe )
	{
		
		// Ensure this thread is not the event dispatch thread
		Assert.isNotEventDispatchThread();
		
		// Extract the command from the request object
		String szSqlCommand = rqstExe.getSqlCommand();
		Trace.logInfo( "DBase", "EXECUTE_UPDATE:Command = " + szSqlCommand );
		Trace.logInfo( "DBase", "EXECUTE_UPDATE:Executing Request" );

		// try-with-resources closes the Statement whether the update succeeds or throws. Unlike a
		// query, nothing is kept.
		try ( Statement st = m_conn.createStatement() )
		{
			// Execute the command
			int nRowCount = st.executeUpdate( szSqlCommand );
			Trace.logInfo( "DBase", "EXECUTE_UPDATE:Request Executed." );
			// Set the row count as the return value.
			Trace.logInfo( "DBase", "EXECUTE_UPDATE:Returning Updated Row Count " + Integer.toString( nRowCount ));
			rqstExe.setRowsUpdated( nRowCount );
			rqstExe.setCompleted( true );
			
		}
		catch ( SQLException ex )
		{
			Trace.logError( "DBase", "EXECUTE_UPDATE:SQL Exception - " + ex.getMessage(), ex );
			rqstExe.setErrorStatus( DatabaseErrorStatus.SQL_ERROR );
		}

		// At this point, the calling thread is waiting for us to
		// return.  We have completed our processing or discovered
		// an error.  Notify will wake the waiting thread and allow
		// it to return.
		Trace.logInfo( "DBase", "EXECUTE_UPDATE:Notify requestor that we have finished" );
		synchronized( rqstExe )
		{
			rqstExe.notify();
		}
		
	}
	
	
	protected void cleanup()
	{
		
		try
		{
			Trace.logInfo( "DBase", "DBase cleanup is commiting JDBC changes" );
			// Any exception from commit or close is ignored so shutdown carries on.
			m_conn.commit();
			Trace.logInfo( "DBase", "DBase cleanup is closing JDBC connection" );
			m_conn.close();
		}
		catch ( Exception ex )
		{
			// Exit normally
		}

	}
	
	/**
	 * The counter is static and synchronized on the class, so handles are unique across every
	 * instance. They start at 0, and an int wraps to negative after 2147483647 handles.
	 */
	private static synchronized int getNextQueryHandle()
	{
		return m_nQueryHandle++;
	}

	public Connection	getConnection()
	{
		return m_conn;
	}
	
	public static void main(String[] args)
	{

		Properties prop = new Properties();
		prop.setProperty("LogToConsole","true");
		prop.setProperty("LogInfo","true");
		prop.setProperty("LogError","true");
		Trace.startLogging( prop );
		
		JFrame frameTest = new JFrame();
		
		JLabel jLabel1 = new JLabel();
		jLabel1.setFont(new Font("DialogInput", Font.BOLD, 72));
		frameTest.getContentPane().add( jLabel1 );
		frameTest.setVisible( true );
		
		Trace.logError( "DBase", "Test Error Message" );
		
		try
		{
			String szDBaseDriver = "org.hsql.jdbcDriver";
			String szDBaseUrl = "jdbc:HypersonicSQL:test";
			String szDBaseUserName = "sa";
			String szDBasePassword = "";
			
			ThreadDBaseService dbase = new ThreadDBaseService(	szDBaseDriver, 
							 									szDBaseUrl, 
						  	  									szDBaseUserName, 
															  	szDBasePassword	);
			// The worker thread must be running before any request is made, or every request would
			// time out.
			dbase.start();
		
			String szValue = "'\u2730TEST VALUE\u2730\uFEBE\u0E04'";
			
			StringBuffer sbSQL = new StringBuffer();
			
			sbSQL.append( "UPDATE NODEPROPERTIES SET " );
			sbSQL.append( "KEY='Telnet Security'," );
			sbSQL.append( "VALUE="+ szValue + " " );
			sbSQL.append( " WHERE ID=1;" );
			
			DBaseRequestExecuteUpdate dbrqUpdate = new DBaseRequestExecuteUpdate(	"",
            		  															sbSQL.toString() );
			
			if ( !dbase.request( dbrqUpdate ) )
			{
				Trace.logError( "DBase", "DBase request error" );
				return;
			}
			
			String szSQL = "SELECT * FROM NODEPROPERTIES;";
		    
		    // Execute the query
			DBaseRequestExecuteQuery rqstQuery = new DBaseRequestExecuteQuery(	"",
            		  															szSQL );
		    // The query handle returned here identifies the open result set in the later batch
		    // requests.
		    if ( !dbase.request( rqstQuery ))
            {
				Trace.logError( "DBase", "DBase request error" );
				return;
            }
            			
			int nQueryHandle = rqstQuery.getQueryHandle();
			
			boolean bFirst = true;
			
			// Keep retrieving rows from the result set
			// until there are no rows left			
			while ( true )
			{

				// Request up to 10 rows of data
				DBaseRequestQueryResults dqrs = new DBaseRequestQueryResults( nQueryHandle, 10 );	
				
				// Retrieve the next batch of rows
				if ( !dbase.request( dqrs ) )
				{
					Trace.logError( "DBase", "DBase request error" );
					return;
				}
				
				// Get the number of rows iterated through
				int nTotalRows = dqrs.getRowCount();
				
				if ( nTotalRows == 0 )
					break;
			    
			    // Go through all rows
				for ( int nRow = 1; nRow <= nTotalRows; nRow++ )
				{
			    	// nextRow must come before any getString, and column numbers start at 1.
			    	dqrs.nextRow();
			    	
			    	String szCol0 = dqrs.getString( 1 );
			    	Trace.logInfo( "DBase", szCol0 );
			    	String szCol1 = dqrs.getString( 2 );
			    	Trace.logInfo( "DBase", szCol1 );

			    	String szCol2 = dqrs.getString( 3 );
			    	Trace.logInfo( "DBase", szCol2 );
			    	
			    	// Only the first row's fourth column is shown in the label.
			    	if ( bFirst )
			    	{

			    		String szCol3 = dqrs.getString( 4 );
			    		Trace.logInfo( "DBase", szCol3 );
			    		
			    		jLabel1.setText( szCol3 );
			    		
				    	bFirst = false;
			    	}
					
				}

			}
			
			dbase.stopThreadAndWait( 30 );

			
		}
		catch ( ExceptionInvalidArgument ex )
		{
			Trace.logError( "DBase", "DBASE request error - ExceptionInvalidArgument:" + ex.getMessage() );
		}
		catch ( SQLException ex )
		{
			Trace.logError( "DBase", "DBASE request error - SQLException:" + ex.getMessage() );
		}
		catch ( ClassNotFoundException ex )
		{
			Trace.logError( "DBase", "DBASE request error - ClassNotFoundException:" + ex.getMessage() );
		}
		catch ( ExceptionRequestFailed ex )
		{
			Trace.logError( "DBase", "DBASE request error - RequestFailed:" + ex.getMessage() );
		}

	
	}
	
}
