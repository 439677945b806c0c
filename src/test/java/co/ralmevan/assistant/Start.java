/*
 * Runs the app start-up as a plain Java program and records each screen it reaches. main runs the
 * start test through JUnitCore. That test launches the app and goes from the sign-in screen to the
 * home tab, calling show at each stop. show idles the main looper, draws the window's decor view
 * into a bitmap, writes it as a PNG and prints the texts the screen shows. The AppProcess built
 * first is stopped in the finally block, so it is shut down even when a step throws.
 */
package co.ralmevan.assistant;

import static co.ralmevan.assistant.AppProcess.await;
import static co.ralmevan.assistant.AppProcess.visibleTexts;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.ralmevan.geclassifiedkit.R;
import com.ralmevan.geclassifiedkit.ui.AccountActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the stand-in servers and the app on them as Android starts it (the Application, then the
 * launcher activity from the manifest), under Robolectric. It saves each screen as a PNG and prints
 * its texts: the first screen (sign-in), then, signed in as start.user / start.password, the home
 * tab. Run: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=co.ralmevan.assistant.Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w411dp-h914dp")
public class Start {

    public static void main(String[] args) {
        // Set before the run starts, so the Robolectric runner created by JUnitCore already sees
        // it.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // The exit code is 0 only when every test passed; System.exit also ends the JVM even if
        // threads are still running.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        AppProcess app = new AppProcess();
        try {
            // launch returns the controller of the launcher activity; a user who is not yet signed
            // in is sent on from it to AccountActivity, which next returns.
            Activity main = AppProcess.launch().get();
            AccountActivity account = AppProcess.next(main, AccountActivity.class);
            show(account, "start-1-sign-in.png");

            // With no start.user or start.password system property, this signs in with the alice
            // account.
            AppProcess.submitSignIn(account, System.getProperty("start.user", "alice"), System.getProperty("start.password", "alice-pass"));
            // The sign-in activity finishes once sign-in succeeds, so waiting for that comes
            // before going back to main.
            await(account::isFinishing);
            AppProcess.back(account, main);
            RecyclerView home = main.findViewById(R.id.recycler_view);
            // The home list fills asynchronously; this waits until it holds more than three child
            // views.
            await(() -> home.getChildCount() > 3);
            // The pictures come in last.
            for (int i = 0; i < 50; i++) {
                // About one second in all: 50 rounds of a 20 ms sleep, each followed by an idle,
                // so image results posted from other threads run on the main looper before the
                // capture.
                Thread.sleep(20);
                AppProcess.idle();
            }
            show(main, "start-2-home.png");
        } finally {
            app.stop();
        }
    }

    private static void show(Activity activity, String name) throws Exception {
        AppProcess.idle();
        View root = activity.getWindow().getDecorView();
        // Uses the decor view's laid-out size; a width or height of zero would make createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The file goes to start.out if set, else buildDir, else target, relative to the working
        // directory.
        File file = new File(System.getProperty("start.out", System.getProperty("buildDir", "target")), name);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + activity.getTitle() + " (" + file + ")");
        for (String text : visibleTexts(root)) {
            System.out.println("   " + text);
        }
    }
}
