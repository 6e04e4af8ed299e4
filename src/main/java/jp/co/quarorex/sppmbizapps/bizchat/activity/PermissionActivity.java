/*
 * Shows the permissions the app still needs and walks the user through granting them, closing
 * itself once nothing is left to do. onResume rebuilds the list from Utils.getRequiredPermissions,
 * plus a pseudo entry for background restriction when ConnectManager asks for it, and closes at
 * once if the list is empty. The OK button either requests the runtime permissions, opens the
 * background-restriction screen or closes. onRequestPermissionsResult then picks a settings
 * dialog, the background-restriction step or finishing. onActivityResult closes the screen when
 * the background-restriction screen returns.
 */
package jp.co.quarorex.sppmbizapps.bizchat.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import java.util.HashMap;
import java.util.Map;

import jp.co.quarorex.sppmbizapps.bizchat.R;
import jp.co.quarorex.sppmbizapps.bizchat.adapter.PermissionInfoAdapter;
import jp.co.quarorex.sppmbizapps.bizchat.datasaver.ConnectManager;
import jp.co.quarorex.sppmbizapps.bizchat.model.common.PermissionInfo;
import jp.co.quarorex.sppmbizapps.bizchat.model.common.PermissionInfos;
import jp.co.quarorex.sppmbizapps.bizchat.utils.Utils;

public class PermissionActivity extends Activity implements View.OnClickListener {
    /**
     * Request code passed to requestPermissions in onClick and matched in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_PERMISSIONS = 0x1;

    /**
     * Request code handed to ConnectManager.showRestrictBackground and matched in
     * onActivityResult.
     */
    private static final int REQUEST_RESTRICT_BACKGROUND = 0x2;

    private PermissionActivity mSelf = this;

    /**
     * Replaced on every updatePermissionGroups call; onClick turns it into the array of names it
     * requests.
     */
    private PermissionInfos mPermissionInfos = new PermissionInfos();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_permission_request);

        View button = findViewById(R.id.permission_ok);
        button.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        updatePermissionGroups();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void updatePermissionGroups() {
        synchronized (mPermissionInfos) {
            ListView listView = (ListView) findViewById(R.id.permission_list);

            mPermissionInfos = Utils.getRequiredPermissions(this);

            // Background restriction is listed as a pseudo permission entry
            ConnectManager connectManager = new ConnectManager(mSelf);
            if (connectManager.shouldShowRestrictBackground()) {
                // onClick passes every entry, this pseudo name included, to requestPermissions, so
                // the result loop skips this exact string rather than treating it as a platform
                // permission.
                mPermissionInfos.add(PermissionInfo.from("jp.co.quarorex.sppmbizapps.bizchat.restrict_background"));
            }

            //initialize Adapter to ListView
            PermissionInfoAdapter permissionInfoAdapter = new PermissionInfoAdapter(this, mPermissionInfos);
            listView.setAdapter(permissionInfoAdapter);

            // Nothing left to ask for, for example when every permission is held and background
            // restriction needs no attention, so the screen closes without being used.
            if (mPermissionInfos.isEmpty()) {
                finish();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Refreshes the list first so it matches the new grants before the next step is chosen.
        updatePermissionGroups();

        switch (requestCode) {
            case REQUEST_PERMISSIONS: {
                Map<String, Boolean> grantedMap = new HashMap<>();
                boolean deniedPermission = false;
                boolean askReopenPermission = false;
                // grantResults is read in step with permissions. The first denied permission
                // decides the outcome: if no rationale may be shown (the user chose not to be
                // asked again), the loop stops and the settings dialog follows; otherwise the
                // screen closes right away.
                for (int i = 0; i < permissions.length; i++) {
                    String permission = permissions[i];
                    if (permission.equals("jp.co.quarorex.sppmbizapps.bizchat.restrict_background")) continue;
                    int grantResult = grantResults[i];

                    if (grantResult == PackageManager.PERMISSION_DENIED) {
                        deniedPermission = true;
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(mSelf, permission)) {
                            askReopenPermission = true;
                            break;
                        } else {
                            finish();
                            return;
                        }
                    } else if (grantResult == PackageManager.PERMISSION_GRANTED) {
                        grantedMap.put(permission, true);
                    }
                }
                // The checks run in this order: the settings dialog first, then the
                // background-restriction screen, and finishing only when nothing was denied. For
                // example, if everything is granted and no restriction step is needed, the screen
                // closes.
                if (askReopenPermission) {
                    this.onNeverAskedPermissions();
                } else if (shouldShowRestrictBackground()) {
                    showRestrictBackground();
                } else if (!deniedPermission) {
                    finish();
                }
                break;
            }
        }
    }

    /**
     * Error dialog whose only button opens this app's detail page in system settings, where a
     * permission the user refused for good can still be granted.
     */
    public void onNeverAskedPermissions() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(mSelf);
        dialog.setTitle(R.string.error);
        dialog.setMessage(R.string.message_denied_parmission);
        dialog.setPositiveButton(R.string.setting, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        startActivity(createAppSettingsIntent(mSelf));
                        dialogInterface.dismiss();
                    }
                }
        );
        dialog.create().show();
    }

    @Nullable
    public Intent createAppSettingsIntent(Context context) {
        String packageName = context.getPackageName();
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", packageName, null);
            intent.setData(uri);
        } else {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
            intent.putExtra(Build.VERSION.SDK_INT == Build.VERSION_CODES.FROYO ? "pkg" : "com.android.settings.ApplicationPkgName", packageName);
        }

        if (context.getPackageManager().resolveActivity(intent, 0) == null) {
            intent = null;
        }

        return intent;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_RESTRICT_BACKGROUND:
                if (shouldShowRestrictBackground()) {
                    finish(); //close this screen.
                }
                break;
        }
        finish();
    }

    @Override
    public void onClick(View view) {
        if (!Utils.hasSelfPermissions(this, Utils.REQIRED_PERMISSIONS)) {
            String[] items = mPermissionInfos.toStringArray();
            ActivityCompat.requestPermissions(this, items, REQUEST_PERMISSIONS);
        } else if (shouldShowRestrictBackground()) {
            showRestrictBackground();
        } else {
            finish(); //close this screen.
        }
    }

    /**
     * Builds a new ConnectManager on each call, so the answer reflects the state at the moment of
     * asking.
     */
    private boolean shouldShowRestrictBackground() {
        ConnectManager connectManager = new ConnectManager(mSelf);
        return connectManager.shouldShowRestrictBackground();
    }

    private void showRestrictBackground() {
        ConnectManager connectManager = new ConnectManager(mSelf);
        connectManager.showRestrictBackground(this, REQUEST_RESTRICT_BACKGROUND);
    }

}
