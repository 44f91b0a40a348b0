/*
 * Carries results for an open query: setColumnInfo records column metadata and addRow appends each
 * row as a Vector of column values. A reader then walks the rows with nextRow and reads values by
 * 1-based column index or by label through getString, getInt and getInteger. Labels map to indexes
 * through the stored ColumnInfo list. The row cursor is shared state, so nextRow must be called
 * before the first read; the getters then read the row the cursor points at.
 */
package com.valtarex.lib.database;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Vector;

public class DBaseRequestQueryResults extends DBaseRequest
{
	int m_nQueryHandle = 0;
	int m_nMaxRows = 0;
	/**
	 * Counts rows already passed, so the current row is at index m_nCurrentRow - 1 and 0 means
	 * before the first row.
	 */
	int m_nCurrentRow = 0;
	/**
	 * Each element is one row's Vector, whose positions 0..n-1 hold columns 1..n.
	 */
	Vector m_vRowColumnData = new Vector();
	Vector m_vColumnInfo = new Vector();


	public DBaseRequestQueryResults( int nQueryHandle, int nMaxRows )
	{
		super( DBASE_GET_QUERY_RESULTS );

		m_nQueryHandle = nQueryHandle;
		m_nMaxRows = nMaxRows;

	}

	public int getQueryHandle()
	{
		return m_nQueryHandle;
	}

	public int getMaxRows()
	{
		return m_nMaxRows;
	}

	/**
	 * Appends one ColumnInfo per column, keeping the 1-based JDBC index. Calling it twice appends
	 * a second set. On SQLException the columns read so far stay and the status becomes SQL_ERROR.
	 */
	public void setColumnInfo( ResultSetMetaData metadata )
	{
		try
		{
			int nNumColumns = metadata.getColumnCount();

			for ( int nCol=1; nCol <= nNumColumns; nCol++ )
			{
				String szColumnLabel = metadata.getColumnLabel(nCol);
				String szColumnType = metadata.getColumnTypeName(nCol);
				int nColumnType = metadata.getColumnType(nCol);

				ColumnInfo ci = new ColumnInfo( nCol, nColumnType, szColumnType, szColumnLabel );
				m_vColumnInfo.add(ci);
			}
		}
		catch (SQLException ex)
		{
			Trace.logError( "DBase", "SQLException: "  + ex.getMessage() );
			setErrorStatus( DatabaseErrorStatus.SQL_ERROR );
		}
	}

	public void addRow( Vector vRowColumnData )
	{
		m_vRowColumnData.add( vRowColumnData );
	}

	public int getColumnCount()
	{
		return m_vColumnInfo.size();
	}

	public int getRowCount()
	{
		return m_vRowColumnData.size();
	}

	/**
	 * Linear search by index; an index with no entry is logged and throws.
	 */
	public String getColumnLabel( int nColumnIndex ) throws ExceptionRequestFailed
	{
		for( int n=0; n < m_vColumnInfo.size(); n++ )
		{
			ColumnInfo ci = (ColumnInfo)m_vColumnInfo.elementAt(n);

			if ( ci.getColumnIndex() == nColumnIndex )
				return ci.getColumnLabel();
		}

		{
			Trace.logError( "DBase", "Column was not found" );
			throw new ExceptionRequestFailed();
		}
	}


	/**
	 * Labels match case-insensitively, and with duplicate labels the first column found wins.
	 */
	public int getColumnIndex( String szColumnLabel ) throws ExceptionRequestFailed
	{
		for( int n=0; n < m_vColumnInfo.size(); n++ )
		{
			ColumnInfo ci = (ColumnInfo)m_vColumnInfo.elementAt(n);
			if (szColumnLabel.equalsIgnoreCase( ci.getColumnLabel() ) )
				return ci.getColumnIndex();
		}

		{
			Trace.logError( "DBase", "Column was not found" );
			throw new ExceptionRequestFailed();
		}
	}

	public String getColumnType( int nColumnIndex ) throws ExceptionRequestFailed
	{
		for( int n=0; n < m_vColumnInfo.size(); n++ )
		{
			ColumnInfo ci = (ColumnInfo)m_vColumnInfo.elementAt(n);

			if ( ci.getColumnIndex() == nColumnIndex )
				return ci.getColumnTypeName();
		}

		{
			Trace.logError( "DBase", "Column was not found" );
			throw new ExceptionRequestFailed();
		}
	}

	public String getColumnType( String szColumnLabel ) throws ExceptionRequestFailed
	{
		for( int n=0; n < m_vColumnInfo.size(); n++ )
		{
			ColumnInfo ci = (ColumnInfo)m_vColumnInfo.elementAt(n);
			if (szColumnLabel.equalsIgnoreCase( ci.getColumnLabel() ) )
				return ci.getColumnTypeName();
		}

		{
			Trace.logError( "DBase", "Column was not found" );
			throw new ExceptionRequestFailed();
		}
	}

