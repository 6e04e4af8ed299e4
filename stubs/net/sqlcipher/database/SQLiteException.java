/*
 * Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteException: the unchecked
 * error the stand-in SQLiteDatabase throws when the JDBC driver fails.
 */
package net.sqlcipher.database;

public class SQLiteException extends RuntimeException {

    public SQLiteException(Throwable cause) {
        super(cause);
    }
}
