/*
 * Runs one request on a loader background thread and hands back a PostResultBase. loadInBackground
 * builds a fresh PostExecutor from the stored use case and records either the response text or the
 * exception, so it never throws. The typed overload then maps that JSON onto a subclass the caller
 * gives, using Gson. The last delivered result is cached in mResult, redelivered on start and
 * dropped on reset, so setPostUseCase must be called before the first load.
 */
package jp.co.quarorex.serverconnectlibrary;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.text.TextUtils;

import com.google.gson.Gson;

/**
 * サーバへリクエストし、生成したResultBeanを返す
 * 
 * @param <T> ResultBean型
 *
 */
public class PostManager<T extends PostResultBase> extends AsyncTaskLoader<PostResultBase> {
    private static final String TAG = "PostManager";
    private Context mContext;
    /**
     * UseCase
     */
    private PostUseCaseInterface mPostUseCase;
    /**
     * Common result bean
     */
    private PostResultBase mResult;

    public PostManager(Context context) {
        super(context);
        mContext = context;
    }

    public PostManager(Context context, PostUseCaseInterface postUseCase) {
        super(context);
        mContext = context;
        setPostUseCase(postUseCase);
    }

    /**
     * 受け取った結果を記録し、UIスレッドに送信します。
     * @param result ResultBean
     */
    @Override
    public void deliverResult(PostResultBase result) {
        if (isReset()) {
            // すでにロードがresetされ、結果を気にしない場合
            // 何もしません。
            return;
        }
        
        // The result is cached so that onStartLoading can redeliver it without a new request.
        mResult = result;
        
        super.deliverResult(result);
    }
    
    /**
     * ローダーが停止されたら、このメソッドはコールされます。 ロードをcancelします。
     * 
     */
    @Override
    protected void onStopLoading() {
        // 現在のデータの作業を停止します。
        cancelLoad();
    }

    /**
     * 開始する時にキャッシュされている結果を返します。
     * 
     */
    @Override
    protected void onStartLoading() {
        if(mResult != null) {
            deliverResult(mResult);
        }
        // A new request runs only when there is no cached result or a content change was
        // signalled.
        if(takeContentChanged() || mResult == null) {
            forceLoad();   // AsyncTaskLoaderの非同期メソッドloadInBackground実行
        }
    }

    /**
     * ロードがreset状態に切り替わったら、このメソッドはコールされます。
     * 
     */
    @Override
    protected void onReset() {
        super.onReset();

        // 必要に応じて停止
        onStopLoading();
        
        // Clearing the cache makes the next start load again.
        mResult = null;
    }
    
    /**
     * UseCaseセット
     * @param postUseCase UseCase
     */
    public void setPostUseCase(PostUseCaseInterface postUseCase) {
        mPostUseCase = postUseCase;
    }

    /**
     * textデータを取得
     * @return レスポンスデータ
     */
    @Override
    public PostResultBase loadInBackground() {
        PostResultBase result = new PostResultBase();
        try {
            // A fresh executor for each load keeps no mUrl or mResponse from an earlier request.
            PostExecutor executor = new PostExecutor(mContext, mPostUseCase);
            result.setResultData(executor.post());
            result.setConnectSuccess(true);
        } catch (Exception e) {
            e.printStackTrace();
            result.setConnectError(e);
            result.setConnectSuccess(false);
        }
        return result;
    }
    
    /**
     * レスポンスを指定したクラスに変換して取得
     * @param clazz 変換先のクラス
     * @return レスポンスデータ
     */
    @SuppressWarnings({ "unchecked", "hiding" })
	public <C extends T> C loadInBackground(Class<C> clazz) {
        PostResultBase result = loadInBackground();
        if(result.isConnectSuccess() && !TextUtils.isEmpty(result.getResultData())) {
            // The fields come from the server JSON; the success flag is set afterwards because
            // that JSON need not carry it.
            result = new Gson().fromJson(result.getResultData(), clazz);
            result.setConnectSuccess(true);
        } else {
            // On failure or an empty body, the base result is round-tripped through JSON to copy
            // its fields into an instance of clazz.
            result = new Gson().fromJson(new Gson().toJson(result), clazz);
            result.setConnectSuccess(false);
        }
        return (C) result;
    }
}
