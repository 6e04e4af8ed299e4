/*
 * Maps model classes to SQLite tables in an unencrypted database. Each class gets one table named
 * by its simple class name, with one column per declared field plus an autoincrement _id key.
 * Writes turn a bean into ContentValues by serializing it to a string map with fastjson and
 * keeping only the keys that match the table's columns. Reads rebuild beans by calling a setter
 * for each field with the value from the cursor. When a read finds a field that has no column,
 * select renames the table, recreates it from the class, copies the shared columns back and
 * restarts the read. Every public data operation opens the shared db handle through dbOpen and
 * closes it with dbClose, and the data methods are synchronized, so nested calls reuse the same
 * handle.
 */
package jp.co.quarorex.sppmbizapps.bizchat.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import jp.co.quarorex.sppmbizapps.bizchat.model.common.CommentInfo;
import jp.co.quarorex.sppmbizapps.bizchat.model.common.FileInfo;
import jp.co.quarorex.sppmbizapps.bizchat.model.common.StampInfo;
import jp.co.quarorex.sppmbizapps.bizchat.model.common.TalkInfo;
import jp.co.quarorex.sppmbizapps.bizchat.model.common.UserInfo;

/**
 * 非暗号化インスタンス
 *
 */
public class DateBaseHelperUnencrypted extends SQLiteOpenHelper implements DateBaseHelper {
    // DB名
    private static final String DATABASE_NAME = "bizchat_unencrypted";
    // DBバージョン
    private static final int DB_VERSION = 3;
    /**
     * Shared handle that each public operation sets from dbOpen, so buildValues, called in the
     * middle of an operation, gets the same open database back rather than a second one.
     */
    private SQLiteDatabase db;
    /**
     * Shared cursor slot: select, buildValues and isTableExists keep their cursor here, and
     * dbClose also closes whatever is left in it.
     */
    private Cursor cursor = null;

    //テーブルクラスのみ追記すること
    private Class[] dbTableClassList = {
            TalkInfo.class,
            UserInfo.class,
            CommentInfo.class,
            StampInfo.class,
    };


    /**
     * Nothing is opened yet; the database file is created or upgraded on the first
     * getWritableDatabase call made through dbOpen.
     */
    public DateBaseHelperUnencrypted(Context context) {
        super(context, DATABASE_NAME, null, DB_VERSION);
    }

