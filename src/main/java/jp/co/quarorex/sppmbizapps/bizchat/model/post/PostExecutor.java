/*
 * Sends one form or multipart POST to the configured server and turns the reply into a PostResult.
 * A subclass supplies the body through buildPostData and may change the content type, length,
 * charset or upload file. post checks connectivity, opens a connection through an optional proxy,
 * sets identity headers from BaseInfo plus any added parameters, writes the body, then either
 * parses the JSON reply or records an error Status. Every outcome is written into the shared
 * mResponse field, which post returns. Failures are mapped to numeric codes by overridable handler
 * methods.
 */
package jp.co.quarorex.sppmbizapps.bizchat.model.post;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import jp.co.quarorex.sppmbizapps.bizchat.R;
import jp.co.quarorex.sppmbizapps.bizchat.model.common.BaseInfo;
import jp.co.quarorex.sppmbizapps.bizchat.model.common.PostResult;
import jp.co.quarorex.sppmbizapps.bizchat.model.common.Status;
import jp.co.quarorex.sppmbizapps.bizchat.utils.BizchatApplication;
import jp.co.quarorex.sppmbizapps.bizchat.utils.LogUtils;

/**
 * 基本的なPost処理を行うExecuter。
 *
 */
public abstract class PostExecutor {
    /**
     * JSON member names read from a successful reply in post; a member that is absent leaves the
     * matching PostResult value untouched.
     */
    private static final String RESPONSE_STATUS = "status";
    private static final String RESPONSE_RESULT = "result";
    private static final String RESPONSE_VERSION = "version";
    private static final String RESPONSE_FORCE_UPDATE_FLG = "force_update_flg";
    private static final String RESPONSE_SETTING_UPDATE_FLG = "setting_update_flg";
    private static final String RESPONSE_WIPE_FLG = "wipe_flg";

    /**
     * Timeouts in milliseconds: 5 seconds to connect, and 600000 ms (10 minutes) for reads of the
     * reply.
     */
    private static final int CONNECT_TIMEOUT = 5000;
    private static final int READ_TIMEOUT = 600000;

    /**
     * Request header names. post fills each from BaseInfo or the default Locale before applying
     * the caller's added parameters, so a parameter with the same name replaces it.
     */
    private static final String HEADER_CID = "AXTH-CID";
    private static final String HEADER_USER_AGENT = "User-Agent";
    private static final String HEADER_OS_VER = "AXTH-OS-VERSION";
    private static final String HEADER_APP_VER_NAME = "AXTH-APP-VERSION-NAME";
    private static final String HEADER_DEVICE_ID = "AXTH-DEVICE-ID";
    private static final String HEADER_APPLI_ID = "AXTH-APPLI-ID";
    private static final String HEADER_LOCALE = "AXTH-LOCALE";
    private static final String CONTENT_TYPE = "Content-Type";
    private static final String CONTENT_LENGTH = "Content-Length";

    /**
     * Type strings for post(String). Only TYPE_SEND_FILE changes behaviour in the shown code,
     * switching to a chunked multipart upload; any other type takes the plain body path.
     */
    public final String TYPE_SEND_FILE = "type_send_file";
    public final String TYPE_GET_MAP_THUMBNAIL = "type_get_map_thumbnail";

    protected static final String UTF_8 = "UTF-8";
    protected final Context mContext;
    protected final String mDestination;
    /**
     * Shared result holder. It is created once per executor, filled by post and by every error
     * handler, and returned by post, so calling post twice on one instance writes into the same
     * object.
     */
    protected PostResult mResponse = new PostResult();

    /**
     * Extra request headers as {name, value} pairs, collected by addParameter and applied by post
     * after the standard headers.
     */
    private List<String[]> mParameterList = new ArrayList<String[]>();

    /**
     * コンストラクタ。
     *
     * @param context コンテキスト。
     * @param destination 宛先URL。
     */
    public PostExecutor(final Context context, final String destination) {
        mContext = context;
        mDestination = destination;
    }

    /**
     * Upload file for TYPE_SEND_FILE. The base returns null, so a subclass posting that type must
     * override it; otherwise write fails at file.getName() and onException records 907.
     */
    protected File buildPostFile() {
        return null;
    }

    /**
     * POSTデータを作成します。
     *
     * @return POSTデータ。
     * @throws Exception Exception。
     */
    protected abstract String buildPostData() throws Exception;

    /**
     * Content Typeを取得します。
     *
     * @return Content Type。
     */
    protected String getContentType() {
        // Default form encoding; post replaces this header with a multipart type when the type is
        // TYPE_SEND_FILE.
        return "application/x-www-form-urlencoded";
    }

