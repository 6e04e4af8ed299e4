package jp.co.quarorex.sppmbizapps.bizchat;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import jp.co.quarorex.sppmbizapps.bizchat.activity.SplashActivity;
import jp.co.quarorex.sppmbizapps.bizchat.activity.WearStartActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README): the stand-in server on port 8080, then the app from its launcher activity,
 * each activity and service it starts created in turn, until it waits for the user.
 * Run: mvn -q test -Dtest=Start#start (the phone) or -Dtest=Start#watch (the watch)
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTestBase {

    @Override
    protected int port() {
        return 8080;
    }

    @Test
    public void start() throws Exception {
        settle(Robolectric.buildActivity(SplashActivity.class).setup().get(), "target/screen.png");
    }

    /** The watch's start: the phone signed in as taro through its login screen, then the watch asks it for its talks. */
    @Test
    public void watch() throws Exception {
        firstLogin();
        settle(Robolectric.buildActivity(WearStartActivity.class).setup().get(), "target/watch.png");
    }

    private void settle(Activity activity, String path) throws Exception {
        for (long quiet = System.currentTimeMillis() + 5000; System.currentTimeMillis() < quiet; Thread.sleep(50)) {
            idle();
            runServices();
            Intent intent = shadowOf(app).getNextStartedActivity();
            if (intent != null) {
                activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Activity.class), intent).setup().get();
                quiet = System.currentTimeMillis() + 5000;
            }
        }
        View screen = activity.getWindow().getDecorView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File(path).getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Activity: " + activity.getClass().getName());
        System.out.println("Texts: " + texts(screen));
        System.out.println("Screenshot: " + png);
    }
}