    /**
     * Runs when the database file is new and creates a table and an index for each class in
     * dbTableClassList.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        createAllTable(db);
    }

    /**
     * A higher DB_VERSION only reruns the IF NOT EXISTS statements. It adds tables for newly
     * listed classes but leaves the columns of existing tables as they are; column changes are
     * picked up later by the rebuild in select.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        createAllTable(db);

    }

    private void createAllTable(SQLiteDatabase db) {

        // Each class yields one table named by its simple name and one index named after that
        // table with an _index suffix.
        for (Class clazz : dbTableClassList) {
            String infoTableCreateSql = createTableSQL(clazz, null);
            db.execSQL(infoTableCreateSql);
            String infoIndexCreateSql = createIndexSQL(clazz, null);
            db.execSQL(infoIndexCreateSql);
        }
    }

    @Override
    public synchronized int clearData(Class clazz) {
        LogUtils.i("DB_CallMethod","clearData");
        // A null whereClause removes every row of the class's table.
        db = dbOpen();
        int count = db.delete(clazz.getSimpleName(), null, null);
        dbClose(db);
        return count;
    }

    @Override
    public synchronized long insert(Class clazz, Object object) {
        LogUtils.i("DB_CallMethod","insert");
        db = dbOpen();
        // Row ID of the new row, or -1 if SQLite rejected it.
        long id = db.insert(clazz.getSimpleName(), null, buildValues(object, db));
        dbClose(db);
        return id;
    }

    @Override
    public synchronized List<Long> insert(Class clazz, List list) {
        LogUtils.i("DB_CallMethod","insert_list");
        List<Long> ids = new ArrayList<Long>();
        db = dbOpen();
        // The whole list goes in one transaction, so its rows are committed together. The returned
        // IDs follow the list order, with -1 for any rejected row.
        db.beginTransaction();
        for (int i = 0; i < list.size(); i++) {
            ids.add(db.insert(clazz.getSimpleName(), null, buildValues(list.get(i), db)));
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        dbClose(db);
        return ids;
    }

    @Override
    public synchronized <T> List<T> select(Class<T> clazz, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {

        LogUtils.i("DB_CallMethod","select");
        db = dbOpen();

        List<T> list = new ArrayList<T>();

        // The query arguments pass straight through to SQLiteDatabase.query, and null columns
        // selects every column.
        cursor = db.query(clazz.getSimpleName(), columns, selection, selectionArgs, groupBy, having, orderBy);

        // Only the fields for the requested columns are filled into each bean.
        Field[] fields = Utils.selectedFields(clazz, columns);
        while (cursor.moveToNext()) {
            try {
                // buildBean throws IllegalArgumentException as soon as a selected field has no
                // column in the cursor, which signals that the table is older than the class.
                T object = (T) buildBean(cursor, clazz, fields);
                list.add(object);
            } catch (IllegalArgumentException e) {
                // テーブル定義がクラスと一致しない場合、テーブルを作り直して既存データを移行する
                String[] columnNames = cursor.getColumnNames();

                // sb collects the old table's columns that the class still has, comma-separated
                // (e.g. "_id,id,name"). The same list serves as both the target and the source
                // column list of the copy.
                StringBuffer sb = new StringBuffer();

                for (String column : columnNames) {
                    // A column of a field the class no longer declares is not copied: the rebuilt
                    // table has no such column, and the copy would fail.
                    boolean declared = "_id".equals(column);
                    for (Field field : clazz.getDeclaredFields()) declared |= field.getName().equals(column);
                    if (!declared) continue;
                    if (!sb.toString().equals("")) {
                        sb.append(",");
                    }
                    sb.append(column);
                }
                String sTableName = clazz.getSimpleName();
                // The old data moves aside as <Table>_old so the class's current schema can be
                // created under the original name.
                db.execSQL("ALTER TABLE " + sTableName + " RENAME TO " + sTableName + "_old;");
                String infoTableCreateSql = createTableSQL(clazz, null);

                db.execSQL(infoTableCreateSql);

                String infoIndexCreateSql = createIndexSQL(clazz, null);

                db.execSQL(infoIndexCreateSql);

                try {
                    // Copies the shared columns, keeping their _id values. If the copy throws, the
                    // error is only logged and the old table is still dropped below.
                    db.execSQL("INSERT INTO " + sTableName + "(" + sb + ") SELECT " + sb + " FROM " + sTableName + "_old;");
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                db.execSQL("drop table " + sTableName + "_old;");
                cursor.close();

                // The read starts over on the rebuilt table: the position is reset to before the
                // first row and beans from the old cursor are discarded, so the loop refills the
                // list from row one.
                cursor = db.query(clazz.getSimpleName(), columns, selection, selectionArgs, groupBy, having, orderBy);
                cursor.moveToPosition(-1);
                list.clear();
            }
        }
        cursor.close();
        cursor = null;

        dbClose(db);
        return list;
    }

    @Override
    public synchronized <T> List<T> selectAll(Class<T> clazz) {
        LogUtils.i("DB_CallMethod","selectAll");
        // All nulls mean every column and every row, with no ORDER BY.
        return select(clazz, null, null, null, null, null, null);
    }

    @Override
    public synchronized <T> T selectOne(Class<T> clazz, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {

        LogUtils.i("DB_CallMethod","selectOne");
        List<T> list = select(clazz, columns, selection, selectionArgs, groupBy, having, orderBy);
        // First row of the select, or null when nothing matched.
        if (list != null && list.size() > 0) return list.get(0);
        return null;
    }

    @Override
    public synchronized List<CommentInfo> selectCommentListByTalkId(String talkId) throws IllegalArgumentException {
        LogUtils.i("DB_CallMethod","selectCommentListByTalkId");
        // Comments of one talk, oldest first by comment_ts.
        return select(CommentInfo.class, null, "talk_id=?",
                new String[]{talkId}, null, null, "comment_ts ASC");
    }

    @Override
    public synchronized CommentInfo selectLatestCommentInfoByTalkId(String talkId) throws IllegalArgumentException {
        LogUtils.i("DB_CallMethod","selectCommentListByTalkId");
        // The LIMIT rides in the orderBy argument, which query appends after ORDER BY, so only the
        // newest comment of the talk is read.
        List<CommentInfo> list = select(CommentInfo.class, null, "talk_id=?",
                new String[]{talkId}, null, null, "comment_ts DESC LIMIT 1");
        if (list != null && list.size() > 0) return list.get(0);
        return null;
    }

    @Override
    public synchronized <T> T selectById(Class<T> clazz, String id) {
        LogUtils.i("DB_CallMethod","selectById");
        // Matches the class's own id column, not the autoincrement _id key; updateBy_Id is the
        // method that works on _id.
        List<T> list = select(clazz, null, "id=?", new String[]{id}, null, null, null);
        return list.size() > 0 ? list.get(0) : null;
    }

    @Override
    public synchronized int update(Class clazz, Object object, String whereClause, String[] whereArgs) {
        LogUtils.i("DB_CallMethod","update");
        db = dbOpen();
        // Every bean property with a matching column is written, so the row takes the bean's full
        // state, not only the changed fields.
        int count = db.update(clazz.getSimpleName(), buildValues(object, db), whereClause, whereArgs);

        dbClose(db);
        return count;
    }

    @Override
    public synchronized int updateById(Class clazz, Object object, String id) {
        LogUtils.i("DB_CallMethod","updateById");
        return update(clazz, object, "id=?", new String[]{id});
    }

    @Override
    public synchronized int updateBy_Id(Class clazz, Object object, String id) {
        LogUtils.i("DB_CallMethod","updateBy_Id");
        // Targets rows by the autoincrement _id key, passed as text.
        return update(clazz, object, "_id=?", new String[]{id});
    }

    @Override
    public synchronized int delete(Class clazz, String whereClause, String[] whereArgs) {
        LogUtils.i("DB_CallMethod","delete");
        db = dbOpen();
        int count = db.delete(clazz.getSimpleName(), whereClause, whereArgs);
        dbClose(db);
        return count;
    }

    @Override
    public synchronized void updateReadTsPlusOne( String whereColumn ) {
        LogUtils.i("DB_CallMethod","updateReadTsPlusOne");
        db = dbOpen();
        // whereColumn is a complete SQL condition appended without bound arguments; e.g.
        // "talk_id='t1'" increments read_count on every comment of that talk.
        db.execSQL("UPDATE CommentInfo SET read_count=read_count + 1 WHERE " + whereColumn);
        dbClose(db);

	}

    private synchronized SQLiteDatabase dbOpen() {
        // Reuses the shared handle while it is open. Otherwise it returns the helper's writable
        // database, which first runs onCreate or onUpgrade if they are needed.
        if (db == null || !db.isOpen()) {
            return getWritableDatabase();
        }
        return db;
    }

    /**
     * Closes the handle after each operation, along with any cursor left in the shared field.
     * SQLite errors while closing are only logged.
     */
    private synchronized void dbClose(SQLiteDatabase db) {
        try {
            if (db != null) {
                if (db.isOpen()) {
                    db.close();
                }
            }
            if (null != cursor && !cursor.isClosed()) {
                cursor.close();
                cursor = null;
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    /**
     * ObjectBeanクラスからテーブル作成SQLを生成
     *
     * @param objectBeanClass ObjectBeanクラス
     * @param tableName テーブル名（nullの場合はクラス名）
     */
    private synchronized String createTableSQL(Class<?> objectBeanClass, String tableName) {
        // Example: a class Foo with String id, int count and boolean read gives CREATE TABLE IF
        // NOT EXISTS Foo(_id INTEGER PRIMARY KEY AUTOINCREMENT,id TEXT,count INTEGER,read
        // NUMERIC).
        String tName = tableName;
        if (tableName == null) {
            tName = objectBeanClass.getSimpleName();
        }
        Field[] fields = objectBeanClass.getDeclaredFields();
        String sql = "CREATE TABLE IF NOT EXISTS " + tName + "(";
        sql += "_id INTEGER PRIMARY KEY AUTOINCREMENT";
        for (Field field : fields) {
            // A field named _id is skipped because the key column is already declared, and names
            // starting with $ are not turned into columns.
            if ("_id".equals(field.getName()) || field.getName().startsWith("$")) {
                continue;
            }
            // Only String and int get their own type; every other type, including boolean, List
            // and FileInfo, gets NUMERIC.
            Class type = field.getType();
            if (String.class == type) {
                sql += "," + field.getName() + " TEXT";
            } else if (int.class == field.getType()) {
                sql += "," + field.getName() + " INTEGER";
            } else {
                sql += "," + field.getName() + " NUMERIC";
            }
        }
        sql += ")";
        return sql;
    }

    private synchronized String createIndexSQL(Class<?> objectBeanClass, String tableName) {
        String tName = tableName;
        if (tableName == null) {
            tName = objectBeanClass.getSimpleName();
        }
        Field[] fields = objectBeanClass.getDeclaredFields();
        // One composite index, e.g. Foo_index ON Foo(_id,id,count,read), covering the key and the
        // field columns in declaration order.
        String sql = "CREATE INDEX IF NOT EXISTS " + tName + "_index ON " + tName + "(";
        sql += "_id";
        for (Field field : fields) {
            if ("_id".equals(field.getName()) || field.getName().startsWith("$")) {
                continue;
            }
            sql += "," + field.getName();

        }
        sql += ")";
        return sql;
    }

    private synchronized boolean isTableExists(String tableName, SQLiteDatabase db) {
        // Counts sqlite_master entries of type table with the given name; the finally block closes
        // the cursor even on the early false return.
        cursor = db.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type = ? AND name = ?",
                new String[]{"table", tableName});
        try {
            if (!cursor.moveToFirst()) {
                return false;
            }
            int count = cursor.getInt(0);
            return count > 0;
        } finally {
            cursor.close();
            cursor = null;
        }
    }

    private synchronized ContentValues buildValues(Object objectBean, SQLiteDatabase db) {
        SQLiteDatabase database = dbOpen();
        // The round trip through Map<String,String> turns each property value into text before it
        // is put into ContentValues.
        String text = JSON.toJSONString(objectBean);
        Map<String, String> map = JSON.parseObject(text, new TypeReference<Map<String, String>>() {
        });
        Object[] keys = map.keySet().toArray();
        // A one-row query is enough to learn the table's column names, and it works on an empty
        // table too, since the names come from the shape of the result.
        cursor = database.rawQuery("SELECT * FROM " + objectBean.getClass().getSimpleName() + " LIMIT 1", null);
        List<String> colNames = Arrays.asList(cursor.getColumnNames());
        // Keys without a matching column are dropped, so the insert or update names only existing
        // columns.
        for (Object key : keys) {
            if (!colNames.contains(key)) {
                map.remove(key);
            }
        }
        // ContentValues has no public constructor that takes a Map, so each entry is put in turn.
        ContentValues values = new ContentValues();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            values.put(entry.getKey(), entry.getValue());
        }
        cursor.close();
        cursor = null;
        return values;
    }

    private synchronized Object buildBean(Cursor cursor, Class<?> objectBeanClass, Field[] fields) throws IllegalArgumentException {
        Object bean = null;
        try {
            // Needs an accessible no-argument constructor. If instantiation fails, the error is
            // logged and bean stays null.
            bean = objectBeanClass.newInstance();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        for (Field field : fields) {
            String name = field.getName();
            // The setter name is "set" plus the field name with its first letter upper-cased, e.g.
            // talk_id gives setTalk_id. A field without such a setter for its exact type is
            // skipped silently.
            String setterName = "set" + name.substring(0, 1).toUpperCase() + name.substring(1);
            try {
                Method method = objectBeanClass.getMethod(setterName, field.getType());
                Object value = null;
                int columnIndex = cursor.getColumnIndex(name);
                // A missing column aborts the whole bean; select catches this and rebuilds the
                // table.
                if (columnIndex < 0) {
                    throw new IllegalArgumentException();
                }

                if (field.getType() == String.class) {
                    value = cursor.getString(columnIndex);
                    // NULL text columns come back as an empty string, never null.
                    if (value == null) {
                        value = "";
                    }
                } else if (field.getType() == int.class) {
                    value = cursor.getInt(columnIndex);
                } else if (field.getType() == boolean.class) {
                    // Written as the text "true" through the string map; read as a number too.
                    value = cursor.getInt(columnIndex) > 0 || "true".equals(cursor.getString(columnIndex));
                } else if (field.getType() == List.class) {
                    Type listType = new TypeToken<List<String>>() {
                    }.getType();
                    Gson gson = new Gson();
                    // List fields are parsed from the column text as a JSON array of strings and
                    // FileInfo fields as a JSON object. Types matched by no branch reach the
                    // setter as null.
                    value = gson.fromJson(cursor.getString(columnIndex), listType);
                } else if (field.getType() == FileInfo.class) {
                    Gson gson = new Gson();
                    value = gson.fromJson(cursor.getString(columnIndex), FileInfo.class);
                }

                method.invoke(bean, value);
            } catch (NoSuchMethodException e) {
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return bean;
    }
}
