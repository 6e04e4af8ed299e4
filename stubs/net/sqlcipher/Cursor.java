/*
 * Stand-in for SQLCipher for Android's net.sqlcipher.Cursor (its native libraries do not load on
 * the JVM): the cursor type the stand-in SQLiteDatabase returns.
 */
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
