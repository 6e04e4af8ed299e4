/*
 * Shared app helpers. They provide a per-application cache of two database helpers (encrypted and
 * plain), copy admin settings from a server response into the BASE_INFO preferences, compare
 * timestamps in the server format, check API result text, and load images and stamp zips from
 * private storage. Those files may be stored as raw bytes or as Base64 text. The cached helpers
 * are static state shared by all callers and reset when another application context appears.
 * readRoundedImage builds on readImageBitmap, which builds on readImage.
 */
package jp.co.quarorex.sppmbizapps.bizchat.utils;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import net.sqlcipher.database.SQLiteDatabase;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jp.co.quarorex.sppmbizapps.bizchat.model.common.Conf;
import jp.co.quarorex.sppmbizapps.bizchat.model.common.PermissionInfo;
import jp.co.quarorex.sppmbizapps.bizchat.model.common.PermissionInfos;
import jp.co.quarorex.sppmbizapps.bizchat.model.common.PostResult;
import jp.co.quarorex.sppmbizapps.bizchat.model.common.UserInfo;
import jp.co.quarorex.sppmbizapps.bizchat.model.response.GetSettingsResponse;

import static jp.co.quarorex.sppmbizapps.bizchat.utils.Constant.SHARED_PREFERENCES_KEY.FLG_ENCRYPTION;
import static jp.co.quarorex.sppmbizapps.bizchat.utils.Constant.SHARED_PREFERENCES_KEY.IDPW_TYPE;
import static jp.co.quarorex.sppmbizapps.bizchat.utils.Constant.SHARED_PREFERENCES_KEY.POLLING;
import static jp.co.quarorex.sppmbizapps.bizchat.utils.Constant.SHARED_PREFERENCES_KEY.SESSION_TIME;

/**
 * 共通処理
 */
public class Utils {

    /**
     * 起動に必要な権限
     */
    public static final String[] REQIRED_PERMISSIONS = {Manifest.permission.READ_PHONE_STATE};

    /**
     * One helper per mode, made on the application context they were opened with.
     */
    private static Context sAppContext;
    /**
     * Created lazily by openDataBaseHelper and cleared together with the plain helper whenever the
     * application context changes, so both always belong to sAppContext.
     */
    private static DateBaseHelper sEncryptedHelper;
    private static DateBaseHelper sUnencryptedHelper;

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * The fields a select of the database helpers fills: all declared ones, or with a projection
     * only those it names, so a column it leaves out is no schema change.
     */
    static Field[] selectedFields(Class<?> clazz, String[] columns) {
        // With a null projection, every declared field is returned, statics included, in
        // getDeclaredFields order. With a projection, names that match no field are simply
        // skipped.
        Field[] fields = clazz.getDeclaredFields();
        if (columns != null) {
            List<Field> named = new ArrayList<>();
            for (Field field : fields) {
                // Matching is exact and case-sensitive, so columns {"id"} on a class with fields
                // id and name keeps only id, and an empty array keeps none.
                if (Arrays.asList(columns).contains(field.getName())) named.add(field);
            }
            fields = named.toArray(new Field[0]);
        }
        return fields;
    }

    /**
     * DBヘルパーを取得する（暗号化時はSQLCipherのライブラリを先に読み込む）
     */
    public static synchronized DateBaseHelper openDataBaseHelper(Context context, boolean encrypted) {
        // Contexts are compared by identity. A different Application drops both cached helpers so
        // they are rebuilt on it, and synchronized keeps two threads from creating two helpers of
        // one mode.
        if (sAppContext != context.getApplicationContext()) {
            sAppContext = context.getApplicationContext();
            sEncryptedHelper = null;
            sUnencryptedHelper = null;
        }
        if (encrypted) {
            if (sEncryptedHelper == null) {
                // SQLCipher's native libraries must be loaded before the encrypted helper opens a
                // database. This happens once per application context, on first creation.
                SQLiteDatabase.loadLibs(sAppContext);
                sEncryptedHelper = new DateBaseHelperEncrypted(sAppContext);
            }
            return sEncryptedHelper;
        }
        if (sUnencryptedHelper == null) {
            sUnencryptedHelper = new DateBaseHelperUnencrypted(sAppContext);
        }
        return sUnencryptedHelper;
    }

