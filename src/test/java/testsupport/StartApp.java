package testsupport;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * The start command (README "Starting the app"), not a test of the app: its name keeps it out of
 * the normal test run.
 *
 *     mvn -B test -Dtest=StartApp [-Dstart.seconds=20]
 *
 * Starts the stand-in backend on loopback, launches the manifest's launcher activity in
 * Robolectric, lets the app run for start.seconds and saves each screen that comes to the front
 * as target/screens/NN-ScreenName.png (Robolectric's native graphics draw the window). The app's
 * log goes to the console. It does the host's part only: nothing is typed or tapped.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Rule
    public final AppRule app = new AppRule();

    private final File dir = new File("target/screens");
    private int count;

    @Test
    public void start() {
        ShadowLog.stream = System.out;
        dir.mkdirs();
        for (File old : dir.listFiles()) {
            old.delete();
        }
        System.out.println("Stand-in backend: " + app.backend().baseUrl());
        app.context().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityPreCreated(Activity activity, Bundle state) {
                ((FragmentActivity) activity).getSupportFragmentManager().registerFragmentLifecycleCallbacks(
                        new FragmentManager.FragmentLifecycleCallbacks() {
                            @Override
                            public void onFragmentResumed(FragmentManager manager, Fragment screen) {
                                save(activity.getWindow().getDecorView(), screen.getClass().getSimpleName());
                            }
                        }, false);
            }

            @Override public void onActivityCreated(Activity activity, Bundle state) { }
            @Override public void onActivityStarted(Activity activity) { }
            @Override public void onActivityResumed(Activity activity) { }
            @Override public void onActivityPaused(Activity activity) { }
            @Override public void onActivityStopped(Activity activity) { }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
            @Override public void onActivityDestroyed(Activity activity) { }
        });
        app.launch();
        app.idle(1000L * Integer.getInteger("start.seconds", 20));
    }

    /** Lays the window out at the display's size and draws it into a PNG. */
    private void save(View window, String name) {
        DisplayMetrics display = window.getResources().getDisplayMetrics();
        window.measure(View.MeasureSpec.makeMeasureSpec(display.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(display.heightPixels, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, display.widthPixels, display.heightPixels);
        Bitmap bitmap = Bitmap.createBitmap(display.widthPixels, display.heightPixels, Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File file = new File(dir, String.format("%02d-%s.png", ++count, name));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        System.out.println("Screen " + count + ": " + name + " -> " + file);
    }
}
