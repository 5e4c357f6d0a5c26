/*
 * Starts a StationStandIn through StationJobsTest, launches whichever activity the manifest names
 * as launcher, waits until the station list shows a row for TCS Station, then draws the window
 * into a PNG. stop() reuses StationJobsTest's teardown, so the station started here is stopped
 * after the test.
 */
package com.tcs.app;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: the station stand-in runs (answering DISCOVER on loopback), the app's launcher comes from
 * the manifest as Android starts it, shows the stations that discovery finds, and the screen is written
 * to target/start-example.png.  Run: mvn test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @After
    public void stop() throws Exception {
        new StationJobsTest().stop();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        StationJobsTest.startStation("0.4.16");
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher class is read from the launch intent rather than named, so the test follows
        // the manifest; that unchecked cast is why the warning is suppressed.
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        StationJobsTest.await(() -> StationListTest.row((ActivityDevices) activity, "TCS Station") >= 0);

        View screen = activity.getWindow().getDecorView();
        // Native graphics mode makes draw render real pixels; the bitmap takes the decor view's
        // laid-out size.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target", "start-example.png");
        // The target folder is created when absent so the file can be opened for writing.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen written to " + png.getAbsolutePath());
        assertTrue(png.length() > 0);
    }
}
