package jp.co.quarorex.sppmbizapps.bizchat;

import org.junit.Test;

import java.io.File;

import jp.co.quarorex.serverconnectlibrary.PostDataBuilder;
import jp.co.quarorex.serverconnectlibrary.PostManager;
import jp.co.quarorex.serverconnectlibrary.PostResultBase;
import jp.co.quarorex.serverconnectlibrary.PostUseCaseInterface;
import jp.co.quarorex.serverconnectlibrary.RequestHeaderBuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class DataLayerTest extends AppTestBase {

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
