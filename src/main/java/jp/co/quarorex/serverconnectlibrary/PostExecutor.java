/*
 * Sends one HTTP request described by a PostUseCaseInterface and returns the JSON response
 * re-serialised as a string. post() resolves the URL and checks connectivity, then lets the use
 * case fill a PostDataBuilder and a RequestHeaderBuilder. It opens the connection through
 * openConnection, writes the body with write() for POST, and reads either the input or the error
 * stream. mUrl and mResponse are instance state kept between calls: a 301 or 302 stores the
 * redirect target in mUrl, post() calls itself, and the final result is read back from mResponse.
 * Failures reach the caller as an Exception carrying the connect_error string.
 */
package jp.co.quarorex.serverconnectlibrary;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * 設定されたデータをHTTPストリームとして通信先にPOSTする
 */
public class PostExecutor {

    /**
     * Content-Length
     */
    public static final String CONTENT_LENGTH = "Content-Length";
    /**
     * Content-Type
     */
    public static final String CONTENT_TYPE = "Content-Type";
    /**
     * 接続タイムアウト
     */
    private static final int CONNECT_TIMEOUT = 60000;
    /**
     * 読取タイムアウト
     */
    private static final int READ_TIMEOUT = 60000 *10;
    /**
     * 文字コード
     */
    protected static final String UTF_8 = "UTF-8";

    /**
     * Context
     */
    protected final Context mContext;
    /**
     * 実行したいUseCase
     */
    protected PostUseCaseInterface mUseCase;

    /**
     * set url
     */
    protected String mUrl = "";
    /**
     * receive data
     */
    protected String mResponse = "";

    /**
     * コンストラクタ
     * @param context     Context
     * @param postUseCase UseCase
     */
    public PostExecutor(Context context, PostUseCaseInterface postUseCase) {
        mContext = context;
        mUseCase = postUseCase;
    }
    
    /**
     * get Content-Type
     * @return Content-Type
     */
    protected String getContentType() {
        // post() sets this for every request; an upload with a file replaces it with the multipart
        // type.
        return "application/x-www-form-urlencoded";
    }
    
    /**
     * POSTデータの文字数を返す
     * @param postdata postdata
     * @return length post length
     * @throws Exception 
     */
    protected int getContentLength(String postdata) throws Exception {
        return postdata.length();
    }
    
    /**
     * prepare Boundary<br/>
     * multipart/form-data Boundary
     * @param resoponseHtml receive html
     * @return Boundary
     */
    protected String guessBoundary(String resoponseHtml) {
        // Example: "xx--abc\ny" gives "--abc", and text with no "--" gives "".
        String boundary = "";
        if(TextUtils.isEmpty(resoponseHtml)) {
            return boundary;
        }
        // 最初の"--"から行末までをBoundaryとする
        int startPos = resoponseHtml.indexOf("--");
        if(startPos >= 0) {
            boundary = resoponseHtml.substring(startPos);
            // When there is no newline, the whole rest of the text from "--" is kept.
            int endPos = boundary.indexOf("\n");
            if(endPos >= 0) {
                boundary = boundary.substring(0, endPos);
            }
        }
        return boundary;
    }
    