    /**
     * Content Lengthを取得します。
     *
     * @param postData POSTデータ。
     * @return Content Length。
     * @throws Exception 例外
     */
    protected int getContentLength(String postData) throws Exception {
        // Counts chars, not bytes; both subclasses shown here override it to count UTF-8 bytes, so
        // one character encoded in 3 bytes counts as 3.
        return postData.length();
    }

    protected String getServerUrl() {
        // Base server address from BaseInfo. buildUrl appends mDestination by plain concatenation,
        // so any separating slash must already be in one of the two strings.
        return BizchatApplication.getBaseInfo(mContext).getServer();
    }

    private String buildUrl() {
        return getServerUrl() + mDestination;
    }

    /**
     * Returns the line that starts at the first '--'. For "abc--XYZ" followed by a newline and
     * "rest", it returns "--XYZ". Null or empty input, or text without '--', gives an empty
     * string, and a '\r' before the newline is kept.
     */
    protected String guessBoundary(final String receiveData) {
        String boundary = "";
        if (TextUtils.isEmpty(receiveData)) {
            return boundary;
        }

        final int nFind = receiveData.indexOf("--");
        if (nFind >= 0) {
            boundary = receiveData.substring(nFind);
            final int nFind2 = boundary.indexOf("\n");
            if (nFind2 >= 0) {
                boundary = boundary.substring(0, nFind2);
            }
        }
        return boundary;

    }

    private boolean isConnection() {
        // Only an active, connected network counts; with none, post records 902 and returns.
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return ni != null ? ni.isConnected() : false;
    }

    /**
     * Silently ignores arrays whose length is not 2; index 0 is the header name and index 1 its
     * value.
     */
    public void addParameter(String[] parameter) {
        if (parameter.length == 2) {
            mParameterList.add(parameter);
        }
    }

    /**
     * POSTします。
     *
     * @return レスポンス。
     */
    public PostResult post() {
        // An empty type takes the plain form-body path in write.
        return post("");
    }

