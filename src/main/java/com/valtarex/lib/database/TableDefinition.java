/*
 * Describes a table's columns, key and defaults by zero-based position. createTable compares
 * getPrimaryKeyColumn with each position to place the key clause.
 */
package com.valtarex.lib.database;

public interface TableDefinition {

    public String getTableName();
    public int getColumnCount();
    public String getColumnNameAt(int nColumnIndex);
    public String getColumnTypeAt(int nColumnIndex);
    public Object getColumnDefaultValueAt(int nColumnIndex);
    public String getFormattedDefaultValueAt(int nColumnIndex);
    public int getPrimaryKeyColumn();
    public String getPrimaryKeyString();
    public String getColumnsString();

}
