package com.valtarex.lib.database;

public class SqlCmd {

    /**
     ** Formats a string so that it can be placed inside single quotes within an SQL command.
     **/

    public static String quote(String szString) {
        StringBuffer sb = new StringBuffer();
        sb.append('\'');
        if (szString.indexOf('\'') == -1) {
            sb.append(szString);
        } else {
            int n = 0;
            for (;n<szString.length();n++) {
                if (szString.charAt(n) == '\'') {
                    sb.append("''");
                } else {
                    sb.append(szString.charAt(n));
                }
            }
        }
        sb.append('\'');

        return sb.toString();
    }
}
