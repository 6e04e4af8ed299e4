package jp.co.quarorex.serverconnectlibrary;

import java.io.File;

public interface PostUseCaseInterface {
    /**
     * サーバのURLを返す
     * @return サーバのURL
     */
    public String getServerUrl();
    
    /**
     * リクエストメソッドを返す（POST, GET)
     * @return リクエストメソッド
     */
    public String getRequestMethod();
    
    /**
     * リクエストヘッダー値を設定
     * @param builder Header builder
     */
    public void buildRequestHeader(RequestHeaderBuilder builder);
    
    /**
     * POSTデータを設定
     * @param builder データビルダー
     */
    public void buildPostData(PostDataBuilder builder);

    /**
     * 送信するファイルを取得
     * @return Post file, null: create none
     */
    public File buildPostFile();
    
    /**
     * proxyアドレス取得
     * @return : ex (192.168.0.99:999) proxyなし:null
     */
    public String getProxyAddress();
}
