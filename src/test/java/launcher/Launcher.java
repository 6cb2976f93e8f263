/*
 * Runs as a single JUnit test with native graphics mode, so the decor view draws real pixels into
 * the bitmap. The server address is stored before the activity is built, so the activity's startup
 * already sees it. Whatever fails along the way, the server is stopped in finally.
 */
package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import app.ui.Screen;
import dk.alvelor.mymovies4forandroidfree.R;
import dk.alvelor.mymoviesforandroidcore.ui.activities.MainActivity;
import settings.SettingKey;
import standin.WebServiceStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): does the host's part and no more. It starts the stand-in web
 * service, points the app's server setting at it, starts the launcher activity through
 * create/start/resume, lets the main looper run, prints the screen that shows and writes a
 * screenshot to target/screenshots/launch.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws Exception {
        WebServiceStandIn server = new WebServiceStandIn();
        server.start();
        try {
            // commit writes synchronously, unlike apply, so the value is stored before
            // buildActivity runs.
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString(SettingKey.ServerUrl.name(), server.getBaseUrl()).commit();
            // try-with-resources closes the controller when the block ends.
            try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class)) {
                // visible attaches the window, so the decor view is laid out and has a size for
                // the bitmap below.
                controller.create().start().resume().visible();
                // Runs the tasks that startup posted to the main looper, such as fragment
                // transactions, before the container is inspected.
                shadowOf(Looper.getMainLooper()).idle();
                MainActivity activity = controller.get();
                Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                // A Screen fragment prints its enum name; any other fragment prints its toString,
                // and an empty container prints null.
                String screen = shown instanceof Screen ? ((Screen) shown).getScreen().name() : String.valueOf(shown);
                System.out.println("Web service stand-in: " + server.getBaseUrl());
                System.out.println("Screen shown: " + screen);
                View decor = activity.getWindow().getDecorView();
                Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
                decor.draw(new Canvas(bitmap));
                File dir = new File("target/screenshots");
                // mkdirs returns false when the folder already exists; that result is ignored.
                dir.mkdirs();
                File png = new File(dir, "launch.png");
                try (OutputStream out = new FileOutputStream(png)) {
                    // PNG is lossless, so the quality value 100 has no effect on the output.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("Screenshot: " + png.getPath());
            }
        } finally {
            // Runs even when startup or drawing throws, so the server never outlives the test.
            server.stop();
        }
    }
}
