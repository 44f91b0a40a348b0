/*
 * Asks for an SQL update command to run for a requester; the row count stays -1 until
 * setRowsUpdated stores the number of rows the command affected.
 */
package com.valtarex.lib.database;

public class DBaseRequestExecuteUpdate extends DBaseRequest
{
	String m_szSqlCommand;
	int    m_nRowsUpdated = -1;
	String m_szRequestorAddr;


	public DBaseRequestExecuteUpdate(String szRequestorAddr, String szSqlCommand)
	{
		super( DBASE_EXECUTE_UPDATE );

		m_szRequestorAddr = szRequestorAddr;
		m_szSqlCommand = szSqlCommand;
	}

	public String getSqlCommand()
	{
		return m_szSqlCommand;
	}

	/**
	 * Returns -1 if no count has been stored yet.
	 */
	public int getRowsUpdated()
	{
		return m_nRowsUpdated;
	}

	public void setRowsUpdated( int nRowsUpdated ) //TODO: make this private, so we don't tamper with it?
	{
		m_nRowsUpdated = nRowsUpdated;
	}

	public String getRequestorAddress()
	{
		return m_szRequestorAddr;
	}
}
