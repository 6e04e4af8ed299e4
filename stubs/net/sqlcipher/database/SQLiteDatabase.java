/*
 * Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteDatabase (its native libraries
 * do not load on the JVM). The work goes to the SQLCipher-compatible JDBC driver
 * io.github.willena:sqlite-jdbc, so the file on disk is encrypted with the caller's password.
 */
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteQueryBuilder;

import org.sqlite.JDBC;
import org.sqlite.SQLiteJDBCLoader;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class SQLiteDatabase {

    public interface CursorFactory {
    }

    private final Connection mConnection;
    private boolean mTransactionSuccessful;

    SQLiteDatabase(String path, String password) {
        Properties config = new Properties();
        config.setProperty("cipher", "sqlcipher");
        config.setProperty("legacy", "3"); // the file format of SQLCipher 3, the app's (2017) version
        config.setProperty("key", password);
        try {
            mConnection = JDBC.createConnection(JDBC.PREFIX + path, config);
        } catch (SQLException e) {
            throw new SQLiteException(e);
        }
    }

    /**
     * Loads the driver's native SQLite library.
     */
    public static void loadLibs(Context context) {
        try {
            SQLiteJDBCLoader.initialize();
        } catch (Exception e) {
            throw new SQLiteException(e);
        }
    }

    public net.sqlcipher.Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                                      String groupBy, String having, String orderBy) {
        return rawQuery(SQLiteQueryBuilder.buildQueryString(false, table, columns, selection, groupBy, having,
                orderBy, null), selectionArgs);
    }

    /**
     * The whole result is read into memory, so the cursor stays readable after the statement ends.
     */
    public net.sqlcipher.Cursor rawQuery(String sql, String[] selectionArgs) {
        try (PreparedStatement statement = prepare(sql, selectionArgs)) {
            ResultSet rs = statement.executeQuery();
            String[] names = new String[rs.getMetaData().getColumnCount()];
            for (int i = 0; i < names.length; i++) {
                names[i] = rs.getMetaData().getColumnName(i + 1);
            }
            ResultCursor cursor = new ResultCursor(names);
            while (rs.next()) {
                Object[] row = new Object[names.length];
                for (int i = 0; i < names.length; i++) {
                    row[i] = rs.getObject(i + 1);
                }
                cursor.addRow(row);
            }
            return cursor;
        } catch (SQLException e) {
            throw new SQLiteException(e);
        }
    }

    /**
     * @return the new row id, or -1 when the row could not be inserted
     */
    public long insert(String table, String nullColumnHack, ContentValues values) {
        // nullColumnHack is ignored: empty values make an INSERT with no columns, a syntax error
        // that comes back as -1, where SQLCipher, like Android, inserts a row with NULL in the
        // named column.
        List<Object> args = new ArrayList<>();
        StringBuilder columns = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        for (String key : values.keySet()) {
            columns.append(args.isEmpty() ? "" : ",").append(key);
            marks.append(args.isEmpty() ? "?" : ",?");
            args.add(values.get(key));
        }
        try {
            execute("INSERT INTO " + table + "(" + columns + ") VALUES (" + marks + ")", args);
            net.sqlcipher.Cursor cursor = rawQuery("SELECT last_insert_rowid()", null);
            cursor.moveToFirst();
            long id = cursor.getLong(0);
            cursor.close();
            return id;
        } catch (SQLiteException e) {
            return -1;
        }
    }

    /**
     * Empty values leave nothing after SET, so SQLite rejects the statement and SQLiteException is
     * thrown; SQLCipher's update, like Android's, throws IllegalArgumentException instead.
     */
    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        List<Object> args = new ArrayList<>();
        StringBuilder set = new StringBuilder();
        for (String key : values.keySet()) {
            set.append(args.isEmpty() ? "" : ",").append(key).append("=?");
            args.add(values.get(key));
        }
        return execute("UPDATE " + table + " SET " + set + where(whereClause, whereArgs, args), args);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        List<Object> args = new ArrayList<>();
        return execute("DELETE FROM " + table + where(whereClause, whereArgs, args), args);
    }

    public void execSQL(String sql) {
        execute(sql, new ArrayList<>());
    }

    /**
     * Transactions do not nest here: a second begin clears the success mark, and the first
     * endTransaction commits or rolls back everything and restores autocommit; SQLCipher nests
     * them, committing only at the outermost end and only if every level was marked successful.
     */
    public void beginTransaction() {
        try {
            mConnection.setAutoCommit(false);
            mTransactionSuccessful = false;
        } catch (SQLException e) {
            throw new SQLiteException(e);
        }
    }

    public void setTransactionSuccessful() {
        mTransactionSuccessful = true;
    }

    public void endTransaction() {
        try {
            if (mTransactionSuccessful) {
                mConnection.commit();
            } else {
                mConnection.rollback();
            }
            mConnection.setAutoCommit(true);
        } catch (SQLException e) {
            throw new SQLiteException(e);
        }
    }

    public boolean isOpen() {
        try {
            return !mConnection.isClosed();
        } catch (SQLException e) {
            throw new SQLiteException(e);
        }
    }

    public void close() {
        try {
            mConnection.close();
        } catch (SQLException e) {
            throw new SQLiteException(e);
        }
    }

    private static String where(String whereClause, String[] whereArgs, List<Object> args) {
        if (whereArgs != null) {
            for (String arg : whereArgs) {
                args.add(arg);
            }
        }
        return whereClause == null || whereClause.isEmpty() ? "" : " WHERE " + whereClause;
    }

    private int execute(String sql, List<Object> args) {
        try (PreparedStatement statement = prepare(sql, args.toArray())) {
            return statement.executeUpdate();
        } catch (SQLException e) {
            throw new SQLiteException(e);
        }
    }

    private PreparedStatement prepare(String sql, Object[] args) throws SQLException {
        PreparedStatement statement = mConnection.prepareStatement(sql);
        for (int i = 0; args != null && i < args.length; i++) {
            statement.setObject(i + 1, args[i]);
        }
        return statement;
    }

    private static class ResultCursor extends MatrixCursor implements net.sqlcipher.Cursor {
        ResultCursor(String[] columnNames) {
            super(columnNames);
        }
    }
}
