/*
 * Drives ActivityError, ActivityWait and PdfOpener the way their callers do. Each static show
 * method starts an intent from the activity set with setCurrentActivity. Robolectric only records
 * started activities, so the test builds each screen from the recorded intent itself. It checks
 * the texts and buttons each screen shows, that reset closes a wait screen, that nothing starts
 * without a current activity, and the view intent PdfOpener produces once its asynchronous work
 * has finished.
 */
package com.tcs.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.atomic.AtomicBoolean;

import app.ui.PdfOpener;

/**
 * A27: the error and wait dialogs as their callers open and close them, and the help PDF.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    @Test
    public void errorWaitAndHelpPdf() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();

        // an error the user may close; an unknown station code falls back to APP_ERR_NOSPEC
        ActivityError.setCurrentActivity(caller);
        new ActivityError().showError(ActivityError.ErrorCode.APP_ERR_TRAIN_MAX);
        Intent shown = shadowOf(caller.getApplication()).getNextStartedActivity();
        assertEquals(1002, shown.getIntExtra("error", 0));
        // turned, the screen is made anew and still shows the error
        ActivityController<ActivityError> screen = Robolectric.buildActivity(ActivityError.class, shown).setup().recreate();
        ActivityError error = screen.get();
        assertEquals(caller.getString(R.string.APP_ERR_TRAIN_MAX), ((TextView) error.findViewById(R.id.textErrorT)).getText().toString());
        Button ok = error.findViewById(R.id.btnOk);
        assertEquals(caller.getString(R.string.textErrorOkNoCritical), ok.getText().toString());
        ok.performClick();
        assertTrue(error.isFinishing());
        // a closed error screen leaves the next error to be shown
        screen.pause().stop().destroy();
        new ActivityError().showErrorByCode(69);
        assertEquals(2000, shadowOf(caller.getApplication()).getNextStartedActivity().getIntExtra("error", 0));

        // a yes/no question, closed again by reset()
        ActivityWait.setCurrentActivity(caller);
        AtomicBoolean yes = new AtomicBoolean();
        // Y and N label the yes and no buttons; the yes listener records its click.
        ActivityWait.showWaitYesNo("H", "T", v -> yes.set(true), "Y", v -> { }, "N", null);
        // a second call before the first window is up leaves that one as asked
        ActivityWait.showWaitWithButton("H2", "T2", ActivityWait.WaitType.TCS_WAIT_TYPE_BUTTON, v -> { }, "OK", null);
        // Only one intent is taken here, and it carries the yes/no question.
        ActivityWait wait = Robolectric.buildActivity(ActivityWait.class,
                shadowOf(caller.getApplication()).getNextStartedActivity()).setup().get();
        assertEquals(View.GONE, wait.findViewById(R.id.progressWait).getVisibility());
        assertEquals(View.GONE, wait.findViewById(R.id.btnOk).getVisibility());
        Button yesButton = wait.findViewById(R.id.btnYes);
        assertEquals("Y", yesButton.getText().toString());
        yesButton.performClick();
        assertTrue(yes.get());
        ActivityWait.reset();
        // reset finishes the open wait screen from outside it.
        assertTrue(wait.isFinishing());
        // a plain wait shows only the progress
        ActivityWait.showWaitReturn("H", "T", null);
        wait = Robolectric.buildActivity(ActivityWait.class,
                shadowOf(caller.getApplication()).getNextStartedActivity()).setup().get();
        assertEquals(View.VISIBLE, wait.findViewById(R.id.progressWait).getVisibility());
        assertEquals(View.GONE, wait.findViewById(R.id.btnYes).getVisibility());
        ActivityWait.reset();
        // with no screen to open them from, the wait windows are not shown
        ActivityWait.setCurrentActivity(null);
        ActivityWait.showWaitReturn("H", "T", null);
        ActivityWait.showWaitYesNo("H", "T", v -> { }, "Y", v -> { }, "N", null);
        // Three show calls so far have yielded the two intents taken above, so an empty queue here
        // also confirms that the showWaitWithButton call started nothing.
        assertNull(shadowOf(caller.getApplication()).getNextStartedActivity());

        // the help PDF is copied out of the assets and handed to a viewer through the FileProvider
        new PdfOpener(caller, "tcsrc_guide_en").openFile();
        Intent view = null;
        // Up to 200 rounds of 20 ms, about 4 s, idling the main looper each round so a result
        // posted back can start the viewer.
        for (int i = 0; i < 200 && view == null; i++) {
            ShadowLooper.idleMainLooper();
            view = shadowOf(caller.getApplication()).getNextStartedActivity();
            if (view == null) sleep();
        }
        assertNotNull(view);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals("content://com.tcs.app.provider/documents/tcsrc_guide_en.pdf", view.getData().toString());
        // The read grant lets the outside viewer open the provider's file.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    /**
     * Wraps InterruptedException so the test method need not declare it.
     */
    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
