/*
 * Shows the installed app's version name and a fixed build label on an info screen, binding both
 * text views through ButterKnife.
 */
package jp.co.quarorex.sppmbizapps.bizchat.activity;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import jp.co.quarorex.sppmbizapps.bizchat.R;

public class AppInfoActivity extends Activity {
    @Bind(R.id.build_info)
    TextView buildInfoTextView;
    @Bind(R.id.version)
    TextView versionTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_info);
        ButterKnife.bind(this);
        // The version starts empty, so a failed package lookup leaves it empty.
        String ver = "";
        try {
            PackageManager packageManager = getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
            // String concatenation turns a null versionName into the text "null".
            ver += packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) { }
        versionTextView.setText("ver. " + ver);
        // The build label is a fixed string, not read from the package.
        buildInfoTextView.setText("build 17.10.051");
        versionTextView.setText(ver);
    }
}
