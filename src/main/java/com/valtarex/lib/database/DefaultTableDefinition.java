/*
 * Builds a table description column by column for code that creates or checks tables. Each
 * addColumn call appends the column's name, type and default at the same position in three
 * parallel lists, so index n refers to the same column in all of them. It can also mark one column
 * as the primary key and record the key clause to use for it. The comma-separated list of column
 * names is built lazily and cached until the next column is added.
 */
package com.valtarex.lib.database;

import java.util.List;
import java.util.Vector;

public class DefaultTableDefinition implements TableDefinition {
    protected String m_szTableName;
    protected List m_lColumnNameList;
    protected List m_lColumnTypeList;
    protected List m_lColumnDefaultValueList;
    /**
     * A value of -1 means no column is the primary key.
     */
    protected int m_nPrimaryKeyIndex = -1;
    /**
     * Text appended after the key column's type when the table is created.
     */
    protected String m_szPrimaryKeyString = "primary key";
    /**
     * Cache for getColumnsString; null means it must be rebuilt.
     */
    protected String m_szColumnsString;

    /**
     ** Constructor
     **/

    public DefaultTableDefinition(String szName) {
        m_szTableName = szName;
        m_lColumnNameList = new Vector();
        m_lColumnTypeList = new Vector();
        m_lColumnDefaultValueList = new Vector();
    }

    /**
     ** Return the table's name
     **/

    public String getTableName() {
        return m_szTableName;
    }

    /**
     ** Return the number of columns
     **/
    public int getColumnCount() {
        return m_lColumnNameList.size();
    }

    /**
     ** Return the column's name
     **/
    public String getColumnNameAt(int n) {
        return (String)m_lColumnNameList.get(n);
    }

    /**
     ** Return the column's type
     **/
    public String getColumnTypeAt(int n) {
        return (String)m_lColumnTypeList.get(n);
    }

    /**
     ** Return the column's default value
     **/
    public Object getColumnDefaultValueAt(int n) {
        return m_lColumnDefaultValueList.get(n);
    }

    /**
     ** Return the column's formatted default value
     **/
    public String getFormattedDefaultValueAt(int n) {
        // Numbers are returned as is, and anything else is quoted by SqlCmd.quote. For example,
        // Integer 5 gives 5, and the string it's gives 'it''s'. A null default throws
        // NullPointerException, so check getColumnDefaultValueAt first.
        Object obj = m_lColumnDefaultValueList.get(n);
        String sz = obj.toString();
        if (obj instanceof Number) {
            return sz;
        } else {
            return SqlCmd.quote(sz);
        }
    }

    /**
     ** Return the primary key column
     **/

    public int getPrimaryKeyColumn() {
        return m_nPrimaryKeyIndex;
    }

    /**
     ** Return the primary key string
     **/

    public String getPrimaryKeyString() {
        return m_szPrimaryKeyString;
    }

    /**
     ** Set the primary key string
     **/

    public void setPrimaryKeyString(String sz) {
        m_szPrimaryKeyString = sz;
    }

    /**
     ** Add column definition
     **/

    public void addColumn(String szName, String szType, Object objDefault) {
        addColumn(szName,szType,objDefault,false);
    }

    /**
     ** Add column definition
     **/

    public void addColumn(String szName, String szType, Object objDefault, boolean isPrimaryKey) {
        if (isPrimaryKey) {
            // The count before the add is the new column's position, so the first column marked as
            // key gets 0. If several columns are marked, the last one wins.
            m_nPrimaryKeyIndex = getColumnCount();
        }

        m_lColumnNameList.add(szName);
        m_lColumnTypeList.add(szType);
        m_lColumnDefaultValueList.add(objDefault);

        // The column list changed, so the cached name string is cleared and rebuilt on the next
        // request.
        m_szColumnsString = null;
    }

    /**
     ** Get list of columns in CSV format
     **/

    public String getColumnsString() {
        // For columns id and name this yields id,name. With no columns it yields an empty string.
        if ( m_szColumnsString == null ) {
            StringBuffer buff = new StringBuffer();
            int i;
            for ( i=0; i<getColumnCount(); i++ ) {
                if ( i != 0 ) {
                    buff.append(",");
                }
                buff.append(getColumnNameAt(i));
            }
            m_szColumnsString = buff.toString();
        }
        return m_szColumnsString;
    }
}
