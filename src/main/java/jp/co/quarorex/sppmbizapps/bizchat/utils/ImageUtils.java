/*
 * Stores and loads images as files, either in the app's private storage through openFileOutput and
 * openFileInput or under Constant.BIZCHAT_FILE_SAVE_PATH. Writes store the given bytes unchanged,
 * while readImage expects the file to hold Base64 text and decodes it into a Bitmap. Paths under
 * the save directory must pass isInSaveDir before any access.
 */
package jp.co.quarorex.sppmbizapps.bizchat.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * 画像処理関連
 *
 */
public class ImageUtils {

    /**
     * イメージの書き込み
     * @param fileName イメージ名
     * @param content イメージの内容
     * @return true:合格 / false:不合格
     */
    public static boolean writeImage(Context context, String fileName, final byte[] content) {
        boolean result = false;
        FileOutputStream fileOutputStream = null;

        try {
            // MODE_PRIVATE replaces any existing file of the same name. The name must not contain
            // a path separator.
            fileOutputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            fileOutputStream.write(content);
            fileOutputStream.flush();
            result =  true;

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if(fileOutputStream != null) {
                try {
                    fileOutputStream.close();

                } catch (IOException e) {
                    // Returns false when close fails, even if the bytes were already written and
                    // flushed.
                    e.printStackTrace();
                    // クローズ失敗時は不合格とする
                    return false;
                }
            }
        }

        return result;
    }

    /**
     * イメージの保存
     *
     * @param fileName イメージ名
     * @param content イメージの内容
     * @return true:合格 / false:不合格
     */
    public static boolean writeImage(String fileName, final byte[] content) {
        boolean result = false;
        FileOutputStream fileOutputStream = null;

        try {
            File target = new File(Constant.BIZCHAT_FILE_SAVE_PATH+fileName);
            // A name resolving outside the save directory returns false before any file is opened.
            // The finally block then finds no stream to close.
            if (!isInSaveDir(target)) {
                return false;
            }
            fileOutputStream = new FileOutputStream(target);
            // Bytes are written exactly as given, with no Base64 encoding. readImage on the same
            // name expects Base64 text.
            fileOutputStream.write(content);
            fileOutputStream.flush();
            result =  true;

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if(fileOutputStream != null) {
                try {
                    fileOutputStream.close();

                } catch (IOException e) {
                    e.printStackTrace();
                    // クローズ失敗時は不合格とする
                    return false;
                }
            }
        }

        return result;
    }

    /**
     * イメージの読み込み
     * @param fileName ファイル名
     * @return イメージのBitmapデータ
     */
    public static Bitmap readImage(String fileName) {
        Bitmap bitmap = null;
        try {
            StringBuffer strBuffer = new StringBuffer("");
            File source = new File(Constant.BIZCHAT_FILE_SAVE_PATH + fileName);
            if (!isInSaveDir(source)) {
                return null;
            }
            FileInputStream fileIn = new FileInputStream(source);
            InputStreamReader inputStreamReader = new InputStreamReader(fileIn);
            BufferedReader buffreader = new BufferedReader(inputStreamReader);

            // Lines are joined without their line breaks, so Base64 wrapped at line ends decodes
            // as one block.
            String readString = buffreader.readLine();
            while (readString != null) {
                strBuffer.append(readString);
                readString = buffreader.readLine();
            }
            buffreader.close();
            // Malformed Base64 makes Base64.decode throw IllegalArgumentException, which is not
            // caught here.
            byte[] decodeValue = Base64.decode(String.valueOf(strBuffer), Base64.DEFAULT);
            // BitmapFactory returns null when the bytes are not a decodable image, so the result
            // can be null even without an exception.
            bitmap = BitmapFactory.decodeByteArray(decodeValue, 0, decodeValue.length);

        } catch (FileNotFoundException e) {
            // A missing file yields null silently, while other read errors are printed and also
            // return null.
            bitmap = null;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * イメージの読み込み
     * @param fileName ファイル名
     * @return イメージの値
     */
    public static String readImageFile(Context context, String fileName) {
        String content = null;
        try {
            StringBuffer strBuffer = new StringBuffer("");
            // Reads from the app's private files directory, not from the save directory.
            FileInputStream fileIn = context.openFileInput(fileName);
            InputStreamReader inputStreamReader = new InputStreamReader(fileIn);
            BufferedReader buffreader = new BufferedReader(inputStreamReader);
            String readString = buffreader.readLine();
            while (readString != null) {
                strBuffer.append(readString);
                readString = buffreader.readLine();
            }
            buffreader.close();
            // Line breaks are dropped while joining, so the returned text is the file's content as
            // one line. A missing file returns null.
            content = String.valueOf(strBuffer);

        } catch (FileNotFoundException e) {
        } catch (IOException e) {
            e.printStackTrace();
        }

        return content;
    }

    /**
     * The same canonical-prefix check as in FileUtils. With base "/a/b", only paths strictly below
     * "/a/b/" pass, and an IOException counts as outside.
     */
    private static boolean isInSaveDir(File target) {
        try {
            String base = new File(Constant.BIZCHAT_FILE_SAVE_PATH).getCanonicalPath();
            String path = target.getCanonicalPath();
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }
}
