/*
 * Drives ActivityItemPicture and ImagePreloader against a StationStandIn joined through
 * StandInLink, checking that a picked or photographed picture passes through the cropper, is sent
 * as a 600x200 image, and can be fetched back or removed. Every test starts from connect(), which
 * adds one locomotive and waits until the train list holds it; close() ends the connection and
 * stops the station. Activities are built with Robolectric, and the results for the gallery,
 * camera and cropper requests are fed back by hand through ShadowActivity, one step after another
 * as a user would cause them. Waits go through StandInLink.await, which pumps the main looper
 * until a condition holds.
 */
package com.tcs.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.function.Function;

import app.core.Accessory;
import app.core.Locomotive;
import app.core.TcsManager;

/** A9: a gallery picture cropped 3:1, scaled to 600x200, uploaded to the stand-in, fetched back and removed. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PictureTest {
    /**
     * Created anew for every test in connect(); close() needs it set, so a failure inside the
     * constructor leaves close() with nothing to close.
     */
    private StandInLink link;
    private Locomotive train;

    @Before
    public void connect() throws Exception {
        link = new StandInLink();
        // Photos are switched on before any screen opens; gatesAndTheAccessoryBranch shows that
        // ActivityItemPicture finishes at once when this flag is off.
        TcsManager.setShowPhotos(true);
        TcsManager.getSession().sendTrainAdd(new Locomotive("Steam 310", 3, 28, 1, 5, 0));
        // The list request is sent again on every poll, so a list reply that came before the add
        // was stored is not the last one seen; the loop ends once exactly one train is known.
        StandInLink.await(() -> {
            TcsManager.getSession().sendListTrains(Locomotive.LocoType.NONE, 0);
            return TcsManager.getTrains().size() == 1;
        });
        // The only train: its id becomes the TrainID extra in open(), and its image is where a
        // saved picture is expected.
        train = TcsManager.getTrains().get(0);
    }

    @After
    public void close() throws Exception {
        link.close();
    }

    /**
     * Builds the picture screen for the connected train through the full create, start and resume
     * cycle, so its buttons can be clicked at once.
     */
    private ActivityItemPicture open() {
        return Robolectric.buildActivity(ActivityItemPicture.class, new Intent("TrainPicture")
                .putExtra("TrainID", train.getLocoId())).setup().get();
    }

    @Test
    public void galleryPictureIsCroppedScaledUploadedAndRemoved() throws Exception {
        // 1200x800: red top, green middle band of 1200x400, blue bottom
        Bitmap source = Bitmap.createBitmap(1200, 800, Bitmap.Config.ARGB_8888);
        // Each clipRect narrows the clip further, so the first draw fills all 800 rows red, the
        // second repaints rows 200 to 799 green, and the third repaints rows 600 to 799 blue,
        // leaving green only in rows 200 to 599.
        Canvas c = new Canvas(source);
        c.drawColor(Color.RED);
        c.clipRect(0, 200, 1200, 800);
        c.drawColor(Color.GREEN);
        c.clipRect(0, 600, 1200, 800);
        c.drawColor(Color.BLUE);
        ActivityItemPicture picture = open();
        // The file sits in the screen's cache directory so the gallery result can point at it with
        // a plain file Uri.
        File file = new File(picture.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            source.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // Load starts a chooser, and the real ACTION_GET_CONTENT intent is wrapped inside it as
        // EXTRA_INTENT, which is why the action is read from the extra.
        picture.findViewById(R.id.btnLoad).performClick();
        ShadowActivity shadow = shadowOf(picture);
        ShadowActivity.IntentForResult gallery = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) gallery.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // Answering the gallery request with the file's Uri is what makes the screen start the
        // cropper, checked by its request code next.
        shadow.receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));

        ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
        assertEquals(CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE, crop.requestCode);
        // The cropper is run from the very intent the screen sent; the second child of its root
        // layout is clicked as its done control, and the result it sets is read back.
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        ViewGroup screen = (ViewGroup) ((ViewGroup) cropper.findViewById(android.R.id.content)).getChildAt(0);
        screen.getChildAt(1).performClick();
        Intent cropped = shadowOf(cropper).getResultIntent();
        // A 3:1 window over 1200x800 is at most 1200x400; centred, it covers source rows 200 to
        // 599, so band rows 2, 200 and 397 map to rows 202, 400 and 597, all green.
        Bitmap band = BitmapFactory.decodeStream(new java.io.FileInputStream(CropImage.getActivityResult(cropped).getUri().getPath()));
        assertEquals(1200, band.getWidth()); // the middle 3:1 band
        assertEquals(400, band.getHeight());
        for (int y : new int[]{2, 200, 397}) {
            int px = band.getPixel(600, y);
            assertTrue(Color.green(px) > 200 && Color.red(px) < 50 && Color.blue(px) < 50);
        }
        // The cropper's own result code and intent go back to the picture screen as its answer to
        // the crop request.
        shadow.receiveResult(crop.intent, shadowOf(cropper).getResultCode(), cropped);

        // Save is expected to scale the 1200x400 crop to 600x200, still 3:1, and leave the encoded
        // bytes on the train; their length is kept for comparison with the fetched copy.
        picture.findViewById(R.id.btnSave).performClick();
        byte[] sent = train.getImage();
        Bitmap saved = BitmapFactory.decodeByteArray(sent, 0, sent.length);
        assertEquals(600, saved.getWidth());
        assertEquals(200, saved.getHeight());

        // fetched back in ranges by the preloader while photos are on
        train.setImage(null);
        // Clearing the image first means only a reply from the station can set it again; the wait
        // compares its length with the bytes that were sent.
        new ImagePreloader(picture).requestTrainImage(train);
        StandInLink.await(() -> train.getImage() != null && train.getImage().length == sent.length);

        // A second screen removes the picture and saves, then the preloader is asked again and
        // must leave the image null.
        ActivityItemPicture again = open();
        again.findViewById(R.id.btnRemove).performClick();
        again.findViewById(R.id.btnSave).performClick();
        train.setImage(null);
        new ImagePreloader(picture).requestTrainImage(train);
        // An absent picture gives nothing to wait for, so the looper is pumped, the test sleeps
        // 300 ms for any reply, and pumps again before checking that nothing was stored.
        StandInLink.await(() -> true);
        Thread.sleep(300);
        StandInLink.await(() -> true);
        assertNull(train.getImage());
    }

    /** Pictures already on the station arrive whole in the control window, also when the list is sent again meanwhile. */
    @Test
    public void picturesOnTheStationArriveWholeInTheControlWindow() throws Exception {
        // A fixed seed gives the same sizes and bytes on every run; each picture is 25000 to 31999
        // bytes long.
        Random random = new Random(46);
        // Maps each train or accessory name to the exact bytes uploaded for it, which the final
        // checks compare against.
        Map<String, byte[]> pictures = new HashMap<>();
        TcsManager.getSession().sendTrainAdd(new Locomotive("Mallard", 4468, 28, 1, 5, 0));
        TcsManager.getSession().sendAccSave(new Accessory(0, "Water tower", 5, Accessory.Category.HOUSE, 5, 8));
        TcsManager.getSession().sendAccSave(new Accessory(0, "Goods shed", 6, Accessory.Category.HOUSE, 5, 8));
        // The loop asks for the train list each round and ends only when both the train and the
        // accessory lists hold two entries.
        StandInLink.await(() -> {
            TcsManager.getSession().sendListTrains(Locomotive.LocoType.NONE, 0);
            return TcsManager.getTrains().size() == 2 && TcsManager.getAccessories().size() == 2;
        });
        Function<String, byte[]> picture = name -> {
            byte[] p = new byte[25000 + random.nextInt(7000)];
            random.nextBytes(p);
            pictures.put(name, p);
            return p;
        };
        for (Locomotive t : TcsManager.getTrains()) {
            t.setImage(picture.apply(t.getName()));
            // Each upload sends the whole picture, from offset 0 with its full length.
            TcsManager.getSession().sendTrainImageAdd(t, 0, t.getImage().length);
        }
        for (Accessory a : TcsManager.getAccessories()) {
            a.setData(picture.apply(a.getName()));
            TcsManager.getSession().sendAccImageAdd(a, 0, a.getData().length);
        }
        // Clearing only the app's lists leaves the pictures on the station, so whatever is seen
        // later must have been fetched again.
        TcsManager.getTrains().clear();         // as a phone that connects now: the station holds the pictures
        TcsManager.getAccessories().clear();

        // Opening the tabs screen starts the loading; the list request that follows arrives while
        // it runs, and the wait still needs every train's bytes to match exactly.
        ActivityTabsFragment tabs = Robolectric.buildActivity(ActivityTabsFragment.class).setup().get();
        TcsManager.getSession().sendListTrains(Locomotive.LocoType.NONE, 0);   // sent again while they load
        StandInLink.await(() -> TcsManager.getTrains().size() == 2 && TcsManager.getTrains().stream()
                .allMatch(t -> Arrays.equals(pictures.get(t.getName()), t.getImage())));
        ((ViewPager) tabs.findViewById(R.id.view_pager)).setCurrentItem(1);
        // Accessory pictures are checked only after the pager is moved to page 1; the wait then
        // expects both accessories' data to equal the uploaded bytes.
        StandInLink.await(() -> TcsManager.getAccessories().size() == 2 && TcsManager.getAccessories().stream()
                .allMatch(a -> Arrays.equals(pictures.get(a.getName()), a.getData())));
    }

    /** A reset when every train and accessory has its picture leaves the preloader idle, so a later reset fetches a removed one. */
    @Test
    public void aResetAfterEveryPictureStillLoads() throws Exception {
        // Three bytes are enough here: the test is about whether loading starts again, not about
        // picture size.
        byte[] bytes = {1, 2, 3};
        TcsManager.getSession().sendAccSave(new Accessory(0, "Lamp", 4, Accessory.Category.LIGHT, 1, 8));
        StandInLink.await(() -> TcsManager.getAccessories().size() == 1);
        Accessory lamp = TcsManager.getAccessories().get(0);
        train.setImage(bytes);
        lamp.setData(bytes);
        TcsManager.getSession().sendTrainImageAdd(train, 0, bytes.length);
        TcsManager.getSession().sendAccImageAdd(lamp, 0, bytes.length);
        // A bare Activity is enough to host the preloader.
        ImagePreloader loader = new ImagePreloader(Robolectric.buildActivity(Activity.class).setup().get());
        // This first pair of resets runs while every train and accessory already has its picture,
        // so there is nothing to fetch; idling the looper lets that pass end.
        loader.resetTrainLoading();
        loader.resetAccessoryLoading();
        ShadowLooper.idleMainLooper();
        // Dropping both pictures and resetting again must start a new pass that fetches the three
        // bytes back from the station.
        train.setImage(null);
        lamp.setData(null);
        loader.resetTrainLoading();
        loader.resetAccessoryLoading();
        StandInLink.await(() -> train.getImage() != null && train.getImage().length == 3
                && lamp.getData() != null && lamp.getData().length == 3);
    }

    @Test
    public void gatesAndTheAccessoryBranch() {
        // The screen must finish at once with photos off, and again with hardware version bytes
        // {0, 4, 17}.
        TcsManager.setShowPhotos(false); // the photos pref
        assertTrue(open().isFinishing());
        TcsManager.setShowPhotos(true);
        TcsManager.getSelectedDevice().setHardwareVersion(new byte[]{0, 4, 17});
        assertTrue(open().isFinishing());
        // Set back to the version StandInLink gives the device, so the remaining screens open
        // normally.
        TcsManager.getSelectedDevice().setHardwareVersion(new byte[]{2, 3, 0});

        // the camera writes to a FileProvider file; its result goes to the cropper
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // With CAMERA granted beforehand, the click is expected to start the capture request
        // straight away.
        ActivityItemPicture camera = open();
        camera.findViewById(R.id.btnCamera).performClick();
        ShadowActivity.IntentForResult cancelled = shadowOf(camera).getNextStartedActivityForResult();
        // A cancelled capture must not start the cropper, so no further activity is queued.
        shadowOf(camera).receiveResult(cancelled.intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(camera).getNextStartedActivityForResult()); // no photo, nothing to crop
        camera.findViewById(R.id.btnCamera).performClick();
        ShadowActivity.IntentForResult shot = shadowOf(camera).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        // The output Uri uses the app's provider authority; after an OK result with no data the
        // cropper's source must be this same Uri, since the photo lies in that file rather than in
        // the result intent.
        Uri photo = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.tcs.app.provider", photo.getAuthority());
        shadowOf(camera).receiveResult(shot.intent, Activity.RESULT_OK, null);
        assertEquals(photo, shadowOf(camera).getNextStartedActivityForResult().intent.getParcelableExtra("CROP_IMAGE_EXTRA_SOURCE"));

        // Added straight to the list with id 9, the id that the AccessoryPicture intent names.
        Accessory lamp = new Accessory(9, "Lamp", 9, Accessory.Category.NONE, 1, 8);
        TcsManager.getAccessories().add(lamp);
        // The pending bytes are set before the screen is built, and with them the accessory screen
        // must stay open.
        ActivityItemPicture.setPendingBitmapBytes(new byte[]{1}); // a template picture on an accessory
        ActivityItemPicture picture = Robolectric.buildActivity(ActivityItemPicture.class,
                new Intent("AccessoryPicture").putExtra("AccessoryID", 9)).setup().get();
        assertTrue(!picture.isFinishing());
    }
}
