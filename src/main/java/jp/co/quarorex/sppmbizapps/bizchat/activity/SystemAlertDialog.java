/*
 * Full-screen holder for one non-cancellable alert, chosen by the "receiver_key" string extra:
 * SPPM missing, data wipe, or APush registration failure. Back presses are swallowed, so the
 * dialog's single button is the only way out, and that button finishes the activity. The wipe case
 * also resets login state, empties three local tables and opens the first-login screen.
 */
package jp.co.quarorex.sppmbizapps.bizchat.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.Window;

import jp.co.quarorex.sppmbizapps.bizchat.R;
import jp.co.quarorex.sppmbizapps.bizchat.model.common.CommentInfo;
import jp.co.quarorex.sppmbizapps.bizchat.model.common.TalkInfo;
import jp.co.quarorex.sppmbizapps.bizchat.model.common.UserInfo;
import jp.co.quarorex.sppmbizapps.bizchat.utils.BizchatApplication;
import jp.co.quarorex.sppmbizapps.bizchat.utils.DateBaseHelper;
import jp.co.quarorex.sppmbizapps.bizchat.utils.Utils;

public class SystemAlertDialog extends Activity {

	private Activity mSelf = this;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Removes the window title so only the dialog shows; this call must come before any
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		AlertDialog.Builder builder = new AlertDialog.Builder(this)
		 	.setTitle(R.string.dialog_notice_title)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setCancelable(false);

		// The keys are the same strings used as broadcast actions, such as bizchat.need_sppm sent
		// by SplashActivity.
		switch (getIntent().getStringExtra("receiver_key")){
			case "bizchat.need_sppm":
				builder.setMessage(R.string.need_sppm_msg);
				builder.setNegativeButton(R.string.dialog_confirm_btn, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						mSelf.finish();
					}
				});
				break;
			case "bizchat.clear_data":
				builder.setMessage(R.string.wipe_flg_msg);
				builder.setNegativeButton(R.string.dialog_confirm_btn, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						SharedPreferences sp = getSharedPreferences("baseInfo",MODE_PRIVATE);
						// Clearing wipe_flg and initiated makes the next SplashActivity launch
						// take the login_first branch.
						sp.edit().putBoolean("wipe_flg", false).apply();
						sp.edit().putBoolean("initiated", false).apply();
						DateBaseHelper dataBaseHelper = Utils.openDataBaseHelper(mSelf, "on".equals(BizchatApplication.getBaseInfo(mSelf).getFlgEncryption()));
						// Talks, comments and users are emptied, so nothing cached from the
						// previous session remains.
						dataBaseHelper.clearData(TalkInfo.class);
						dataBaseHelper.clearData(CommentInfo.class);
						dataBaseHelper.clearData(UserInfo.class);
						startActivity(new Intent(mSelf,LoginActivity.class).setType("login_first"));
						mSelf.finish();
					}
				});
                break;
			case "bizchat.apush_register_failed":
				// Only this case replaces the generic notice title and uses the close label.
				builder.setTitle(getString(R.string.apush));
				builder.setMessage(getString(R.string.apush_registration_error));
				builder.setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						dialogInterface.dismiss();
						mSelf.finish();
					}
				});
                break;
			default:
				return;
		}

		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * Empty on purpose so the back key cannot leave without answering the dialog.
	 */
	@Override
	public void onBackPressed() {

	}

}
