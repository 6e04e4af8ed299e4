/*
 * Displays the open-source license list by inflating activity_licence; all of its content comes
 * from that layout.
 */
package jp.co.quarorex.sppmbizapps.bizchat.activity;

import android.app.Activity;
import android.os.Bundle;

import jp.co.quarorex.sppmbizapps.bizchat.R;

/**
 * 使用しているオープンソースライブラリとそのライセンスの一覧
 */
public class LicenceActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_licence);
    }
}
