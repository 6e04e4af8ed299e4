/*
 * Exercises the server-connection library and the local database against the test server and app
 * provided by AppTestBase. Every request goes through the private post helper, which wraps a
 * method, path, optional file and name/value fields in a PostManager use case and runs it
 * synchronously with loadInBackground, parsing the reply into SettingsResult. Each test then
 * checks either the parsed reply, the failure path, or what the server recorded through
 * lastParams. The database test inserts a row, renames a column of the table underneath the
 * helper, and reads the row back through the helper.
 */
package jp.co.quarorex.sppmbizapps.bizchat;

import android.database.sqlite.SQLiteOpenHelper;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import jp.co.quarorex.serverconnectlibrary.PostDataBuilder;
import jp.co.quarorex.serverconnectlibrary.PostManager;
import jp.co.quarorex.serverconnectlibrary.PostResultBase;
import jp.co.quarorex.serverconnectlibrary.PostUseCaseInterface;
import jp.co.quarorex.serverconnectlibrary.RequestHeaderBuilder;
import jp.co.quarorex.sppmbizapps.bizchat.model.common.StampInfo;
import jp.co.quarorex.sppmbizapps.bizchat.utils.DateBaseHelper;
import jp.co.quarorex.sppmbizapps.bizchat.utils.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class DataLayerTest extends AppTestBase {

    /** The shape the use case's caller asks PostManager to parse the reply into. */
    public static class SettingsResult extends PostResultBase {
        /**
         * Holds the reply's status object; the tests read its "code" member and expect "000" on
         * success.
         */
        com.google.gson.JsonObject status;
        /**
         * Holds the reply's result array; the tests only check its text for the "flg_identify"
         * setting.
         */
        com.google.gson.JsonArray result;
    }

    @Test
    public void postManagerUseCaseReachesServer() {
        // Both request methods must reach the same endpoint and yield the same parsed reply.
        for (String method : new String[]{"POST", "GET"}) {
            SettingsResult result = settings(method);
            assertTrue(method, result.isConnectSuccess());
            assertEquals("000", result.status.get("code").getAsString());
            assertTrue(result.result.toString().contains("flg_identify"));
        }
    }

    /** A server failure comes back as a failed result that carries the error. */
    @Test
    public void failedRequestIsReturnedAsFailure() {
        // With the path marked down, the result reports isConnectSuccess false and carries a
        // connect error whose message is the library's connect_error string.
        server.setDown("/api_set/get_settings", true);
        SettingsResult result = settings("POST");
        assertFalse(result.isConnectSuccess());
        assertEquals(app.getString(jp.co.quarorex.serverconnectlibrary.R.string.connect_error), result.getConnectError().getMessage());
    }

    /** An upload sends each form field as a part of its own beside the file, and the file alone when there is none. */
    @Test
    public void uploadSendsEachFieldBesideTheFile() throws Exception {
        File file = new File(app.getFilesDir(), "memo.txt");
        Files.write(file.toPath(), "memo".getBytes("UTF-8"));
        String path = "/api_talk/send_cmt_file";
        // The fields go in as name/value pairs, and the server records the file part under "file"
        // by its file name.
        post("POST", path, file, "talk_id", "4", "location", "office");
        Map<String, String> sent = server.lastParams(path);
        assertEquals("4", sent.get("talk_id"));
        assertEquals("office", sent.get("location"));
        assertEquals("memo.txt", sent.get("file"));
        // With no fields at all, the file is still sent on its own.
        post("POST", path, file);
        assertEquals("memo.txt", server.lastParams(path).get("file"));
    }

    /** A table of an older version, with a column for a field the class has renamed, is rebuilt keeping its rows. */
    @Test
    public void olderTableIsRebuiltKeepingItsRows() {
        DateBaseHelper db = Utils.openDataBaseHelper(app, false);
        // The row is inserted before the column rename, so there is data that has to survive the
        // rebuild.
        db.insert(StampInfo.class, new StampInfo("s1"));
        ((SQLiteOpenHelper) db).getWritableDatabase().execSQL("ALTER TABLE StampInfo RENAME COLUMN name TO old_name");
        // The read goes through the helper after the rename, so finding row "s1" shows the table
        // was rebuilt with its rows kept.
        assertEquals("s1", db.selectById(StampInfo.class, "s1").getId());
    }

    private SettingsResult settings(String method) {
        // "a","b" is a single name/value pair, and null means no file part is sent.
        return post(method, "/api_set/get_settings", null, "a", "b");
    }

    private SettingsResult post(String method, String path, File file, String... fields) {
        return new PostManager<SettingsResult>(app, new PostUseCaseInterface() {
            public String getServerUrl() { return server.getUrl() + path; }
            public String getRequestMethod() { return method; }
            // Every request carries the company id header, taken from the base class's CID.
            public void buildRequestHeader(RequestHeaderBuilder builder) { builder.addHeaderProperty("AXTH-CID", CID); }
            public void buildPostData(PostDataBuilder builder) {
                // The fields are read in pairs, with index i as the name and i+1 as its value. For
                // example, "talk_id","4","location","office" adds two entries. An odd count throws
                // ArrayIndexOutOfBoundsException on the last name.
                for (int i = 0; i < fields.length; i += 2) builder.addPostData(fields[i], fields[i + 1]);
            }
            public File buildPostFile() { return file; }
            public String getProxyAddress() { return null; }
        }).loadInBackground(SettingsResult.class);
    }
}
