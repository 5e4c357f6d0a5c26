/*
 * Drives the template screen, ActivityTrainTemplates, under Robolectric against a TemplateServer
 * serving stubs/templates and a station reached through StandInLink. Before each test the server's
 * loco URL is put in the system property tcs.templates; after each test the link and server are
 * closed and the property cleared. Every test goes through firstRow, which waits for the three
 * loaded locos and the first row's picture. It then clicks rows and Save and checks the favourites
 * file, the info text and TcsManager's train list.
 */
package com.tcs.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import app.core.Locomotive;
import app.core.TcsManager;
import app.ui.FileStore;
import templates.TemplateServer;

/** A8: templates fetched from the template-server stand-in over pinned HTTPS, favourites, a train added to the station stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TemplatesTest {
    private StandInLink link;
    private TemplateServer server;

    @Before
    public void start() throws Exception {
        // The port argument is 0, so the URL is not built here but read back from the server with
        // getLocosUrl.
        server = new TemplateServer(new File("stubs/templates"), 0);
        System.setProperty("tcs.templates", server.getLocosUrl());
        link = new StandInLink();
    }

    @After
    public void stop() throws Exception {
        // Closing the link, stopping the server and clearing the property leaves no open socket or
        // setting behind for the next test in the same JVM.
        link.close();
        server.stop();
        System.clearProperty("tcs.templates");
    }

    /** Opens the screen, waits for the locos, picks the first manufacturer and waits for its row's picture. */
    private static TrainItemView firstRow(ActivityTrainTemplates a) throws Exception {
        // The templates sit in a non-public static list of LocoTemplateStore, read by reflection;
        // the reference is taken once, so the wait below only ends if the store adds to this same
        // list rather than replacing it.
        Field f = LocoTemplateStore.class.getDeclaredField("locomotives");
        f.setAccessible(true);
        List<?> locos = (List<?>) f.get(null);
        // StandInLink.await polls the condition until it holds; three locos are expected from the
        // stub data.
        StandInLink.await(() -> locos.size() == 3);
        LinearLayout list = a.findViewById(R.id.layoutTemplateList);
        assertEquals(3, list.getChildCount()); // manufacturers from the asset
        // Clicking the first manufacturer leaves a TrainItemView at position 0 whose image arrives
        // later, so the method returns only once the picture is set and callers can compare its
        // length.
        list.getChildAt(0).performClick();
        TrainItemView row = (TrainItemView) list.getChildAt(0);
        StandInLink.await(() -> row.getTrain().getImage() != null);
        return row;
    }

    @Test
    public void templateTrainIsAddedWithImageAndFunctions() throws Exception {
        // selAddress 12 is the address the form opens with; it is checked in editAddress and on
        // the train that is added.
        ActivityTrainTemplates a = Robolectric.buildActivity(ActivityTrainTemplates.class,
                new Intent().putExtra("selAddress", 12)).setup().get();
        TrainItemView row = firstRow(a);
        Locomotive template = row.getTrain();
        assertEquals("Steam 310", template.getName());

        row.performLongClick(); // a favourite, kept in the file TrainTemplates
        assertTrue(FileStore.readFileText(a, "TrainTemplates").contains("Steam 310"));
        // A second long press toggles the favourite off again, so the name must be gone from the
        // file.
        row.performLongClick();
        assertFalse(FileStore.readFileText(a, "TrainTemplates").contains("Steam 310"));

        row.performClick();
        assertEquals("12", ((TextView) a.findViewById(R.id.editAddress)).getText().toString());
        a.findViewById(R.id.btnCanc).performClick(); // Save
        // The test treats btnCanc becoming enabled again as the end of the add, after which the
        // info text must say adding is done.
        StandInLink.await(() -> a.findViewById(R.id.btnCanc).isEnabled());
        assertEquals(a.getString(R.string.txtTemplateInfoTrainAddingDone), ((TextView) a.findViewById(R.id.txtInfo)).getText().toString());
        // the train list that the app asks for after the release brings the function kinds back
        StandInLink.await(() -> TcsManager.getTrains().size() == 1
                && TcsManager.getTrains().get(0).getFunctionKind(1) == Locomotive.FunctionKind.LIGHT);
        Locomotive added = TcsManager.getTrains().get(0);
        // The added train carries address 12 from the intent and, from the template, LIGHT on
        // function 1 and SOUND on function 2.
        assertEquals(12, added.getNumber());
        assertEquals(Locomotive.FunctionKind.SOUND, added.getFunctionKind(2));
        // Clearing the image and asking ImagePreloader again checks that the picture can be
        // fetched for the new train; equal byte length with the template's image stands as the
        // test for the same picture.
        added.setImage(null);
        new ImagePreloader(a).requestTrainImage(added);
        StandInLink.await(() -> added.getImage() != null && added.getImage().length == template.getImage().length);
    }

    @Test
    public void aTrainOnTheDemoOrWithoutItsPictureIsAddedToTheEnd() throws Exception {
        // the demo adds it to its own list at once
        TcsManager.getSelectedDevice().setVersionCheckDisabled(true);
        ActivityTrainTemplates demo = Robolectric.buildActivity(ActivityTrainTemplates.class,
                new Intent().putExtra("selAddress", 13)).setup().get();
        firstRow(demo).performClick();
        demo.findViewById(R.id.btnCanc).performClick(); // Save
        assertTrue(demo.findViewById(R.id.btnCanc).isEnabled());
        assertEquals(13, TcsManager.getTrains().get(0).getNumber());
        // The demo flag is reset and the list emptied so the next part starts with no trains
        // against the station.
        TcsManager.getSelectedDevice().setVersionCheckDisabled(false);
        TcsManager.getTrains().clear();

        // the station gets one whose picture failed to load
        ActivityTrainTemplates a = Robolectric.buildActivity(ActivityTrainTemplates.class,
                new Intent().putExtra("selAddress", 12)).setup().get();
        TrainItemView row = firstRow(a);
        // Dropping the picture makes this a template whose image failed to load; it must still be
        // added.
        row.getTrain().setImage(null);
        row.performClick();
        a.findViewById(R.id.btnCanc).performClick();
        StandInLink.await(() -> a.findViewById(R.id.btnCanc).isEnabled());
        StandInLink.await(() -> TcsManager.getTrains().size() == 1);
        assertEquals(12, TcsManager.getTrains().get(0).getNumber());

        // with no session (the screen back after the app's process ended) the wait ends and Done closes
        StandInLink.processRestarted();
        ActivityTrainTemplates none = Robolectric.buildActivity(ActivityTrainTemplates.class,
                new Intent().putExtra("selAddress", 14)).setup().get();
        firstRow(none).performClick();
        none.findViewById(R.id.btnCanc).performClick();
        assertTrue(none.findViewById(R.id.btnCanc).isEnabled());
    }

    @Test
    public void imageOnlyModeHandsThePictureBack() throws Exception {
        // OnlyImage is passed as the string "true", not as a boolean extra.
        ActivityTrainTemplates a = Robolectric.buildActivity(ActivityTrainTemplates.class,
                new Intent().putExtra("OnlyImage", "true")).setup().get();
        TrainItemView row = firstRow(a);
        row.performClick();
        // In this mode a click finishes the screen and leaves the picture's bytes in
        // ActivityItemPicture's static pendingBitmapBytes, read by reflection because the field is
        // not public.
        assertTrue(a.isFinishing());
        Field pending = ActivityItemPicture.class.getDeclaredField("pendingBitmapBytes");
        pending.setAccessible(true);
        assertNotNull(pending.get(null));
    }
}
