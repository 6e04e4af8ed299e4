/*
 * Shows the HTML text from the intent extra "html" in a full-screen WebView created in code.
 */
package jp.co.quarorex.navigationdrawerlibrary;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/*******************************************************
 *  Intentの"html"(ページの本文)を表示する画面
 *******************************************************/
public class HtmlActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        // The string is rendered as inline data decoded as UTF-8, not fetched from a URL, and no
        // base URL is given.
        webView.loadDataWithBaseURL(null, getIntent().getStringExtra("html"), "text/html", "UTF-8", null);
    }
}