    public PostResult post(String type) {
        OutputStream outputStream = null;
        InputStream is = null;

        String url = buildUrl();
        LogUtils.i("Logger", "url: " + url);

        URLConnection connection = null;
        // Checked before buildPostData and before any connection is opened, so an offline call
        // never reaches the subclass or the server.
        if (!isConnection()) {
            onConnectionError();
            return mResponse;
        }

        try {
            String postData = buildPostData();
            LogUtils.i("Logger", "post: " + postData);
            BaseInfo baseInfo = BizchatApplication.getBaseInfo(mContext);
            connection = openConnection(url);
            connection.setRequestProperty(HEADER_CID, baseInfo.getCid());
            connection.addRequestProperty(HEADER_USER_AGENT, baseInfo.getUserAgent());
            connection.setRequestProperty(HEADER_OS_VER, "" + baseInfo.getOsVersion());
            connection.setRequestProperty(HEADER_APP_VER_NAME, baseInfo.getAppVersion());
            connection.setRequestProperty(HEADER_DEVICE_ID, baseInfo.getDeviceId());
            connection.setRequestProperty(HEADER_APPLI_ID, baseInfo.getAppliId());
            connection.setRequestProperty(HEADER_LOCALE, Locale.getDefault().getLanguage());
            connection.setRequestProperty(CONTENT_TYPE, getContentType());
            // Content-Length comes from getContentLength, so a subclass must keep it consistent
            // with the bytes that write sends.
            connection.setRequestProperty(CONTENT_LENGTH, String.valueOf(getContentLength(postData)));
            // Applied with setRequestProperty, which replaces an existing value, so a parameter
            // can override any standard header except the multipart Content-Type set below.
            for (String[] parameter : mParameterList) {
                connection.setRequestProperty(parameter[0], String.valueOf(parameter[1]));
            }

            // File uploads switch to chunked streaming, where 0 selects the default chunk size.
            // They also use a multipart Content-Type whose boundary "*****" must match the one
            // write emits.
            if (TYPE_SEND_FILE.equals(type)) {
                ((HttpURLConnection) connection).setChunkedStreamingMode(0);
                connection.setRequestProperty(CONTENT_TYPE, "multipart/form-data;boundary=" + "*****");
            }

            connection.connect();
            outputStream = connection.getOutputStream();
            write(outputStream, postData, type);

            // The response code is read only after the body is written. 4xx and 5xx codes take the
            // error stream; others take the normal input stream.
            int code = ((HttpURLConnection) connection).getResponseCode();
            if ((code / 100) == 4 || (code / 100 == 5)) {
                LogUtils.i("Logger", "response: " + code);
                is = ((HttpURLConnection) connection).getErrorStream();
            } else {
                is = connection.getInputStream();
            }

            // Any code of 400 or more stores the code and the HTTP reason message as the Status
            // and leaves the body unread; lower codes are parsed as JSON.
            if (code >= 400) {
                String message = ((HttpURLConnection) connection).getResponseMessage();
                responseError(code, message);
            } else {
                String responseData = receive(is, guessCharset());
                LogUtils.i("Logger", "response: " + responseData);
                Gson gson = new GsonBuilder().serializeNulls().create();
                // An empty reply makes Gson return null, so the json.get calls below throw and
                // onException records 907.
                JsonObject json = gson.fromJson(responseData, JsonObject.class);
                if (json.get(RESPONSE_STATUS) != null) {
                    // status is deserialized into a Status object, while result is kept as its raw
                    // JSON text.
                    mResponse.putStatus(gson.fromJson(json.get(RESPONSE_STATUS).toString(), Status.class));
                }
                if (json.get(RESPONSE_RESULT) != null) {
                    mResponse.putResult(json.get(RESPONSE_RESULT).toString());
                }
                if (json.get(RESPONSE_VERSION) != null) {
                    mResponse.putVersion(json.get(RESPONSE_VERSION).getAsString());
                }
                // Each flag is true only when the value's string form is exactly "true", which
                // covers both JSON true and the string "true"; any other value gives false.
                if (json.get(RESPONSE_FORCE_UPDATE_FLG) != null) {
                    mResponse.putForceUpdateFlg("true".equals(json.get(RESPONSE_FORCE_UPDATE_FLG).getAsString()));
                }
                if (json.get(RESPONSE_SETTING_UPDATE_FLG) != null) {
                    mResponse.putSettingUpdateFlg("true".equals(json.get(RESPONSE_SETTING_UPDATE_FLG).getAsString()));
                }
                if (json.get(RESPONSE_WIPE_FLG) != null) {
                    mResponse.putWipeFlg("true".equals(json.get(RESPONSE_WIPE_FLG).getAsString()));
                }
            }

        } catch (SocketTimeoutException e) {
            LogUtils.e("Logger", "SocketTimeoutException: ", e);
            onSocketTimeoutException(e);
        } catch (UnknownHostException e) {
            LogUtils.e("Logger", "UnknownHostException: ", e);
            onUnknownHostException(e);
        } catch (FileNotFoundException e) {
            LogUtils.e("Logger", "FileNotFoundException: ", e);
            onFileNotFoundException(e, connection);
        } catch (IOException e) {
            LogUtils.e("Logger", "IOException: ", e);
            onIOException(e);
        } catch (KeyManagementException e) {
            LogUtils.e("Logger", "KeyManagementException: ", e);
            onKeyManagementException(e);
        } catch (NoSuchAlgorithmException e) {
            LogUtils.e("Logger", "NoSuchAlgorithmException: ", e);
            onNoSuchAlgorithmException(e);
        } catch (Exception e) {
            LogUtils.e("Logger", "Exception: ", e);
            onException(e);

        } catch (OutOfMemoryError e) {
            LogUtils.e("Logger", "Exception: ", e);
            mResponse.putStatus(createErrMessage(mContext.getString(R.string.over_memory), "999"));
        } finally {
            // Closing again here is harmless when write already closed the output stream, since
            // close skips null and swallows IOException.
            close(is);
            close(outputStream);
        }
        return mResponse;
    }

    /**
     * Takes the proxy from BaseInfo; an empty value means a direct connection.
     */
    protected URLConnection openConnection(String url) throws IOException, KeyManagementException, NoSuchAlgorithmException {
        String strProxy = BizchatApplication.getBaseInfo(mContext).getProxyAddress();
        return openConnection(url, strProxy);
    }

