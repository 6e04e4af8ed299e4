package jp.co.quarorex.serverconnectlibrary;

public class PostResultBase {
    /**
     * レスポンステキスト
     */
    private String mResultData;
    /**
     * エラー項目
     */
    private Throwable mConnectError;
    /**
     * 正常終了・異常終了
     */
    private boolean  mConnectSuccess;

    /**
     * レスポンス設定
     * @param result レスポンス
     */
    public void setResultData(String result) {
        this.mResultData = result;
    }
    
    /**
     * レスポンス取得
     * @return レスポンス取得
     */
    public String getResultData() {
        return mResultData;
    }
    
    /**
     * エラー設定
     * @param connectError Throwable
     */
    public void setConnectError(Throwable connectError) {
        this.mConnectError = connectError;
    }
    
    /**
     * エラー取得
     * @return エラー値
     */
    public Throwable getConnectError() {
        return mConnectError;
    }
    
    /**
     * 正常終了・異常終了
     * @param connectSuccess 正常終了の場合true、それ以外false（デフォルト）
     */
    public void setConnectSuccess(boolean connectSuccess) {
        this.mConnectSuccess = connectSuccess;
    }
    
    /**
     * 正常終了・異常終了取得
     * @return 正常終了、true: 正常終了
     */
    public boolean isConnectSuccess() {
        return mConnectSuccess;
    }
}
