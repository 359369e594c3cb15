package com.dravodex.gynoid.db;

/**
 * Helpers for building SQL statements.
 */
public class DBUtil {
    /**
     * Returns n comma-separated placeholders, e.g. 3 gives "?,?,?", for an IN list.
     */
    public static String placeHolderString(int n) {
        StringBuilder sb = new StringBuilder(n * 2);
        for (int i = 0; i < n; i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append("?");
        }
        return sb.toString();
    }
}
