/*
 * Asks for a query to run for a requester; the handle stays -1 until setQueryHandle stores the one
 * assigned to the new open query.
 */
package com.valtarex.lib.database;

public class DBaseRequestExecuteQuery extends DBaseRequest
{
	String m_szQuery;
	int m_nQueryHandle = -1;
	String m_szRequestorAddr;


	public DBaseRequestExecuteQuery(String szRequestorAddr, String szQuery)
	{
		super(DBASE_EXECUTE_QUERY);

		m_szRequestorAddr = szRequestorAddr;
		m_szQuery = szQuery;

	}

	public String getQuery()
	{
		return m_szQuery;
	}

	public int getQueryHandle()
	{
		return m_nQueryHandle;
	}

	/**
	 * Until this is called, getQueryHandle returns -1.
	 */
	public void setQueryHandle( int nQueryHandle ) //TODO: make this private, so we don't tamper with it?
	{
		m_nQueryHandle = nQueryHandle;
	}

	public String getRequestorAddress()
		{
			return m_szRequestorAddr;
		}
}
