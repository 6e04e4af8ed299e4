/*
 * Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteOpenHelper: opens the
 * encrypted database file under the app's database directory with the given password, and
 * creates or upgrades it by its user_version.
 */
package net.sqlcipher.database;

import android.content.Context;

import java.io.File;

public abstract class SQLiteOpenHelper {

    private final Context mContext;
    private final String mName;
    private final int mVersion;

    public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        mContext = context;
        mName = name;
        mVersion = version;
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    public synchronized SQLiteDatabase getWritableDatabase(String password) {
        File file = mContext.getDatabasePath(mName);
        file.getParentFile().mkdirs();
        // Opens a new connection on every call, where SQLCipher's helper returns its kept database
        // again while it stays open.
        SQLiteDatabase db = new SQLiteDatabase(file.getPath(), password);
        net.sqlcipher.Cursor cursor = db.rawQuery("PRAGMA user_version", null);
        cursor.moveToFirst();
        int version = cursor.getInt(0);
        cursor.close();
        if (version != mVersion) {
            db.beginTransaction();
            try {
                if (version == 0) {
                    onCreate(db);
                } else {
                    onUpgrade(db, version, mVersion);
                }
                db.execSQL("PRAGMA user_version = " + mVersion);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
        return db;
    }
}
