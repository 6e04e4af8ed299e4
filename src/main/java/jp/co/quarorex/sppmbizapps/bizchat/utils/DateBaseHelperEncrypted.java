/*
 * Maps the model classes TalkInfo, UserInfo, CommentInfo and StampInfo onto tables of a
 * SQLCipher-encrypted SQLite database. Each class gets one table named by its simple class name,
 * with one column per declared field. Table and index SQL is built by reflection when the database
 * is created or upgraded. Writes turn a bean into ContentValues through a JSON round trip, and
 * reads build beans back through their setters. Each CRUD method opens the database through
 * dbOpen, which reuses the db field while it is open, and closes it through dbClose. When a read
 * finds a column the class expects missing, the table is rebuilt from the class and its old rows
 * are copied over.
 */
package jp.co.quarorex.sppmbizapps.bizchat.utils;

import android.content.ContentValues;
import android.content.Context;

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

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * SQlite操作処理
 * 　インスタンス生成
 * 　データベース生成
 * 　CRUD操作
 */
public class DateBaseHelperEncrypted extends SQLiteOpenHelper implements DateBaseHelper {

    /** データベース名 */
    private static final String DATABASE_NAME = "bizchat_encrypted";

    /** 版本 */
    private static final int DB_VERSION = 3;

    /**
     * Shared handle set by each CRUD method from dbOpen. Nested calls such as buildValues reuse it
     * while it is still open, and dbClose closes it at the end of the outer call.
     */
    private SQLiteDatabase db;
    /**
     * Shared by select, buildValues and isTableExists, which each close it and set it to null.
     * dbClose also closes one left open; the methods are synchronized on this helper, so two
     * callers do not use it at once.
     */
    private Cursor cursor = null;

    /** テーブルリスト */
    private Class[] dbTableClassList = new Class[]{
            TalkInfo.class, UserInfo.class, CommentInfo.class, StampInfo.class
    };

    public DateBaseHelperEncrypted(Context context) {
        // Raising DB_VERSION makes the first open after an update run onUpgrade instead of
        // onCreate.
        super(context, DATABASE_NAME, null, DB_VERSION);
    }

    /**
     * データベース生成処理
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // Runs inside the first getWritableDatabase call made from dbOpen, when no database file
        // exists yet.
        createAllTable(sqLiteDatabase);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // The generated statements use IF NOT EXISTS, so this only adds tables for classes that
        // have none. Existing tables keep their old columns, and a column mismatch is repaired
        // later when select reads the table.
        createAllTable(sqLiteDatabase);
    }

    private void createAllTable(SQLiteDatabase sqLiteDatabase) {
        for (Class tableClass : dbTableClassList) {
            String infoTableCreateSql = this.createTableSQL(tableClass, null);
            // The table is created before its index, because the index statement names the table's
            // columns.
            sqLiteDatabase.execSQL(infoTableCreateSql);
            String infoIndexCreateSql = this.createIndexSQL(tableClass, null);
            sqLiteDatabase.execSQL(infoIndexCreateSql);
        }
    }


    /**
     * テーブルのデータを削除
     *
     * @param clazz テーブル名
     */
    @Override
    public synchronized int clearData(Class clazz) {
        LogUtils.i("DB_CallMethod", "clearData");
        db = this.dbOpen();
        // A null where clause deletes every row; the number of deleted rows is returned.
        int count = db.delete(clazz.getSimpleName(), null, null);
        this.dbClose(db);
        return count;
    }

    /**
     * 追加
     *
     * @param clazz テーブル名
     */
    @Override
    public synchronized long insert(Class clazz, Object object) {
        LogUtils.i("DB_CallMethod", "insert");
        db = this.dbOpen();
        // buildValues reads the table's column names, so the table must already exist. The
        // returned value is the new row id.
        long id = db.insert(clazz.getSimpleName(), null, buildValues(object, db));
        this.dbClose(db);
        return id;
    }