    /**
     * ネットワークに接続できるか判定する
     * @return true: 接続可能, false: 接続不可
     */
    private boolean isConnection() {
        // Without a Context, or with no active network, the request is treated as offline.
        if(mContext != null) {
            ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo != null) {
                return networkInfo.isConnected();
            }
        }
    	return false;
    }
    
    /**
     * 通信を実行する
     * @return レスポンス文字列
     * @throws Exception
     */
    public String post() throws Exception {
        InputStream is = null;
        OutputStream os = null;
        HttpURLConnection con = null;
        boolean redirect = false;
        // An mUrl that is already set wins, which is how the redirect target survives the
        // recursive call.
        if(TextUtils.isEmpty(mUrl)) {
            mUrl = mUseCase.getServerUrl();
        }
        Log.i("Logger", "url: " + mUrl);

        // 通信接続チェック
        if(isConnection() == false) {
            // This check sits outside the try, so the exception is thrown directly and no
            // connection is opened.
            throw new Exception(mContext.getString(R.string.connect_error));
        }
        
        try {
            // パラメータ
            PostDataBuilder dataBuilder = new PostDataBuilder();
            mUseCase.buildPostData(dataBuilder);
            String postData = dataBuilder.build();
            Log.i("Logger", "post: " + postData);
            
            // GET送信の場合、URLにパラメータを指定する
            if("GET".equals(mUseCase.getRequestMethod())) {
                mUrl = mUrl + "?" + postData;
            }
            
            // 接続を開く
            con = openConnection(mUrl);
            
            // RequestHeader
            RequestHeaderBuilder headerBuilder = new RequestHeaderBuilder();
            mUseCase.buildRequestHeader(headerBuilder);
            // Headers must be added before connect(). The use case's headers go first, so the
            // Content-Type set next replaces any Content-Type the use case supplied.
            headerBuilder.build(con);
            
            con.setRequestProperty(CONTENT_TYPE, getContentType());
            if("POST".equals(mUseCase.getRequestMethod())) {
                // An argument of 0 selects the default chunk size, so the body is streamed without
                // a Content-Length header.
                con.setChunkedStreamingMode(0);
            }
            
            // ファイル送信
            File uploadFile = mUseCase.buildPostFile();
            if(uploadFile != null) {
                // This replaces the form Content-Type. The boundary must match the fixed "*****"
                // that write() uses.
                con.setRequestProperty(CONTENT_TYPE, "multipart/form-data;boundary=" + "*****");
            }
            
            // 接続開始
            con.connect();
            
            // 通信データ送信
            if("POST".equals(mUseCase.getRequestMethod())) {
                // getOutputStream works here because openConnection turned on doOutput for POST.
                os = con.getOutputStream();
                write(os, postData, uploadFile);
            }
            
            // レスポンスコード
            int resCode = con.getResponseCode();
            if(resCode == HttpURLConnection.HTTP_MOVED_PERM || resCode == HttpURLConnection.HTTP_MOVED_TEMP) {
                // リダイレクトの場合、httpsで接続し直す
                mUrl = con.getHeaderField("Location").replaceFirst("^http:", "https:");
                redirect = true;
            } else if(resCode/100 == 4 || resCode/100 == 5) {
                // リソースが無い場合、エラー発生時
                is = con.getErrorStream();
                Log.i("Logger", "response: " + resCode);
            } else {
                // 正常時
                is = con.getInputStream();
            }
            
            if(resCode >= HttpURLConnection.HTTP_BAD_REQUEST) { // HTTP_BAD_REQUEST=400
                // リクエスト異常
                String message = con.getResponseMessage();
                // The message is the reason phrase plus the code, but the catch below replaces it
                // with connect_error.
                throw new Exception(createErrMessage(message, Integer.toString(resCode)));
            } else if(redirect == false){
                // レスポンスをJSONとして解析し、GSONで文字列に戻す
                JsonParser jsonParser = new JsonParser();
            	// The body must be a JSON object; an array or non-JSON text fails the cast or the
            	// parse and ends in connect_error. Gson writes it back compactly, so "{ \"a\" : 1
            	// }" becomes "{\"a\":1}".
            	JsonObject jsonObject = (JsonObject) jsonParser.parse(new InputStreamReader(is, guessCharset()));
	    		Gson gson = new Gson();
	    		mResponse = gson.toJson(jsonObject);
                Log.i("Logger", "response: " + mResponse);
            }
        } catch(Exception e){
        	e.printStackTrace();
            // Every failure inside the try, including the ones thrown above, is printed and
            // replaced by one localized message, so the original cause is not passed on.
            throw new Exception(mContext.getString(R.string.connect_error));
        } finally {
            // Closing happens before any redirect call, so only one connection is open at a time.
            if(con != null) con.disconnect();
            close(is);
            close(os);
        }
        
        // リダイレクト先へ再接続
        if(redirect) {
            // The recursive call's return value is ignored; that call stores its result in
            // mResponse, which is returned below.
            post();
        }
        
        return mResponse;
    }

    /**
     * set connect option
     * @param strUrl connect url
     * @return connection
     * @throws IOException 
     * @throws KeyManagementException 
     * @throws NoSuchAlgorithmException 
     */
    protected HttpURLConnection openConnection(String strUrl) throws IOException, KeyManagementException, NoSuchAlgorithmException {
        // The proxy string comes from the use case; null or empty means a direct connection.
        String proxy = mUseCase.getProxyAddress();
        return openConnection(strUrl, proxy);
    }

    /**
     * set connect option
     * @param strUrl connect url
     * @param proxyAddresss proxy address
     * @return connection
     * @throws KeyManagementException 
     * @throws NoSuchAlgorithmException 
     * @throws IOException 
     */
    protected HttpURLConnection openConnection(String strUrl, String proxyAddresss) throws IOException, KeyManagementException, NoSuchAlgorithmException {
        Proxy proxy = null;
        if(TextUtils.isEmpty(proxyAddresss) == false) {
            // Proxyは'ホスト:ポート'形式
            String addr = proxyAddresss;
            // Example: "host:3128" gives host "host" and port 3128, while "host" or "host:abc"
            // keep port 8080.
            int port = 8080; // デフォルトポート
            int startPos;
            startPos = proxyAddresss.indexOf(":");
            if(startPos >= 0) {
                // ':'より前をホストとする
                addr = proxyAddresss.substring(0, startPos);
                startPos++;
                // ':'より後をポートとする
            	try {
                    port = Integer.parseInt(proxyAddresss.substring(startPos));
            	} catch (NumberFormatException e) {
            		// 数値に変換できない場合はデフォルトポート
            	}
            }
            proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(addr, port));
        }
        
        URL url = new URL(strUrl);
        HttpURLConnection con = proxy != null ? (HttpURLConnection) url.openConnection(proxy) : (HttpURLConnection) url.openConnection();
        // httpsの場合は証明書とホスト名を端末の既定の方法で検証する
        if(strUrl.contains("https:")){
        	// Each https connection gets its own TLS socket factory and the platform's default
        	// hostname verifier.
        	HttpsURLConnection    httpsConnection = (HttpsURLConnection)con;
            validateCertification(httpsConnection);
            HostnameVerifier hv = getDefaultHostnameVerifier();
            httpsConnection.setHostnameVerifier(hv);
        }

        if("POST".equals(mUseCase.getRequestMethod())) {
            // doOutput is required for getOutputStream() in post(); GET requests leave it off.
            con.setDoOutput(true);
            con.setDoInput(true);
        }
        con.setUseCaches(false);
        con.setConnectTimeout(CONNECT_TIMEOUT); // タイムアウト
        con.setReadTimeout(READ_TIMEOUT);       // タイムアウト
        // The timeouts are 60 seconds to connect and 600000 ms, i.e. 10 minutes, to read.
        con.setRequestMethod(mUseCase.getRequestMethod());
        
        return con;
    }

	/**
	 * SSL証明書を端末の既定のトラストストアで検証する
	 *
	 * @param httpsConnection Connection
	 * @throws NoSuchAlgorithmException NoSuchAlgorithmException
	 * @throws KeyManagementException KeyManagementException
	 */
	private void validateCertification(
			HttpsURLConnection httpsConnection)
					throws NoSuchAlgorithmException, KeyManagementException {

		// TrustManagerを指定しない場合、既定のTrustManagerが証明書を検証する
		SSLContext sslcontext = SSLContext.getInstance("TLS");
		// Passing null key and trust managers makes init use the platform defaults, so server
		// certificates are checked against the device trust store.
		sslcontext.init(null, null, new SecureRandom());
		httpsConnection.setSSLSocketFactory(sslcontext.getSocketFactory());
	}

	/**
	 * 端末の既定のHostnameVerifier
	 * 証明書が接続先のホスト名のものである場合のみ許可する
	 * @return HostnameVerifier 
	 */
	private HostnameVerifier getDefaultHostnameVerifier() {
		return HttpsURLConnection.getDefaultHostnameVerifier();
	}
    
    /**
     * POSTデータを出力ストリームへ書き込む
     * @param os         OutputStream
     * @param postData   POSTする情報
     * @param uploadFile 送信するファイル(null: ファイルなし)
     * @throws IOException
     */
    protected void write(OutputStream os, String postData, File uploadFile) throws IOException {
        if(uploadFile != null){
        	FileInputStream fileStream = null;
        	DataOutputStream dos = null;
        	try{
	        	// key=value&key=value の各項目を1つずつ送る(項目なしの場合はファイルのみ)
	        	String[] fields = TextUtils.isEmpty(postData) ? new String[0] : postData.split("&");
	        	String file = uploadFile.getName();
	        	String lineEnd = "\r\n";
	        	String twoHyphens = "--";
	        	String boundary =  "*****";
	        	
	            int bytesRead, bytesAvailable, bufferSize;
	            byte[] buffer;
	            int maxBufferSize = 1024*1024;
	    
	    		// writeBytes keeps only the low byte of each char, so the UTF-8 bytes are re-read
	    		// as ISO-8859-1 chars; that way writeBytes sends the file name as UTF-8 bytes.
	    		String encodedFileName = new String(file.getBytes("utf-8"), "iso-8859-1");
	
	    		StringBuilder sb = new StringBuilder();	      
	    		for (String field : fields) {
	    			String[] valId = field.split("=", 2);
	    			sb.append(twoHyphens + boundary + lineEnd);
	    			sb.append("Content-Disposition: form-data; name=\"" + valId[0] + "\"" + lineEnd);
	    			sb.append(lineEnd);
	    			// The value is written exactly as PostDataBuilder produced it, still
	    			// URL-encoded.
	    			sb.append(valId[1]);
	    			sb.append(lineEnd);
	    		}
	    		sb.append(twoHyphens + boundary + lineEnd);
	    		sb.append("Content-Disposition: form-data; name=\"file\";"
	    				+ "filename=\"" + encodedFileName + "\"" + lineEnd);
	    		sb.append(lineEnd);
	    		fileStream = new FileInputStream(uploadFile);
	    		StringBuilder lastbuilder = new StringBuilder();	
		        // The closing delimiter "--*****--" follows the file bytes and ends the body.
		        lastbuilder.append(lineEnd + twoHyphens + boundary + twoHyphens + lineEnd);
		        dos = new DataOutputStream(os);
		        dos.writeBytes(sb.toString());	
	    		bytesAvailable = fileStream.available();
	    		// Each pass reads at most 1 MiB, sized by available(). Once available() reports 0,
	    		// the read asks for 0 bytes, returns 0 and ends the loop. An empty file adds no
	    		// bytes.
	    		bufferSize = Math.min(bytesAvailable, maxBufferSize);
	    		buffer = new byte[bufferSize]; 
	    		bytesRead = fileStream.read(buffer, 0, bufferSize);
		        
		        while (bytesRead > 0) {  
		        	dos.write(buffer, 0, bytesRead);  
		        	bytesAvailable = fileStream.available();  
		        	bufferSize = Math.min(bytesAvailable, maxBufferSize);  
		        	bytesRead = fileStream.read(buffer, 0, bufferSize);  
		        }
			    
			    dos.writeBytes(lastbuilder.toString());
			      
        	} catch (UnsupportedEncodingException e) {
        		e.printStackTrace();
        	} finally {
        		// dos wraps os, so closing it also closes the request stream; the later close of
        		// os in post() ignores any error.
        		close(dos);
        		close(fileStream);
        	}        
        }else{
            PrintWriter out = null;
            try {
                out = new PrintWriter(os);
                out.print(postData);
                out.flush();
                // PrintWriter swallows IOExceptions, so checkError is the only way a failed write
                // reaches post() and turns into connect_error.
                if (out.checkError()) {
                    throw new IOException();
                }
            } finally {
                close(out);
            }
        }
    }

    /**
     * ストリームを閉じる
     * @param closeable ストリーム
     */
    protected void close(Closeable closeable) {
        try {
            // Null is accepted, so callers can close streams that were never opened.
            if(closeable != null) closeable.close();
        } catch (IOException e) {
            // 閉じる際のエラーは無視する
        }
    }
    
    /**
     * 通信時のCharsetを取得する
     * @return Charset
     */
    protected String guessCharset() {
        // Always UTF-8; post() uses it to decode the response body.
        String charset = UTF_8;
        return charset;
    }
    
    /**
     * multipart/form-dataのBoundaryを生成する
     * @return Boundary
     */
    protected String generateBoundary() {
        // The 64 characters here feed a 40-character string, with each character picked by
        // java.util.Random.
        final String boundaryChars = "1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ-_";
        Random rand = new Random();
        String boundary = "";
        for(int i = 0; i < 40; i++){
            int pos = rand.nextInt(boundaryChars.length());
            boundary += boundaryChars.substring(pos, pos + 1);
        }
        return boundary;
    }
    
    /**
     * Create err message with code
     * @param msg message
     * @param code err code
     * @return err message
     */
    protected String createErrMessage(String msg, String code) {
        // Example: ("Not Found", "404") gives "Not Found(404)".
        return msg + "(" + code + ")";
    }
}
