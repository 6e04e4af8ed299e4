/*
 * An Activity that receives a URI, copies each of its query parameters into the extras of a new
 * Intent, and starts a follow-up Activity. Both first launch and later deliveries go through
 * doOnNextActivity, which calls the overridable setIntent to fill the new Intent and choose the
 * scheme for its data URI. The incoming URI's authority becomes that scheme, and the full incoming
 * URI travels along as the "uri" extra. The activity finishes itself as soon as it stops.
 */
package jp.co.quarorex.urlschemelibrary;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Set;

public class UrlSchemeReceiver extends Activity {

	/** 次アクティビティへ送るURIのキー	 */
	public static final String URI = "uri";
	/** schemeにクエリパラメータがない場合のデフォルト値	 */
	public static final String NO_QUERY_SCHEME = "no_query_scheme";
	/** Intentで渡されるAuth情報のキー	 */
	public static final String QUERY_AUTH = "auth";
	/** Intentで渡されるログインID情報のキー	 */
	public static final String QUERY_LOGIN_ID = "login_id";
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		doOnNextActivity(intent);
	}
	
	@Override
    public void onNewIntent(Intent intent) {
    	// onCreate only sees the launching Intent, so a URI delivered to an instance that is
    	// already running arrives here and must be forwarded the same way.
    	super.onNewIntent(intent);
		doOnNextActivity(intent);
    }

	private void doOnNextActivity(Intent intent) {
		Uri uri = intent.getData();
		// キーと値を追加したintent
        Intent nextIntent = new Intent();
        // クエリパラメータのキーとなる文字列のセットを取得
        Set<String> queryNameSet = uri.getQueryParameterNames();
        // nextIntentのデータ用のscheme
        String scheme_str = NO_QUERY_SCHEME;
        if(queryNameSet.size() > 0){
        	// キーのセットから文字列の配列を作る
            String[] queryNames = queryNameSet.toArray(new String[queryNameSet.size()]);
            // キーに対応する値を取得してMapにいれる
            HashMap<String, String> queryValueMap = new HashMap<String, String>();
    		for (String queryName : queryNames) {
    			// getQueryParameter returns only the first value of a name, so a repeated
    			// parameter forwards just its first value.
    			queryValueMap.put(queryName, uri.getQueryParameter(queryName));
    		}
        	scheme_str = setIntent(uri, nextIntent, queryNames, queryValueMap);
        }
        // intentのdataを設定する(新しいアプリ用にoriginalのURIを付けておく)
        nextIntent.setData(Uri.parse(scheme_str + "://?" + uri.getQuery()));
        nextIntent.putExtra(URI, uri.toString());
        // setFlags replaces any flags set earlier, including those set inside setIntent.
        nextIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        
        // startActivity throws ActivityNotFoundException when no installed activity accepts the
        // built scheme. The user then sees a toast instead of a crash.
        try {
        	startActivity(nextIntent);
        } catch (ActivityNotFoundException e) {
			e.printStackTrace();
			Toast.makeText(UrlSchemeReceiver.this, getString(R.string.app_not_installed_schemelib), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Finishing once hidden keeps this pass-through screen out of the back stack behind the
	 * started activity.
	 */
	@Override
	public void onStop(){
        super.onStop();
        // このActivityが終了してもいいので、finishする
        finish();
	}
	
	/**
	 * 取得したクエリパラメータに応じたuriを次に開くアクティビティを開くintentにセットします。
	 *  必要な処理を行って次のActiviteへ渡すintentをnextIntentに適切にセットし、
	 *  nextIntentのdataとして使うURIを作るための文字列を返してください。
	 *  基本的にはqueryNamesやqueryValueMapを元にnextIntentを設定します。
	 *  
	 *  <pre>
	 * 仕様：↓のようなURIが来た時
	 * example://追加指定された値?&foo=foo.example&bar=bar.example
	 * このIntentは↑のURIから受け取ったパラメータを次のIntentにセットし、さらに
	 * 今回受け取ったURIを今回のIntentがstartActivityするIntentにセットします。
	 * また、↓のAndroidManifestをアクティビティに指定することで次のIntentは
	 * "追加指定された値"というschemeを受け取るActivityを開くようになります。
	 * 
	 * 次のActivity側
	 * ex.)
	 * 	追加指定された値：この時はlogin_idという値をアプリ内のwebサイトに渡したい
	 *  要は、webサイトの管理している会員IDなどを渡したいと考えたとします。
	 * 1.このJava部分(for文の下に値を追加する部分)。
	 * 	nextIntent.putExtra("登録された値", queryValueMap.get("追加指定された値"));
	 * 
	 * 2.サンプルプロジェクトのをコピーしてきて、Activityを作成した場合。
	 *  UrlSchemeReceiver2.Java部分(for文の下に値を追加する部分)
	 *  String auth = intent.getStringExtra(UrlSchemeReceiver.QUERY_AUTH);
	 * 	String loginId = intent.getStringExtra(UrlSchemeReceiver.QUERY_LOGIN_ID);
	 *   
	 * 3.ManifestをコピーしてきてActivityを指定した場合
	 * <activity
	 * 	android:name="packagename.hogehogeActivity"(適宜)
	 * 	android:label="@string/title_activity_url_scheme_receiver2"(適宜)
	 * 	android:launchMode="singleTask" >
	 *  // ↓schemeを変更したい場合はここをいじる
	 * 	<intent-filter>
	 * 		<action android:name="android.intent.action.VIEW" />
	 * 			
	 * 			<category android:name="android.intent.category.DEFAULT" />
	 * 			<category android:name="android.intent.category.BROWSABLE" />
	 * 				<data android:scheme="追加指定された値" />
	 * 			</intent-filter>
	 *  </activity>
	 *  </pre>
	 * 
	 * @param uri 今回の(Intent受け取り時の)uri
	 * @param nextIntent 先に説明した説明通り、このIntentに値を追加して、ユーザの意図した画面を開くための処理をしてください。
	 * @param queryNames queryパラメータのためのキーの配列。基本的にはforで処理するのが良い。
	 * @param queryValueMap 上のキーからとった値が入っている。基本的にはqueryNamesをforで回して、次のIntentに持って行く値を作る。
	 * @return Intent#setData(URI)のためのscheme文字列。
	 */
	public String setIntent(Uri uri, Intent nextIntent,
			String[] queryNames, HashMap<String, String> queryValueMap) {

		// ActionをACTION_VIEWにする(次のActivityのintent-filterに合わせる)
		nextIntent.setAction(Intent.ACTION_VIEW);
		nextIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// 次のActivityへ送る値をすべて送る
		int length = queryNames.length;
		// Keys come from a set, so each name is put once; a null value is stored as a null extra.
		for (int i=0; i<length; i++) {
			nextIntent.putExtra(queryNames[i], queryValueMap.get(queryNames[i]));
		}

		// 最終的にsetDataするためのscheme文字列を返す。
		return uri.getAuthority();
	}

}
