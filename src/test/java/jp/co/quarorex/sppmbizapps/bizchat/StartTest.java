/*
 * Checks that a fresh launch settles on the login screen in first-login mode, marked by the intent
 * type "login_first", with its cid, user id and password fields visible.
 */
package jp.co.quarorex.sppmbizapps.bizchat;

import android.view.View;

import org.junit.Test;

import jp.co.quarorex.sppmbizapps.bizchat.activity.LoginActivity;

import static org.junit.Assert.assertEquals;

public class StartTest extends AppTestBase {

    @Test
    public void freshStartSettlesOnFirstLoginScreen() {
        LoginActivity login = launchFresh();
        assertEquals("login_first", login.getIntent().getType());
        for (int id : new int[]{R.id.cid_authlib, R.id.user_id_authlib, R.id.password_authlib}) {
            assertEquals(View.VISIBLE, login.findViewById(id).getVisibility());
        }
    }
}
