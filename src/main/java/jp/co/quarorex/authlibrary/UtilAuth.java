/*
 * Static helpers for the authentication screens: they read the NFC tag ID from an intent as
 * uppercase hex, show a short toast, and show or dismiss a non-cancelable progress dialog. The
 * dialog is held in one static field, so showProgressDialog and cancelProgressDiarog work as a
 * pair. A second show overwrites the field, and after that only the newest dialog can be
 * dismissed.
 */
package jp.co.quarorex.authlibrary;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.widget.Toast;

/**
 * 認証ライブラリ共通の処理
 */
public class UtilAuth {
	/** 登録中に表示するプログレスダイアログ */
	private static ProgressDialog sProgressDialog;

	/**
	 * 検知したNFCタグのID(FeliCaのIDm)を16進数の大文字で返す。タグがない場合はnull
	 */
	public static String getIdm(Intent intent) {
		// Returns null when the intent carries no tag, for example an intent that was not raised
		// by NFC detection.
		Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		if (tag == null) {
			return null;
		}
		StringBuilder idm = new StringBuilder();
		for (byte b : tag.getId()) {
			// Each byte becomes two uppercase hex digits, and %X prints a negative byte as
			// unsigned. For example, bytes 0x01 and 0xAB give "01AB", and an 8-byte ID gives 16
			// characters.
			idm.append(String.format("%02X", b));
		}
		return idm.toString();
	}

	/**
	 * トースト表示
	 */
	public static void showToast(String message, Context context) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * プログレスダイアログ表示
	 */
	public static void showProgressDialog(Activity activity, String message) {
		// The new dialog replaces whatever reference the static field held before, and it is tied
		// to the activity passed in.
		sProgressDialog = new ProgressDialog(activity);
		sProgressDialog.setMessage(message);
		sProgressDialog.setCancelable(false);
		sProgressDialog.show();
	}

	/**
	 * プログレスダイアログを閉じる(UIスレッド以外からも呼べる)
	 */
	public static void cancelProgressDiarog() {
		// The null check covers a call before any show, and isShowing skips a dialog that is
		// already closed.
		if (sProgressDialog != null && sProgressDialog.isShowing()) {
			sProgressDialog.dismiss();
		}
	}
}