    /**
     * POST用の接続を開きます。
     *
     * @param strUrl 接続先URL。
     * @param strProxy プロキシ ("host:port")
     * @return 接続。
     */
    protected URLConnection openConnection(String strUrl, String strProxy) throws IOException, KeyManagementException, NoSuchAlgorithmException {
        // Parses "host:port". For "gw:3128" the proxy is host gw on port 3128. For "gw" or
        // "gw:abc" the port stays 8080. The text before the first colon is always the host.
        Proxy proxy = null;
        if (!TextUtils.isEmpty(strProxy)) {
            String strHost = "";
            int nPort = 8080;
            int nPointer = strProxy.indexOf(":");
            if (nPointer >= 0) {
                strHost = strProxy.substring(0, nPointer);
                try {
                    nPort = Integer.parseInt(strProxy.substring(nPointer + 1));
                } catch (NumberFormatException e) {
                    //何もしない
                }
            } else {
                strHost = strProxy;
            }
            SocketAddress addr = new InetSocketAddress(strHost, nPort);
            proxy = new Proxy(Proxy.Type.HTTP, addr);
        }

        URLConnection con;
        URL url = new URL(strUrl);
        if (proxy != null) {
            con = url.openConnection(proxy);
        } else {
            con = url.openConnection();
        }
        // Sets input, output, no caches, the two timeouts and the POST method; the cast assumes an
        // http or https URL.
        con.setDoOutput(true);
        con.setDoInput(true);
        con.setUseCaches(false);
        con.setConnectTimeout(CONNECT_TIMEOUT);
        con.setReadTimeout(READ_TIMEOUT);
        ((HttpURLConnection) con).setRequestMethod("POST");
        return con;
    }

    /**
     * Writes postData as-is in the default case. For TYPE_SEND_FILE it writes a two-part multipart
     * body, a form field followed by the file. In both cases the wrapper stream is closed at the
     * end, which also closes outputStream.
     */
    protected void write(OutputStream outputStream, String postData, String type) throws IOException {

        switch (type) {
            case TYPE_SEND_FILE:
                DataOutputStream dataOutputStream = null;
                FileInputStream fileInputStream = null;
                try {
                    String twoHyphens = "--";
                    String boundary = "*****";
                    String lineEnd = "\r\n";

                    File file = buildPostFile();
                    int maxBufferSize = 1024 * 1024;
                    // postData must hold "name=value". The split limit of 2 keeps any later '='
                    // inside the value. A missing '=' leaves no index 1, and the resulting
                    // ArrayIndexOutOfBoundsException is mapped by onException to 906.
                    String postRequest[] = postData.split("=", 2);
                    // Re-reads the UTF-8 bytes as ISO-8859-1 so each char holds one byte. Because
                    // writeBytes keeps only the low byte of each char, the file name goes out as
                    // its original UTF-8 bytes.
                    String fileName = new String(file.getName().getBytes("utf-8"), "iso-8859-1");
                    StringBuilder builder = new StringBuilder();
                    builder.append(twoHyphens + boundary + lineEnd);
                    builder.append("Content-Disposition: form-data; name=\"" + postRequest[0] + "\"" + lineEnd);
                    builder.append(lineEnd);
                    builder.append(postRequest[1]);
                    builder.append(lineEnd);
                    builder.append(twoHyphens + boundary + lineEnd);

					builder.append("Content-Disposition: form-data; name=\"file\";filename=\"" + fileName + "\"" + lineEnd);
                    builder.append(lineEnd);

                    StringBuilder lastbuilder = new StringBuilder();
                    // Closing delimiter "--*****--", preceded by the CRLF that ends the file
                    // content.
                    lastbuilder.append(lineEnd + twoHyphens + boundary + twoHyphens + lineEnd);
                    fileInputStream = new FileInputStream(file);

                    dataOutputStream = new DataOutputStream(outputStream);
                    dataOutputStream.writeBytes(builder.toString());

                    // Chunk sizes follow available(), capped at 1024 * 1024 = 1,048,576 bytes. The
                    // buffer keeps its first size, and the loop ends when a read returns 0 or -1.
                    int bytesAvailable = fileInputStream.available();
                    int bufferSize = Math.min(bytesAvailable, maxBufferSize);
                    byte[] buffer = new byte[bufferSize];

                    int bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                    while (bytesRead > 0) {
                        dataOutputStream.write(buffer, 0, bytesRead);
                        bytesAvailable = fileInputStream.available();
                        bufferSize = Math.min(bytesAvailable, maxBufferSize);
                        bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                    }

                    dataOutputStream.writeBytes(lastbuilder.toString());
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } finally {
                    close(dataOutputStream);
                    close(fileInputStream);
                }
                break;
            default:
                PrintWriter writer = null;
                try {
                    // PrintWriter does not throw on write errors, so checkError turns a failed
                    // write into an IOException, which post maps to 905.
                    writer = new PrintWriter(outputStream);
                    writer.print(postData);
                    writer.flush();
                    if (writer.checkError()) {
                        throw new IOException();
                    }
                } finally {
                    close(writer);
                }
                break;
        }
    }

    /**
     * Reads the whole stream line by line and rejoins the lines with '\n'. As a result CRLF
     * becomes LF, a trailing line break is dropped, and an empty stream gives an empty string.
     */
    protected String receive(InputStream inputStream, String charset) throws IOException {
        BufferedReader reader = null;
        StringBuilder response = new StringBuilder();
        try {
            reader = new BufferedReader(new InputStreamReader(inputStream, charset));
            for (String line; (line = reader.readLine()) != null;) {
                if (response.length() > 0) {
                    response.append("\n");
                }
                response.append(line);
            }
        } finally {
            close(reader);
        }
        return response.toString();
    }