    /**
     * 追加
     *
     * @param clazz テーブル名
     */
    @Override
    public synchronized List<Long> insert(Class clazz, List list) {
        LogUtils.i("DB_CallMethod", "insert_list");
        List<Long> ids = new ArrayList<>();
        db = this.dbOpen();
        // All rows are inserted in one transaction. The ids come back in list order, one per
        // element.
        db.beginTransaction();
        for (int i = 0; i < list.size(); i++) {
            ids.add(db.insert(clazz.getSimpleName(), null, buildValues(list.get(i), db)));
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        this.dbClose(db);
        return ids;
    }

    /**
     * 検索
     *
     * @param clazz     テーブル名
     * @param columns   取得カラム名
     * @param selection 絞込み条件
     * @param orderBy   ソート条件
     */
    @Override
    public synchronized <T> List<T> select(Class<T> clazz, String[] columns, String selection, String[] selectionArgs,
                                           String groupBy, String having, String orderBy) {
        LogUtils.i("DB_CallMethod", "select");
        db = this.dbOpen();
        final List<T> list = new ArrayList<>();
        cursor = db.query(clazz.getSimpleName(),
                columns, selection, selectionArgs, groupBy, having, orderBy);
        // Each field returned here is filled from the cursor by buildBean, which looks up the
        // column named like the field.
        final Field[] fields = Utils.selectedFields(clazz, columns);
        while (cursor.moveToNext()) {
            try {
                // buildBean throws IllegalArgumentException when a field has no column in the
                // result, meaning the table no longer matches the class.
                final T object = (T) buildBean(cursor, clazz, fields);
                list.add(object);
            } catch (IllegalArgumentException e) {
                // テーブル構成がクラスと一致しないため、テーブルを作り直してデータを移行する
                String[] allColumn = cursor.getColumnNames();
                // Builds a comma list of old columns to copy. For example, old columns
                // _id,id,name,gone with a class declaring id and name give "_id,id,name".
                String columnString = "";
                for (String thisColumn : allColumn) {
                    // A column of a field the class no longer declares is not copied: the rebuilt
                    // table has no such column, and the copy would fail.
                    boolean declared = "_id".equals(thisColumn);
                    for (Field field : clazz.getDeclaredFields()) declared |= field.getName().equals(thisColumn);
                    if (!declared) continue;
                    if (!columnString.equals("")) {
                        columnString += ",";
                    }
                    columnString += thisColumn;
                }

                // The old table is renamed first, so the class's table name is free for the CREATE
                // that follows.
                db.execSQL("ALTER TABLE " + clazz.getSimpleName() + " RENAME TO " + clazz.getSimpleName() + "_old;");
                String sql = this.createTableSQL(clazz, null);
                db.execSQL(sql);
                String indexSql = this.createIndexSQL(clazz, null);
                db.execSQL(indexSql);
                try {
                    // The copy names only the old columns the class still declares, so columns
                    // added to the class take their SQL defaults. If the copy fails, the exception
                    // is printed and the old table is still dropped.
                    db.execSQL("INSERT INTO " + clazz.getSimpleName() + "(" +
                            columnString + ") SELECT " + columnString + " FROM " + clazz.getSimpleName() + "_old;");
                } catch (Exception sqlException) {
                    sqlException.printStackTrace();
                }
                db.execSQL("drop table " + clazz.getSimpleName() + "_old;");
                cursor.close();
                cursor = null;
                // The query is run again on the rebuilt table, and the loop reads it from the
                // start.
                cursor = db.query(clazz.getSimpleName(),
                        columns, selection, selectionArgs, groupBy, having, orderBy);
                // Moves before the first row, so the next moveToNext reads row 0.
                cursor.moveToPosition(-1);
                // Beans built from the old cursor before the mismatch are dropped, so no row is
                // returned twice.
                list.clear();
            }
        }
        cursor.close();
        cursor = null;
        this.dbClose(db);
        return list;
    }

    /**
     * 検索
     *
     * @param clazz テーブル名
     */
    @Override
    public synchronized <T> List<T> selectAll(Class<T> clazz) {
        LogUtils.i("DB_CallMethod", "selectAll");
        // Passing all nulls reads every column of every row, in no set order.
        return select(clazz, null, null, null, null, null, null);
    }

    /**
     * 一件取出す
     *
     * @param clazz     テーブル名
     * @param columns   取得カラム名
     * @param selection 絞込み条件
     * @param orderBy   ソート条件
     */
    @Override
    public synchronized <T> T selectOne(Class<T> clazz, String[] columns, String selection, String[] selectionArgs,
                                        String groupBy, String having, String orderBy) {
        LogUtils.i("DB_CallMethod", "selectOne");
        List<T> list = select(clazz, columns, selection, selectionArgs, groupBy, having, orderBy);
        // Returns the first row of the result, or null when nothing matches.
        return list.size() > 0 ? list.get(0) : null;
    }

    /**
     * 对应发言id的评论取出
     *
     * @param id 发言id
     */
    @Override
    public synchronized List<CommentInfo> selectCommentListByTalkId(String id) throws IllegalArgumentException {
        LogUtils.i("DB_CallMethod", "selectCommentListByTalkId");
        // Comments come back oldest first by comment_ts.
        return select(CommentInfo.class, null, "talk_id=?", new String[]{id}, null, null, "comment_ts ASC");
    }

    /**
     * 取出对应发言id的最新的一条评论信息
     *
     * @param id 发言id
     */
    @Override
    public synchronized CommentInfo selectLatestCommentInfoByTalkId(String id) throws IllegalArgumentException {
        LogUtils.i("DB_CallMethod", "selectCommentListByTalkId");
        // The LIMIT rides on the orderBy text, so the query ends "ORDER BY comment_ts DESC LIMIT
        // 1" and reads at most the newest comment.
        List<CommentInfo> list = select(CommentInfo.class, null, "talk_id=?", new String[]{id}, null, null, "comment_ts DESC LIMIT 1");
        return list.size() > 0 ? list.get(0) : null;
    }
    /**
     * idによって取出す
     *
     * @param id id
     * @param clazz テーブル名
     * @param <T>
     * @return 取出し結果
     */
    @Override
    public synchronized <T> T selectById(Class<T> clazz, String id) {
        LogUtils.i("DB_CallMethod", "selectById");
        // Matches the bean's own "id" column, not the autoincrement "_id" key that updateBy_Id
        // uses.
        List<T> list = select(clazz, null, "id=?", new String[]{id}, null, null, null);
        return list.size() > 0 ? list.get(0) : null;
    }

    /**
     * 更新
     *
     * @param clazz 　テーブル名
     */
    @Override
    public synchronized int update(Class clazz, Object object, String whereClause, String[] whereArgs) {
        LogUtils.i("DB_CallMethod", "update");
        db = this.dbOpen();
        // Fields with no matching column are dropped by buildValues. The returned count is the
        // number of rows changed.
        int count = db.update(clazz.getSimpleName(), buildValues(object, db), whereClause, whereArgs);
        this.dbClose(db);
        return count;
    }

    /**
     * idによって更新する
     *
     * @param clazz  テーブル名
     * @param object テーブルbean
     * @param id     指定id
     * @return 更新件数
     */
    @Override
    public synchronized int updateById(Class clazz, Object object, String id) {
        LogUtils.i("DB_CallMethod", "updateById");
        return update(clazz, object, "id=?", new String[]{id});
    }

    /**
     * idによって更新する
     *
     * @param clazz  テーブル名
     * @param object テーブルbean
     * @param id     指定id
     * @return 更新件数
     */
    @Override
    public synchronized int updateBy_Id(Class clazz, Object object, String id) {
        LogUtils.i("DB_CallMethod", "updateBy_Id");
        return update(clazz, object, "_id=?", new String[]{id});
    }

    /**
     * 削除
     *
     * @param clazz テーブル名
     * @param whereClause 条件
     * @param whereArgs 条件パラメータ
     * @return 削除件数
     */
    @Override
    public synchronized int delete(Class clazz, String whereClause, String[] whereArgs) {
        LogUtils.i("DB_CallMethod", "delete");
        db = this.dbOpen();
        int count = db.delete(clazz.getSimpleName(), whereClause, whereArgs);
        this.dbClose(db);
        return count;
    }

    @Override
    public synchronized void updateReadTsPlusOne(String whereColumn) {
        LogUtils.i("DB_CallMethod", "updateReadTsPlusOne");
        db = this.dbOpen();
        // whereColumn is placed as the whole WHERE condition. For example, "talk_id='t1'" adds one
        // to read_count on every comment of that talk.
        db.execSQL("UPDATE CommentInfo SET read_count=read_count + 1 WHERE " + whereColumn);
        this.dbClose(db);
    }


    /**
     * 打开数据库
     *
     * @return 数据库
     */
    private synchronized SQLiteDatabase dbOpen() {
        // Reuses the handle while it is open, so nested calls share one connection. Otherwise the
        // database is opened with the key string, which also runs onCreate or onUpgrade when
        // needed.
        if (db != null && db.isOpen())
            return db;
        return this.getWritableDatabase("x'DATABASE_KEY_PLACEHOLDER'");
    }

    /**
     * 关闭数据库
     *
     * @param db     数据库
     */
    private synchronized void dbClose(SQLiteDatabase db) {
        try {
            // Closes the database first, then any cursor still open in the shared field.
            if (db != null && db.isOpen())
                db.close();
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
                cursor = null;
            }
        } catch (SQLiteException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * テーブル作成SQL作成
     *
     * @param objectBeanClass テーブル対応クラス
     * @param tableName       テーブル名
     */
    private synchronized String createTableSQL(Class<?> objectBeanClass, String tableName) {
        if (tableName == null)
            tableName = objectBeanClass.getSimpleName();

        final Field[] fields = objectBeanClass.getDeclaredFields();
        String sql = "CREATE TABLE IF NOT EXISTS " + tableName + "(";
        sql += "_id INTEGER PRIMARY KEY AUTOINCREMENT";
        for (Field field : fields) {
            // _id is skipped because it was already emitted as the primary key; names starting
            // with "$" are also skipped. For example, a class with String name, int count and
            // boolean flag gives "…(_id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT,count
            // INTEGER,flag NUMERIC)".
            if (!"_id".equals(field.getName()) && !field.getName().startsWith("$")) {
                Class type = field.getType();
                if (String.class == type) {
                    sql += "," + field.getName() + " " + "TEXT";
                } else if (Integer.TYPE == field.getType()) {
                    sql += "," + field.getName() + " " + "INTEGER";
                } else {
                    sql += "," + field.getName() + " " + "NUMERIC";
                }
            }
        }
        sql += ")";

        return sql;
    }

    /**
     * 索引作成SQL作成
     *
     * @param objectBeanClass テーブル対応クラス
     * @param tableName       テーブル名
     */
    private synchronized String createIndexSQL(Class<?> objectBeanClass, String tableName) {
        if (tableName == null)
            tableName = objectBeanClass.getSimpleName();

        final Field[] fields = objectBeanClass.getDeclaredFields();
        // Creates one composite index named <table>_index that covers _id and then every other
        // emitted column, in declared field order.
        String sql = "CREATE INDEX IF NOT EXISTS " + tableName + "_index ON " + tableName + "(";
        sql += "_id";
        for (Field field : fields) {
            if (!"_id".equals(field.getName()) && !field.getName().startsWith("$")) {
                sql += "," + field.getName();
            }
        }
        sql += ")";

        return sql;
    }

    /**
     * テーブルが存在するかチェック
     * 　※テーブル名は大文字小文字区別される
     *
     * @param tableName テーブル名
     * @param database  데이터 베이스
     */
    private synchronized boolean isTableExists(String tableName, SQLiteDatabase database) {
        // Uses the shared cursor field. The finally block closes it even on the early return.
        cursor = database.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type = ? AND name = ?",
                new String[]{"table", tableName});
        try {
            if (!cursor.moveToFirst()) {
                return false;
            }

            final int count = cursor.getInt(0);
            return count > 0;
        } finally {
            cursor.close();
            cursor = null;
        }
    }

    /**
     * insert用のValuesを作成する
     *
     * @param objectBean テーブルbeanクラス
     * @return 生成されたValues
     */
    private synchronized ContentValues buildValues(Object objectBean, SQLiteDatabase database) {
        database = this.dbOpen();
        // fastjson writes the bean as JSON, and parsing it back into Map<String,String> turns
        // every value into a string. For example, count 3 becomes "3", and SQLite column affinity
        // stores it by the column type.
        final String text = JSON.toJSONString(objectBean);
        // JSONのマップを取得する
        Map<String, String> objectAsMap = JSON.parseObject(text, new TypeReference<Map<String, String>>() {
        });
        // Jsonマップのキーを取得する
        Object[] keys = objectAsMap.keySet().toArray();
        // This query is used only to learn the table's column names; its rows are not read.
        cursor = database.rawQuery("Select * From " + objectBean.getClass().getSimpleName() + " LIMIT 1", null);
        // テーブルのフィルドを取得する
        List colNames = Arrays.asList(cursor.getColumnNames());
        for (Object key : keys) {
            // Keys with no matching table column are removed, so insert and update never name an
            // unknown column. The keys were copied to an array first, so removing from the map
            // does not disturb the loop.
            if (!colNames.contains(key)) {
                objectAsMap.remove(key);
            }
        }

        // ContentValues has no public constructor that takes a Map, so each entry is put in turn.
        final ContentValues values = new ContentValues();
        for (Map.Entry<String, String> entry : objectAsMap.entrySet()) {
            values.put(entry.getKey(), entry.getValue());
        }
        cursor.close();
        cursor = null;
        return values;
    }

    /**
     * データからテーブルbeanを生成する
     *
     * @param cursor            データ
     * @param objectBeanClass テーブルbeanクラス
     * @param fields            テーブルbeanの属性
     * @return テーブル結果から生成されたテーブルbean
     */
    private synchronized Object buildBean(Cursor cursor, Class<?> objectBeanClass,
                                          Field[] fields) throws IllegalArgumentException {
        Object bean = null;
        try {
            // Needs an accessible no-argument constructor. If creation fails, the exception is
            // printed and bean stays null.
            bean = objectBeanClass.newInstance();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        for (Field field : fields) {
            final String fieldName = field.getName();
            // Derives the setter name from the field, for example "talkId" gives "setTalkId".
            // getMethod finds only a public setter whose parameter type is exactly the field type;
            // if there is none, the field is skipped.
            final String nameForBean = "set"
                    + fieldName.substring(0, 1).toUpperCase()
                    + fieldName.substring(1);
            try {
                final Method setMethod = objectBeanClass.getMethod(nameForBean,
                        field.getType());

                Object value = null;
                final int index = cursor.getColumnIndex(fieldName);
                // A field with no column in the cursor signals that the table and class differ,
                // which select handles by rebuilding the table.
                if (index < 0)
                    throw new IllegalArgumentException();

                if (field.getType() == String.class) {
                    value = cursor.getString(index);
                    if (value == null) {
                        // A NULL text column becomes "", so String fields are never set to null
                        // from the database.
                        value = "";
                    }
                } else if (field.getType() == int.class) {
                    value = cursor.getInt(index);
                } else if (field.getType() == boolean.class) {
                    // A boolean is read back as true for any stored integer above zero, or for the
                    // text "true" that the string map writes.
                    value = cursor.getInt(index) > 0 || "true".equals(cursor.getString(index));
                } else if (field.getType() == List.class) {
                    // A List field is stored as JSON text and is read back as a list of strings.
                    Type listType = new TypeToken<List<String>>(){}.getType();
                    value = new Gson().fromJson(cursor.getString(index), listType);
                } else if (field.getType() == FileInfo.class) {
                    value = new Gson().fromJson(cursor.getString(index), FileInfo.class);
                }
                // Types not handled above pass null to the setter.
                setMethod.invoke(bean, value);
            } catch (NoSuchMethodException e) {
                // do nothing
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return bean;
    }
}
