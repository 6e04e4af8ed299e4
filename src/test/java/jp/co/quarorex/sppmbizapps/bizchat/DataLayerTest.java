package jp.co.quarorex.sppmbizapps.bizchat;

import com.google.gson.Gson;

import org.junit.Test;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.Collections;

import jp.co.quarorex.serverconnectlibrary.PostDataBuilder;
import jp.co.quarorex.serverconnectlibrary.PostManager;
import jp.co.quarorex.serverconnectlibrary.PostResultBase;
import jp.co.quarorex.serverconnectlibrary.PostUseCaseInterface;
import jp.co.quarorex.serverconnectlibrary.RequestHeaderBuilder;
import jp.co.quarorex.sppmbizapps.bizchat.model.common.CommentInfo;
import jp.co.quarorex.sppmbizapps.bizchat.model.common.FileInfo;
import jp.co.quarorex.sppmbizapps.bizchat.model.common.PostResult;
import jp.co.quarorex.sppmbizapps.bizchat.model.common.TalkInfo;
import jp.co.quarorex.sppmbizapps.bizchat.model.common.UserInfo;
import jp.co.quarorex.sppmbizapps.bizchat.model.loader.PostLoginLoader;
import jp.co.quarorex.sppmbizapps.bizchat.model.response.LoginResponse;
import jp.co.quarorex.sppmbizapps.bizchat.utils.DateBaseHelper;
import jp.co.quarorex.sppmbizapps.bizchat.utils.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class DataLayerTest extends AppTestBase {

    private PostResult login(String password) {
        prefs().edit().putString("cid", CID).commit();
        jp.co.quarorex.sppmbizapps.bizchat.utils.BizchatApplication.initBaseInfo(app);
        return new PostLoginLoader(app, TARO, password, "maker", "model").loadInBackground();
    }

    @Test
    public void loginReturnsAppliIdAndDevices() {
        server.call("1", "/api_user/regist_nfc_device", "nfc_idm", "0123456789ABCDEF");
        PostResult result = login(TARO_PW);
        assertTrue(result.isResultOK(app));
        LoginResponse response = new Gson().fromJson(result.getResult(), LoginResponse.class);
        assertFalse(response.getAppli_id().isEmpty());
        assertEquals("0123456789ABCDEF", response.getNfc_idms());
        assertTrue(response.getBt_addresses().isEmpty());
    }

    @Test
    public void wrongPasswordReturnsServerErrorCode() {
        PostResult result = login("wrong");
        assertFalse(result.isResultOK(app));
        assertEquals("013", result.getStatus().getCode());
    }

    private void roundTrip(DateBaseHelper helper) {
        TalkInfo talk = new TalkInfo();
        talk.setId("t1");
        talk.setName("talk");
        talk.setMember_cnt(3);
        talk.setFile_info(new FileInfo("t1.png", "10", "image"));
        helper.insert(TalkInfo.class, talk);
        CommentInfo comment = new CommentInfo();
        comment.setId("c1");
        comment.setTalk_id("t1");
        comment.setComment("hello");
        comment.setTo_user_ids(Arrays.asList("ALL"));
        helper.insert(CommentInfo.class, comment);
        UserInfo user = new UserInfo();
        user.setId("u1");
        user.setLogin_id("login");
        helper.insert(UserInfo.class, user);

        TalkInfo t = helper.selectById(TalkInfo.class, "t1");
        assertEquals("talk", t.getName());
        assertEquals(3, t.getMember_cnt());
        assertEquals("t1.png", t.getFile_info().getName());
        CommentInfo c = helper.selectCommentListByTalkId("t1").get(0);
        assertEquals("hello", c.getComment());
        assertEquals(Collections.singletonList("ALL"), c.getTo_user_ids());
        assertEquals("login", helper.selectById(UserInfo.class, "u1").getLogin_id());
    }

    @Test
    public void unencryptedDatabaseStoresAndReadsBack() {
        roundTrip(Utils.openDataBaseHelper(app, false));
    }

    @Test
    public void encryptedDatabaseStoresAndIsEncryptedOnDisk() throws Exception {
        roundTrip(Utils.openDataBaseHelper(app, true));
        File file = app.getDatabasePath("bizchat_encrypted");
        byte[] head = new byte[16];
        try (FileInputStream in = new FileInputStream(file)) {
            assertEquals(16, in.read(head));
        }
        assertFalse(new String(head, "ISO-8859-1").startsWith("SQLite format 3"));
    }

    /** The shape the use case's caller asks PostManager to parse the reply into. */
    public static class SettingsResult extends PostResultBase {
        com.google.gson.JsonObject status;
        com.google.gson.JsonArray result;
    }

    @Test
    public void postManagerUseCaseReachesServer() {
        for (String method : new String[]{"POST", "GET"}) {
            SettingsResult result = settings(method);
            assertTrue(method, result.isConnectSuccess());
            assertEquals("000", result.status.get("code").getAsString());
            assertTrue(result.result.toString().contains("flg_identify"));
        }
    }

    private SettingsResult settings(String method) {
        return new PostManager<SettingsResult>(app, new PostUseCaseInterface() {
            public String getServerUrl() { return server.getUrl() + "/api_set/get_settings"; }
            public String getRequestMethod() { return method; }
            public void buildRequestHeader(RequestHeaderBuilder builder) { builder.addHeaderProperty("AXTH-CID", CID); }
            public void buildPostData(PostDataBuilder builder) { builder.addPostData("a", "b"); }
            public File buildPostFile() { return null; }
            public String getProxyAddress() { return null; }
        }).loadInBackground(SettingsResult.class);
    }
}
