/*
 * Base for the database request messages: it gives each instance a process-wide unique id, a type
 * code from the DBASE_ constants, a completion flag and an error status from DatabaseErrorStatus.
 * A new request starts incomplete with status TIMEOUT, which stays until something sets a new
 * status or calls setCompleted.
 */
package com.valtarex.lib.database;

public class DBaseRequest
{
	public static final int DBASE_EXECUTE_QUERY = 1;
	public static final int DBASE_GET_QUERY_RESULTS = 2;
	public static final int DBASE_CLOSE_QUERY = 3;
	public static final int DBASE_EXECUTE_UPDATE = 4;

	private int m_nDBaseRequestType = 0;
	/**
	 * Shared by all subclasses, so ids increase across every request type.
	 */
	private static int m_nNextRequestId = 0;
	protected int m_nRequestId;
	protected int m_nErrorStatus;
	protected boolean m_bCompleted = false;


	DBaseRequest( int nDBaseRequestType )
	{
		m_nRequestId = getNextRequestId();
		m_nDBaseRequestType = nDBaseRequestType;
		// This must come before the TIMEOUT assignment, because setCompleted resets the status to
		// NOERROR; in the other order the initial status would be NOERROR.
		setCompleted(false);
		m_nErrorStatus = DatabaseErrorStatus.TIMEOUT;
	}

	public int getRequestType()
	{
		return m_nDBaseRequestType;
	}

	public int getRequestId()
	{
		return m_nRequestId;
	}

	public int getErrorStatus()
	{
		return m_nErrorStatus;
	}

	public void setErrorStatus( int nErrorStatus )
	{
		m_nErrorStatus = nErrorStatus;
	}

	/**
	 * The status is always reset to NOERROR, even for false, so an error code set before this call
	 * is lost; set it afterwards.
	 */
	public void setCompleted( boolean bCompleted )
	{
		setErrorStatus( DatabaseErrorStatus.NOERROR );
		m_bCompleted = bCompleted;
	}

	public boolean isCompleted()
	{
		return m_bCompleted;
	}

	/**
	 * Synchronized so concurrent constructors never get the same id; ids run 0, 1, 2 and so on,
	 * and wrap to negative past Integer.MAX_VALUE.
	 */
	private static synchronized int getNextRequestId()
	{
		return m_nNextRequestId++;
	}

}
