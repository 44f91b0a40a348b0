package com.valtarex.lib.database;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.Statement;

public class DatabaseUtilities {
    /**
     ** Result of verifyTableDefinition.
     **/
    public static final int NO_ACTION = 0;
    public static final int TABLE_ADDED = 1;
    public static final int COLUMN_ADDED = 2;
    public static final int ERROR = 99;

    static String DBUTILITIES = "DBUtilities";
    /**
     * Verifies that the table definition is met in the database.  Creates the table if
     * necessary.
     *@param  c database connection to use
     *@param  td table definition describing table to verify
     *@return NO_ACTION, TABLE_ADDED, COLUMN_ADDED, ERROR
     **/

    public static int verifyTableDefinition(Connection c, TableDefinition td) throws ExceptionRequestFailed {
        try {
            //  assume no action
            int nActionTaken = NO_ACTION;

            //  get database meta data so we can examine what is there
            DatabaseMetaData dmd = c.getMetaData();

            //  check to see if the table exists
            ResultSet rs = dmd.getTables(null,"",td.getTableName(),null);
            if (!rs.next()) {
                //  create table
                Trace.logInfo(DBUTILITIES,"  Table (" + td.getTableName() + ") does not exists.");
                createTable(td,c);
                // A new table is built from the full definition, so the column checks are skipped.
                return TABLE_ADDED;
            }

            //  check each column definition against what is in the database.  Add
            //  columns when necessary.
            for (int n=0;n<td.getColumnCount();n++) {
                ResultSet rsColumn = dmd.getColumns(null,"",td.getTableName(),td.getColumnNameAt(n));
                if (!rsColumn.next()) {
                    //  create column
                    createColumn(td,n,c);
                    // Keeps looping, so several missing columns can be added in one call.
                    nActionTaken = COLUMN_ADDED;
                } else {
                    //  check to see that the type and formatting is the same

                    //  only examining the type name here.  In the future what is a good way to
                    //  determine the format for things such as lengths on strings and precision values?
                    //  we don't know how they are written and can't write pattern matches for them?
                    //  (ie. varchar will have any size between the ( and ) and decimal will have one or two
                    //  numbers separated by a comma.
                    String szExistingTypeName = rsColumn.getString(6);
                    if (!td.getColumnTypeAt(n).equalsIgnoreCase(szExistingTypeName)) {
                        //  flag error and get out

                        Trace.logInfo(DBUTILITIES," Type mismatch in column (" + td.getColumnNameAt(n) + ") - expected (" + td.getColumnTypeAt(n) + ") - found(" + szExistingTypeName + ").");
                        // Columns already added earlier in this loop stay in the table.
                        return ERROR;
                    }
                }
            }
            return nActionTaken;

        } catch (Exception e) {
            throw new ExceptionRequestFailed("Failed to verify table definition.",e);
        }
    }

    /**
     * Creates table
     **/
    public static void createTable(TableDefinition td, Connection c) throws ExceptionRequestFailed {
        try (Statement s = c.createStatement()) {
            String szTableName = td.getTableName();
            int nPrimaryKeyColumn = td.getPrimaryKeyColumn();
            // Example: id INTEGER as primary key and name VARCHAR(20) with default "x" build
            // "CREATE TABLE t( id INTEGER primary key ,name VARCHAR(20) DEFAULT 'x')".
            StringBuffer sb = new StringBuffer("CREATE TABLE ");
            sb.append(szTableName);
            sb.append("( ");

            for (int i=0;i<td.getColumnCount();i++) {
                String szName = td.getColumnNameAt(i);
                String szType = td.getColumnTypeAt(i);
                Object objDefault = td.getColumnDefaultValueAt(i);

                if (i != 0) {
                    sb.append(",");
                }
                sb.append(szName).append(" ").append(szType);

                // getPrimaryKeyColumn returns -1 when there is no key, which matches no index
                // here.
                if (nPrimaryKeyColumn == i) {
                    sb.append(" ").append(td.getPrimaryKeyString()).append(" ");
                }

                if (objDefault != null) {
                    sb.append(" DEFAULT ").append(td.getFormattedDefaultValueAt(i));
                }
            }
            sb.append(")");

            Trace.logInfo(DBUTILITIES,"  Creating table with: " + sb.toString());

            s.executeUpdate(sb.toString());

            Trace.logInfo(DBUTILITIES,"  Table creation done.");

        } catch (Exception e) {
            Trace.logError(DBUTILITIES,"Failed to create table.",e);
            throw new ExceptionRequestFailed("Failed to create table.",e);
        }
    }

    /**
     * Creates column
     **/
    public static void createColumn(TableDefinition td, int nColumnIndex, Connection c) throws Exception
    {
        StringBuffer sb = new StringBuffer("ALTER TABLE ");
        String szName = td.getColumnNameAt(nColumnIndex);
        String szType = td.getColumnTypeAt(nColumnIndex);
        Object objDefault = td.getColumnDefaultValueAt(nColumnIndex);

        sb.append(td.getTableName());
        sb.append(" ADD COLUMN ").append(szName).append(" ").append(szType);

        if (objDefault != null) {
            sb.append(" DEFAULT ").append(td.getFormattedDefaultValueAt(nColumnIndex));
        }
        Statement s = c.createStatement();

        Trace.logInfo(DBUTILITIES,"  Creating table with: " + sb.toString());

        s.executeUpdate(sb.toString());
        s.close();


        Trace.logInfo(DBUTILITIES,"  Table creation done.");

    }

    /**
     * Insert the records
     **/
    public static void insert(Connection c, String szTable, String[] szColumns, String[] szValues) throws ExceptionRequestFailed {
        try (Statement s = c.createStatement()) {
            StringBuffer sb = new StringBuffer("INSERT INTO ");
            sb.append(szTable).append("(");
            int i;
            for (i=0;i<szColumns.length;i++) {
                if (i != 0) {
                    sb.append(",");
                }
                sb.append(szColumns[i]);
            }
            sb.append(") VALUES (");
            for (i=0;i<szValues.length;i++) {
                if (i != 0) {
                    sb.append(",");
                }
                sb.append(szValues[i]);
            }
            sb.append(")");

            int nCount = s.executeUpdate(sb.toString());
            // An insert that affects no row counts as a failure.
            if ( nCount == 0 ) {
                throw new ExceptionRequestFailed("Failed perform database INSERT.");
            }
        } catch (ExceptionRequestFailed erf) {
            throw erf;
        } catch (Exception e) {
            throw new ExceptionRequestFailed("Failed perform database INSERT.",e);
        }
    }
}
