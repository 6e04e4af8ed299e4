package jp.co.quarorex.sppmbizapps.bizchat;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.StrictMode;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import butterknife.internal.DebouncingOnClickListener;

import jp.co.quarorex.sppmbizapps.bizchat.activity.CommentListActivity;
import jp.co.quarorex.sppmbizapps.bizchat.activity.LoginActivity;
import jp.co.quarorex.sppmbizapps.bizchat.activity.MainActivity;
import jp.co.quarorex.sppmbizapps.bizchat.activity.SplashActivity;
import jp.co.quarorex.sppmbizapps.bizchat.utils.BizchatApplication;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as its host would: the stand-in server in-process, the app's pref "server"
 * pointing at it, the install-time permissions granted, and each activity or service the app
 * starts built and started by {@link #next} / {@link #runServices}.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTestBase {

    /** Seeded users (stubs/stubserver/seed.json). */
    protected static final String CID = "demo", TARO = "taro", TARO_PW = "taro1234";

    protected StubServer server;
    protected Application app;

    @Before
    public void setUpApp() throws Exception {
        server = new StubServer(port(), "stubs/stubserver/seed.json").start();
        app = RuntimeEnvironment.getApplication();
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis()); // the device's clock shows today
        prefs().edit().putString("server", server.getUrl()).commit();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "robolectric-device");
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        BizchatApplication.initBaseInfo(app);
        // A new process, as on a device: no click of an earlier test pending in ButterKnife, no
        // FileProvider roots cached from an earlier test's app, and file:// links refused (API 24+).
        ReflectionHelpers.setStaticField(DebouncingOnClickListener.class, "enabled", true);
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        StrictMode.enableDeathOnFileUriExposure();
    }

    /** The stand-in server's port; 0 takes a free one. */
    protected int port() {
        return 0;
    }

    @After
    public void stopServer() {
        // As a new process next: no chat room open, so a comment fetch still under way drops its result.
        CommentListActivity.talkId = "";
        StrictMode.disableDeathOnFileUriExposure();
        server.stop();
    }

    protected android.content.SharedPreferences prefs() {
        return app.getSharedPreferences("baseInfo", Context.MODE_PRIVATE);
    }

    /** Runs the main looper until the condition holds (the app works on its own threads). */
    protected static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 60000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) fail("timed out");
                idle();
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the app has made no request to the server for a second: its syncs under way are done. */
    protected void quiet() {
        int[] asked = {-1};
        long[] since = {0};
        waitFor(() -> {
            if (server.requests() != asked[0]) {
                asked[0] = server.requests();
                since[0] = System.currentTimeMillis();
            }
            return System.currentTimeMillis() - since[0] > 1000;
        });
    }

    /** A slow server: the stand-in answers nothing for that long; returns once it is held. */
    protected void slowServer(long millis) throws InterruptedException {
        CountDownLatch held = new CountDownLatch(1);
        new Thread(() -> {
            synchronized (server) {
                held.countDown();
                try {
                    Thread.sleep(millis);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }).start();
        held.await();
    }

    /** Waits for the app to start an activity, checks its class and creates it as the host would. */
    protected <T extends Activity> ActivityController<T> started(Class<T> cls) {
        final Intent[] intent = new Intent[1];
        waitFor(() -> (intent[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(cls.getName(), intent[0].getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent[0]).setup();
        idle();
        return controller;
    }

    protected <T extends Activity> T next(Class<T> cls) {
        return started(cls).get();
    }

    /** Starts every service the app has asked for, until none is left. */
    protected void runServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            @SuppressWarnings("unchecked")
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Robolectric.buildService(cls, intent).create().startCommand(0, 0);
            idle();
        }
    }

    /** The launcher's route on a fresh install: splash, then the first-login screen. */
    protected LoginActivity launchFresh() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        return next(LoginActivity.class);
    }

    /** First login as taro through the login screen, up to the main screen. */
    protected MainActivity firstLogin() {
        logIn();
        return next(MainActivity.class);
    }

    /** Types taro's company id, id and password on a fresh start's login screen and taps login. */
    protected void logIn() {
        LoginActivity login = launchFresh();
        ((EditText) login.findViewById(R.id.cid_authlib)).setText(CID);
        ((EditText) login.findViewById(R.id.user_id_authlib)).setText(TARO);
        ((EditText) login.findViewById(R.id.password_authlib)).setText(TARO_PW);
        // Typed into last, the password field has the focus (Robolectric's getCurrentFocus is set, not found).
        shadowOf(login).setCurrentFocus(login.findViewById(R.id.password_authlib));
        login.findViewById(R.id.loginButton_authlib).performClick();
    }

    /** The texts shown on an activity's screen, in view order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return texts;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
