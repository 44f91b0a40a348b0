/*
 * Bundles one open query's SQL text, JDBC Statement and ResultSet with the integer handle chosen
 * by its creator and the requester's address string. It only stores what the constructor receives
 * and hands it back through getters; it never runs or closes anything itself.
 */
package com.valtarex.lib.database;

import java.sql.ResultSet;
import java.sql.Statement;

class DBaseActiveQuery
{
	String                      m_szSqlQuery;
	Statement                   m_st;
	ResultSet                   m_rec = null;
	int                         m_nQueryHandle = 0;
	String                      m_szRequestorAddr;


	public DBaseActiveQuery(int nQueryHandle, String szSqlQuery, Statement st, ResultSet rec, String szAddr )
	{
		m_szSqlQuery = szSqlQuery;
		m_st = st;
		m_rec = rec;
		m_nQueryHandle = nQueryHandle;
		m_szRequestorAddr = szAddr;

	}

	public int getQueryHandle()
	{
		return m_nQueryHandle;
	}

	public String getRequestorAddress()
	{
		return m_szRequestorAddr;
	}

	public String getQueryString()
	{
		return m_szSqlQuery;
	}

	public ResultSet getResultSet()
	{
		return m_rec;
	}
	public Statement getStatement()
	{
		return m_st;
	}

}