    /**
     * 管理者設定をSharedPreferencesに保存し、BaseInfoを読み直す。
     * flg_ keys are booleans ("on" is true) except flg_encryption, which stays text like polling;
     * idpw_type and session_time are ints.
     */
    public static void updateSetting(Context context, PostResult postResult) {
        // The result is parsed as a JSON array of settings entries, each carrying a key/value
        // conf. Malformed text makes Gson throw before any preference is touched.
        List<GetSettingsResponse> responses = new Gson().fromJson(postResult.getResult(),
                new TypeToken<List<GetSettingsResponse>>() {}.getType());
        SharedPreferences.Editor editor = context.getSharedPreferences(
                Constant.SHARED_PREFERENCES.BASE_INFO, Context.MODE_PRIVATE).edit();
        for (GetSettingsResponse response : responses) {
            Conf conf = response.getConf();
            String key = conf.getKey();
            // The order of these checks matters. FLG_ENCRYPTION is matched here before the generic
            // flg_ branch, so it stays text. A SESSION_TIME value "5" stores the int 5, and a
            // non-numeric value throws NumberFormatException before apply, so nothing is written.
            // Keys matching no branch are not stored.
            if (IDPW_TYPE.equals(key) || SESSION_TIME.equals(key)) {
                editor.putInt(key, Integer.parseInt(conf.getValue()));
            } else if (FLG_ENCRYPTION.equals(key) || POLLING.equals(key)) {
                editor.putString(key, conf.getValue());
            } else if (key.startsWith("flg_")) {
                // A flg_ key stores true only when its value equals SETTING_PARAMETER.ON, and any
                // other value, null included, stores false.
                editor.putBoolean(key, Constant.SETTING_PARAMETER.ON.equals(conf.getValue()));
            }
        }
        // apply updates the in-memory preferences at once and writes to disk later, so
        // initBaseInfo, reading right after, sees the new values.
        editor.apply();
        BizchatApplication.initBaseInfo(context);
    }