	/**
	 * Moves the cursor forward and reports whether a row is now current. With 2 rows, the calls
	 * return true, true, then false, and the cursor stays at 2.
	 */
	public boolean nextRow()
	{
		if( m_vRowColumnData.size() == 0 )
			return false;

		if ( m_nCurrentRow >= m_vRowColumnData.size() )
			return false;

		m_nCurrentRow++;
		return true;
	}

	/**
	 * An SQL NULL throws here. A cursor or index out of range raises an unchecked index exception,
	 * not ExceptionRequestFailed.
	 */
	public String getString( int nColumnIndex ) throws ExceptionRequestFailed
	{
		Vector vRowColumnData = (Vector)m_vRowColumnData.elementAt( m_nCurrentRow - 1 );

		Object objData = vRowColumnData.elementAt( nColumnIndex - 1 );
		if (objData == null) {
			throw new ExceptionRequestFailed("Database column contains a NULL value.");
		}
		return objData.toString();
	}

	/**
	 * Returns szDefault for an SQL NULL. Any other failure, including a bad cursor or index, is
	 * logged and rethrown as ExceptionRequestFailed.
	 */
	public String getString( int nColumnIndex, String szDefault ) throws ExceptionRequestFailed
	{
		try {
			Vector vRowColumnData = (Vector)m_vRowColumnData.elementAt( m_nCurrentRow - 1 );
			Object objData = vRowColumnData.elementAt( nColumnIndex - 1 );
			
			if (objData == null) {
				return szDefault;
			} else {
				return objData.toString();
			}

		} catch (Exception ex) {
			Trace.logError( "DBase", ex.getMessage() );
			throw new ExceptionRequestFailed();
		}
	}

	public String getString( String szColumnLabel ) throws ExceptionRequestFailed
	{
		int nColumnIndex = getColumnIndex( szColumnLabel );
		return getString( nColumnIndex );
	}

	public String getString( String szColumnLabel, String szDefault ) throws ExceptionRequestFailed
	{
		int nColumnIndex = getColumnIndex( szColumnLabel );
		return getString( nColumnIndex, szDefault );
	}

	/**
	 * An SQL NULL comes back as 0, so 0 cannot be told apart from NULL; use getInteger to see the
	 * null.
	 */
	public int getInt( int nColumnIndex ) throws ExceptionRequestFailed
	{
		Integer nValue = getInteger( nColumnIndex );
		
		if (nValue == null)
		{
			return 0;
		}
		else
		{
			return nValue.intValue();
		}
	}

	public int getInt( String szColumnLabel ) throws ExceptionRequestFailed
	{
		int nColumnIndex = getColumnIndex(szColumnLabel);
		return getInt( nColumnIndex );
	}

	/**
	 * The stored value must be an Integer; any other type fails the cast and is wrapped in
	 * ExceptionRequestFailed.
	 */
	public Integer getInteger( int nColumnIndex ) throws ExceptionRequestFailed
	{
		try
		{
			Vector vRowColumnData = (Vector)m_vRowColumnData.elementAt(m_nCurrentRow - 1);
			Integer nValue = (Integer)vRowColumnData.elementAt(nColumnIndex - 1);
			return nValue;
		}
		catch (Exception ex)
		{
			Trace.logError("DBase", ex.getMessage(), ex);
			throw new ExceptionRequestFailed(ex);
		}
	}

	public Integer getInteger( String szColumnLabel ) throws ExceptionRequestFailed
	{
		int nColumnIndex = getColumnIndex( szColumnLabel );
		return getInteger( nColumnIndex );
	}

	/**
	 * Metadata for one column. The index is 1-based, as JDBC reports it and as the getters expect.
	 */
	class ColumnInfo
	{
		int m_nColumnIndex;
		int m_nColumnType;
		String m_szColumnTypeName;
		String m_szColumnLabel;

		ColumnInfo( int nColumnIndex, int nColumnType, String szColumnTypeName, String szColumnLabel )
		{
			m_nColumnIndex = nColumnIndex;
			m_nColumnType = nColumnType;
			m_szColumnTypeName = szColumnTypeName;
			m_szColumnLabel = szColumnLabel;
		}

		public int    getColumnIndex()  { return m_nColumnIndex;    }
		public String getColumnLabel()  { return m_szColumnLabel;   }
		public int    getColumnType()   { return m_nColumnType;     }
		public String getColumnTypeName() { return m_szColumnTypeName;}

	}

}
