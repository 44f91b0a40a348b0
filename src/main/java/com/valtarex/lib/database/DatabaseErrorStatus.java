package com.valtarex.lib.database;

/**
 * Status codes for database requests. A new request starts at TIMEOUT until it is completed.
 */
public class DatabaseErrorStatus {

    public static final int NOERROR = 0;            //No Error
    public static final int INVALID_QUERY_HANDLE = 1;// invalid query handle
    public static final int SQL_ERROR = 2;           //SQL Error
    public static final int TIMEOUT = 3;             //Request Timeout
    public static final int INTERRUPTED = 4;             //Request Interrupted
    public static final int SERVICE_NOT_STARTED = 5;             //DBase Service not started
}