    /**
     * Whether ts1 is strictly earlier than ts2 ("yyyy-MM-dd HH:mm:ss"); false when either is null
     * or cannot be parsed.
     */
    public static boolean earlier(String ts1, String ts2) {
        try {
            // SimpleDateFormat is not thread-safe, so a fresh instance per call keeps concurrent
            // callers apart.
            SimpleDateFormat sdf = new SimpleDateFormat(Constant.SERVER_DATE_PATTERN);
            // Equal timestamps give false because before is strict. A null argument or unparsable
            // text throws inside the try and also yields false.
            return sdf.parse(ts1).before(sdf.parse(ts2));
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean before(String ts1, String ts2) {
        // Delegates to earlier, with the same strict comparison and the same false result on bad
        // input.
        return earlier(ts1, ts2);
    }

    public static String getFormatDate(Date date) {
        // Uses the default time zone, the same one earlier parses with, so a formatted value
        // compares consistently.
        return new SimpleDateFormat(Constant.SERVER_DATE_PATTERN).format(date);
    }

    /**
     * 結果が空でないか（null、""、"false"、"null"、"[]"は無効）
     */
    public static boolean isValidResult(String result) {
        // The comparisons are literal and case-sensitive, so "False", "0" and "{}" all count as
        // valid.
        return !TextUtils.isEmpty(result) && !"false".equals(result) && !"null".equals(result)
                && !"[]".equals(result);
    }

    /**
     * JSONのオブジェクトまたは配列かどうか
     */
    public static boolean isJSONValid(String json) {
        try {
            JsonElement element = new Gson().fromJson(json, JsonElement.class);
            // Parsing is lenient, so a bare value such as 42 or abc becomes a primitive and gives
            // false, while "[]" and "{}" give true.
            return element != null && (element.isJsonObject() || element.isJsonArray());
        } catch (JsonSyntaxException e) {
            return false;
        }
    }

    public static String listToString(List<String> list) {
        // No quoting is applied: ["a","b"] gives "a,b", an empty list gives "", and a value
        // containing a comma cannot be split back out.
        return TextUtils.join(",", list);
    }

    /**
     * 更新API用のユーザーIDリスト（カンマ区切り）
     */
    public static String getIdsByUpdateFormat(List<UserInfo> userInfoList) {
        List<String> ids = new ArrayList<>();
        // Keeps list order and duplicates, so users a, b, a give "a,b,a".
        for (UserInfo userInfo : userInfoList) {
            ids.add(userInfo.getId());
        }
        return listToString(ids);
    }

    /**
     * プライベート領域の画像（バイナリ）を読み込む。ファイルがなければnull。
     */
    public static Bitmap readImage(Context context, String fileName) {
        File file = context.getFileStreamPath(fileName);
        // The name is resolved in the app's files directory. A file that exists but does not
        // decode as an image also returns null, which sends readImageBitmap to its Base64
        // fallback.
        return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }

    /**
     * プライベート領域の画像を読み込む。バイナリで読めなければBase64テキストとしてデコードする。
     */
    public static Bitmap readImageBitmap(Context context, String fileName) {
        Bitmap bitmap = readImage(context, fileName);
        // The text fallback is read only when binary decoding produced nothing. If readImageFile
        // returns null, the result stays null.
        String text = bitmap == null ? ImageUtils.readImageFile(context, fileName) : null;
        if (text != null) {
            // Text that is not valid Base64 makes Base64.decode throw IllegalArgumentException.
            // Bytes that are not an image make decodeByteArray return null.
            byte[] image = Base64.decode(text, Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
        }
        return bitmap;
    }

    /**
     * 丸いアイコン画像を読み込む。ファイルがない、または画像でなければnull。
     */
    public static RoundedBitmapDrawable readRoundedImage(Context context, String fileName) {
        Bitmap bitmap = readImageBitmap(context, fileName);
        if (bitmap == null) {
            return null;
        }
        RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(context.getResources(), bitmap);
        // Clips to a circle whose diameter is the bitmap's shorter side.
        drawable.setCircular(true);
        return drawable;
    }

    /**
     * Base64テキストで保存したスタンプZIPを展開し、各ファイルを"<stampSetId>-<name>"で保存する。
     *
     * @return 保存したファイル名（ZIPがなければ空）
     */
    public static List<String> readZipFile(Context context, String zipFileName, String stampSetId) {
        List<String> fileNameList = new ArrayList<>();
        String text = ImageUtils.readImageFile(context, zipFileName);
        if (text == null) {
            return fileNameList;
        }
        try {
            // The whole archive is Base64-decoded into memory before its entries are read.
            ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(Base64.decode(text, Base64.DEFAULT)));
            byte[] buffer = new byte[4096];
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                // Entry names are used as they stand, so set "7" with entry a.png is saved as
                // "7-a.png", overwriting any earlier file of that name.
                String fileName = stampSetId + "-" + entry.getName();
                FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                int len;
                // read returns -1 at the end of the current entry, so this loop copies exactly one
                // entry. A 10000-byte entry takes at least three reads with the 4096-byte buffer.
                while ((len = zis.read(buffer)) > 0) {
                    out.write(buffer, 0, len);
                }
                out.close();
                fileNameList.add(fileName);
            }
            zis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return fileNameList;
    }

    public static boolean hasSelfPermissions(Context context, String... permissions) {
        // An empty argument list returns true, and the first permission not granted ends the check
        // with false.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * まだ許可されていない必要権限
     */
    public static PermissionInfos getRequiredPermissions(Context context) {
        PermissionInfos infos = new PermissionInfos();
        for (String permission : REQIRED_PERMISSIONS) {
            // Each required permission is checked on its own, so the result lists only the missing
            // ones, and an empty result means all are granted.
            if (!hasSelfPermissions(context, permission)) {
                infos.add(PermissionInfo.from(permission));
            }
        }
        return infos;
    }
}