    /**
     * Charset used by post to decode the reply; a subclass can override it.
     */
    protected String guessCharset() {
        return UTF_8;
    }

    /**
     * Null-tolerant close that ignores IOException, so cleanup in finally blocks never replaces
     * the real outcome.
     */
    protected void close(final Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // DO NOTHING
            }
        }
    }

    /**
     * Builds a 40-character string by picking from a 64-symbol alphabet of digits, letters, '-'
     * and '_' with java.util.Random.
     */
    protected String generateBoundary() {
        String SOURCE = "1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ-_";
        int BOUNDARYSIZE = 40;
        StringBuilder boundary = new StringBuilder();
        Random rand = new Random();
        for (int i = 0; i < BOUNDARYSIZE; i++) {
            int pos = rand.nextInt(SOURCE.length());
            boundary.append(SOURCE.substring(pos, pos + 1));
        }
        return boundary.toString();
    }

    /**
     * Stores the HTTP code as text, so 404 becomes "404", together with the reason message.
     */
    protected void responseError(int code, String message) {
        mResponse.putStatus(createErrMessage(message, String.valueOf(code)));
    }

    protected void onSocketTimeoutException(SocketTimeoutException e) {
        mResponse.putStatus(createErrMessage(mContext.getString(R.string.connect_error_timeout_mes), "900"));
    }

    /**
     * Reuses the timeout message, but code 901 tells it apart from 900.
     */
    protected void onUnknownHostException(UnknownHostException e) {
        mResponse.putStatus(createErrMessage(mContext.getString(R.string.connect_error_timeout_mes), "901"));
    }

    /**
     * Records 908 first, then tries to read the error body. If the body contains name="errmsg",
     * the whole body becomes the Status message with an empty code. Any failure while reading
     * keeps the 908 Status.
     */
    protected void onFileNotFoundException(final FileNotFoundException e, final URLConnection con) {
        mResponse.putStatus(createErrMessage(mContext.getString(R.string.connect_error_server), "908"));

        if (con != null) {
            HttpURLConnection huc = (HttpURLConnection) con;
            InputStream inputStream = null;
            BufferedReader reader = null;
            try {
                inputStream = huc.getErrorStream();
                reader = new BufferedReader(new InputStreamReader(inputStream, UTF_8));
                StringBuilder response = new StringBuilder();
                for (String line; (line = reader.readLine()) != null;) {
                    if (response.length() > 0) {
                        response.append("\n");
                    }
                    response.append(line);
                }
                String receiveData = response.toString();

                // 独自定義したエラーメッセージを修復
                if (receiveData.contains("name=\"errmsg\"")) {
                    mResponse.putStatus(new Status("", receiveData));
                }

            } catch (final Exception e1) {
                // Do NOTHING
            } finally {
                close(reader);
                close(inputStream);
            }
        }

    }

    protected void onConnectionError() {
        mResponse.putStatus(createErrMessage(mContext.getString(R.string.connect_error), "902"));
    }

    /**
     * Uses the exception's own message, which may be null, as with the bare IOException thrown
     * after checkError in write.
     */
    protected void onIOException(IOException e) {
        mResponse.putStatus(createErrMessage(e.getMessage(), "905"));
    }

    protected void onKeyManagementException(KeyManagementException e) {
        mResponse.putStatus(createErrMessage(mContext.getString(R.string.connect_error_ssl), "903"));
    }

    protected void onNoSuchAlgorithmException(NoSuchAlgorithmException e) {
        mResponse.putStatus(createErrMessage(mContext.getString(R.string.connect_error_ssl), "904"));
    }

    /**
     * An ArrayIndexOutOfBoundsException, such as one from a TYPE_SEND_FILE body without '=', gets
     * 906 with the SSL message; everything else gets 907.
     */
    protected void onException(final Exception exception) {
        if (exception instanceof ArrayIndexOutOfBoundsException) {
            mResponse.putStatus(createErrMessage(mContext.getString(R.string.connect_error_ssl), "906"));
        } else {
            mResponse.putStatus(createErrMessage(mContext.getString(R.string.connect_error), "907"));
        }
    }

    /**
     * Status takes the code first and the message second, the reverse of this method's parameter
     * order.
     */
    protected Status createErrMessage(String msg, String errCode) {
        return new Status(errCode, msg);
    }

}
