package com.tcs.app;

import app.core.Accessory;
import app.core.Locomotive;
import app.core.TcsManager;
import app.ui.AppSettings;
import app.ui.DeviceHolder;
import app.ui.ThrottleState;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.IOException;

/**
 * Activity for managing train and accessory pictures. The activity
 * allows the user to select an image from the device gallery, capture a new
 * photo with the camera, or choose a predefined image from application templates.
 *
 * Pictures loaded from the camera or the gallery are cropped before use.
 */
public class ActivityItemPicture extends AppCompatActivity
{
    /**
     * Permissions required by the activity.
     * The camera permission is only requested when taking a photo.
     */
    private static final String[] permissions = {Manifest.permission.CAMERA};
    /** Temporarily stored selected bitmap image data */
    private static byte [] pendingBitmapBytes = null;


    /////////////////////////////////////////////////////////////////////////////////
    // Variables

    /** Local application settings object */
    private AppSettings imageHelper = null;
    private TrainItemView trainPictureView = null;
    private Locomotive trainData = null;
    private TrainView accessoryPictureView = null;
    private Accessory accessoryData = null;
    /**
     * Holds the file URI given to the camera from captureImage until its result arrives. It is
     * cleared once read, so the same URI is never handed to the crop screen twice.
     */
    private Uri captureUri = null;

    /////////////////////////////////////////////////////////////////////////////////
    // Methods

    /**
     * Opens the system camera application to capture a new photo.
     */
    private void captureImage()
    {
        // Intent to open camera
        Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The photo goes into a uniquely named temp JPEG in the app's own external pictures
        // directory. The authority string must match the FileProvider configuration, and this
        // directory must be one of its shared paths, or getUriForFile throws.
        File mediaStorageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        try
        {
            // Photo path
            captureUri = FileProvider.getUriForFile(ActivityItemPicture.this, "com.tcs.app.provider", File.createTempFile("tmp_train_image_" + System.currentTimeMillis(), ".jpg", mediaStorageDir));
            // Permissions
            intentCamera.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // With EXTRA_OUTPUT the camera writes the full image to captureUri instead of
            // returning it in the result Intent. That is why request code 1 reads captureUri
            // rather than the returned data.
            intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);
            // Request code 1 routes the result to the camera branch of onActivityResult.
            startActivityForResult(intentCamera, 1);
        }
        catch (IOException e)
        {
            // If the temp file cannot be created, no camera is started and captureUri keeps its
            // previous value.
            e.printStackTrace();
        }
    }

    /**
     * Opens the system gallery application so the user can
     * select an existing image.
     */
    private void openGallery()
    {
        // Open gallery dialog
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // Request code 2 routes the result to the gallery branch, where the chosen URI is read
        // from data.getData().
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), 2);
    }

    /**
     * Alias for opening the gallery.
     */
    private void launchGalleryPicker()
    {
        openGallery();
    }

    /**
     * Stores temporary bitmap data that may be restored
     * when the activity resumes.
     *
     * @param bytes encoded bitmap data
     */
    public static void setPendingBitmapBytes(byte [] bytes)
    {
        // The field is static, so the bytes outlive this instance. The next onResume of any
        // instance consumes and clears them.
        pendingBitmapBytes = bytes;
    }

    /**
     * Saves the selected picture into train or accessory details.
     * After saving, the activity is closed.
     */
    private void saveItemAndFinish()
    {
        // The train branch is checked first. onCreate fills at most one of the train or accessory
        // pairs, so only one branch can apply.
        if ((trainData != null) && (trainPictureView != null) && (imageHelper != null))
        {
            // A null bitmap means Remove was pressed or no picture was ever loaded.
            if (imageBitmap != null)
            {
                // Convert bitmap to byte array
                trainData.setImage(imageHelper.encodeJpeg(imageBitmap));
                // Send train to central station
                trainData.sendImage(0, trainData.getImage().length);
            }
            else
            {
                // Without a bitmap the stored image is cleared instead of encoded, and nothing is
                // sent.
                trainData.setImage(null);
                trainData.deleteImage(true);
            }

            // Update image in train throttle data when version check is disabled
            if (TcsManager.getSelectedDevice() != null && TcsManager.getSelectedDevice().isVersionCheckDisabled())
            {
                // The cast throws ClassCastException if the user data is not a ThrottleState. A
                // null value simply skips the throttle update.
                ThrottleState throttleData = (ThrottleState) trainData.getUserData();
                if (throttleData != null)
                    throttleData.getTrain().setImage(imageBitmap);
            }
        }
        else if ((accessoryData != null) && (accessoryPictureView != null) && (imageHelper != null))
        {
            if (imageBitmap != null)
            {

                // This uses the same JPEG encoding as trains, and the encoded length goes with the
                // notify command.
                accessoryData.setData(imageHelper.encodeJpeg(imageBitmap));
                // Send accessory data to central station
                accessoryData.sendImage(0, accessoryData.getData().length);
            }
            else
            {
                accessoryData.setData(null);
                accessoryData.deleteImage(true);
            }
            // Update image in accessory device data when version check is disabled
            if (TcsManager.getSelectedDevice() != null && TcsManager.getSelectedDevice().isVersionCheckDisabled())
            {
                // The cast throws ClassCastException if the user data is not a DeviceHolder. A
                // null value skips the update.
                DeviceHolder deviceData = (DeviceHolder) accessoryData.getUserData();
                if (deviceData != null)
                    deviceData.getView().setImage(imageBitmap);
            }
        }
        // Exit
        finish();
    }

    /**
     * Opens the template selection screen
     * where the user can choose a predefined train image.
     */
    private void openTemplates()
    {
        // activity is set in onCreate and cleared in onDestroy. Templates are offered for trains
        // only, so accessories get the not-supported error.
        if (trainData != null && activity != null)
        {
            Intent intent = new Intent(activity.getBaseContext(), ActivityTrainTemplates.class);
            Bundle parameters = new Bundle();
            // The flag is stored as a String extra, not a boolean.
            parameters.putString("OnlyImage", "true");
            intent.putExtras(parameters);
            // This screen is started without a request code, so nothing from it arrives in
            // onActivityResult.
            activity.startActivity(intent);
        }
        else
        {
            // Show an error message if template editing is not supported
            new ActivityError().showError(ActivityError.ErrorCode.APP_ERR_NOTSUPP);
        }
    }

    /**
     * Requests camera permission if required
     * and starts the camera capture flow.
     */
    private void requestCameraAndCapture()
    {
        // If permission is missing, a dialog is shown instead. Capture then continues from
        // onRequestPermissionsResult, which must use the same request code 1.
        if (checkAndRequestPermissions(permissions, 1) == true)
            captureImage();
    }

    /**
     * Checks whether all required permissions are granted.
     * If some permissions are missing, they are requested from the user.
     *
     * @param permissions requested Android permissions
     * @param requestCode application-defined request code
     * @return true if all permissions are already granted
     */
    private boolean checkAndRequestPermissions(String[] permissions, int requestCode)
    {
        // This array is sized for the worst case, where every permission is missing. It is then
        // copied into an array of exact length; for example, one denied permission out of one
        // gives length 1.
        String[] permissionsToRequest = new String[permissions.length];
        boolean missingPermissions = false;
        int permissionsCount = 0;

        for (int index = 0; index < permissions.length; index++)
        {
            if (checkSelfPermission(permissions[index]) != PackageManager.PERMISSION_GRANTED)
            {
                permissionsToRequest[permissionsCount] = permissions[index];
                permissionsCount++;
                missingPermissions = true;
            }
        }

        String[] resultPermissions = new String[permissionsCount];
        for (int index = 0; index < permissionsCount; index++)
            resultPermissions[index] = permissionsToRequest[index];

        // Permissions are requested only when something is missing, so a fully granted set shows
        // no dialog.
        if (missingPermissions != false)
            requestPermissions(resultPermissions, requestCode);

        // Returns true only when nothing is missing. An empty input array also returns true.
        return (missingPermissions == false);
    }

    /**
     * Handles the result returned from
     * the camera, gallery or crop screens.
     *
     * @param requestCode request routing code
     * @param resultCode result status
     * @param data returned Intent
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        Uri resultUri = null;

        switch (requestCode)
        {
            // Photo taken with camera
            case 1:
                // The camera result Intent may carry no URI when EXTRA_OUTPUT was used, so the
                // stored URI is used instead. A cancelled camera leaves that file empty, so only a
                // taken photo is cropped.
                if (resultCode == RESULT_OK)
                    resultUri = captureUri;
                // Cleared so that a later result with request code 1 cannot reuse an old photo.
                captureUri = null;
                break;

            // Selected image from gallery
            case 2:
                // data can be null, for example when the picker is cancelled. In that case nothing
                // is cropped.
                if (data != null)
                    resultUri = data.getData();
                break;

            // Cropped image
            case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE:
                // The crop result is parsed before resultCode is checked. It is only used on
                // RESULT_OK.
                CropImageView.CropResult result = CropImage.getActivityResult(data);
                if (resultCode == RESULT_OK)
                {
                    // Load cropped image
                    Uri croppedUri = result.getUri();
                    Bitmap bmp = null;
                    try
                    {
                        bmp = MediaStore.Images.Media.getBitmap(getContentResolver(), croppedUri);
                        // Every crop is stretched to exactly 600 x 200 pixels, a 3:1 shape,
                        // whatever its own proportions. Passing false turns off filtering while
                        // scaling.
                        bmp = Bitmap.createScaledBitmap(bmp, 600, 200, false);
                        // The field is assigned only after loading and scaling succeed, so an
                        // IOException keeps the previous picture.
                        imageBitmap = bmp;
                }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }

                    // The preview is updated only when the load succeeded, and only for whichever
                    // item view exists.
                    if ((bmp != null) && (trainPictureView != null))
                        trainPictureView.setImage(bmp);
                    else if ((bmp != null) && (accessoryPictureView != null))
                        accessoryPictureView.setImage(bmp);
                }
                break;
        }

        // Crop loaded image
        if (resultUri != null)
        {
            // Camera and gallery images both pass through the crop screen, whose result comes back
            // under CROP_IMAGE_ACTIVITY_REQUEST_CODE. The crop branch leaves resultUri null, so it
            // never starts another crop.
            CropImage.activity(resultUri).setGuidelines(CropImageView.Guidelines.OFF).setFixAspectRatio(true).setAspectRatio(3, 1).setMultiTouchEnabled(true).setActivityTitle(getString(R.string.cropImageTitle)).start(this);
        }
    }

    // Current activity reference
    private Activity activity = null;
    // Selected image from photo/gallery
    private Bitmap imageBitmap = null;

    /**
     * Initializes layout, loads train or accessory data,
     * and prepares UI components.
     *
     * @param savedInstanceState previously stored activity state
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Set content view
        setContentView(R.layout.activity_item_picture);
        // Set current activity reference
        activity = this;
        // Load settings
        imageHelper = new AppSettings(this);

        // Check HW version
        if ((TcsManager.getSelectedDevice() != null) && (TcsManager.getSelectedDevice().getHardwareVersion() <= 417L))
        {
            // Show error
            new ActivityError().showError(ActivityError.ErrorCode.APP_ERR_TOO_LOW_VERSION);
            // Back to finish
            finish();
        }

        // Get layout items
        LinearLayout trainAccLayout = findViewById(R.id.layoutTrainAccButton);
        Button btnCamera = findViewById(R.id.btnCamera);
        Button btnLoad = findViewById(R.id.btnLoad);
        Button btnSelect = findViewById(R.id.btnSelect);
        Button btnRemove = findViewById(R.id.btnRemove);
        Button btnCancel = findViewById(R.id.btnCanc);
        Button btnSave = findViewById(R.id.btnSave);

        // Check existing camera
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA) == false)
            btnCamera.setEnabled(false);

        // Check whether photos are allowed
        if (TcsManager.isShowPhotos() == false)
        {
            // Show error
            new ActivityError().showError(ActivityError.ErrorCode.APP_ERR_PHOTO_DISABLED);
            // Close activity
            finish();
        }

        // Set button icons
        int padding = (int)imageHelper.dpToPx(10);
        // The icon size and top offset are computed once and shared by all four buttons.
        // setCompoundDrawables draws each icon at the bounds set here, not at its intrinsic size.
        int side = (int)imageHelper.dpToPx(50);
        // Camera button
        Drawable image = ContextCompat.getDrawable(this, R.drawable.camera512);
        if (image != null)
        {
            image.setBounds(0, padding, side, padding + side);
            btnCamera.setCompoundDrawables(null, image, null, null);
        }
        // Gallery button
        image = ContextCompat.getDrawable(this, R.drawable.open256);
        if (image != null)
        {
            image.setBounds(0, padding, side, padding + side);
            btnLoad.setCompoundDrawables(null, image, null, null);
        }
        // Templates button
        image = ContextCompat.getDrawable(this, R.drawable.train_gallery);
        if (image != null)
        {
            // The template icon is shifted right by a third of the padding. For example, a padding
            // of 30 px gives a 10 px shift.
            image.setBounds(padding / 3, padding, side + padding / 3, padding + side);
            btnSelect.setCompoundDrawables(null, image, null, null);
        }
        // Remove button
        image = ContextCompat.getDrawable(this, R.drawable.remove256);
        if (image != null)
        {
            image.setBounds(0, padding, side, padding + side);
            btnRemove.setCompoundDrawables(null, image, null, null);
        }

        // Get train or accessory (defined by action)
        String action = getIntent().getAction();
        // The Intent action decides which item is edited. With any other action no item view is
        // created, and Save only closes the activity.
        if ((action != null) && (action.equals("TrainPicture") == true))
        {
            int trainID = getIntent().getIntExtra("TrainID", -1);
            // An ID of 0 or below, including the default -1 for a missing extra, leaves nothing
            // loaded.
            if (trainID > 0)
            {
                trainData = TcsManager.getTrainByAddress(trainID);
                trainPictureView = new TrainItemView(getApplicationContext(), trainData, trainData.getName(), trainData.getNumber(), trainData.getLocoType());
                trainPictureView.setBusy(false);
                if (trainData.getImage() != null)
                {
                    // The stored picture is decoded into imageBitmap. Saving without changes
                    // therefore re-encodes and sends it again.
                    imageBitmap = BitmapFactory.decodeByteArray(trainData.getImage(), 0, trainData.getImage().length);
                    trainPictureView.setImage(imageBitmap);
                }
                trainAccLayout.addView(trainPictureView);
            }
        }
        else if ((action != null) && (action.equals("AccessoryPicture") == true))
        {
            int accessoryID = getIntent().getIntExtra("AccessoryID", -1);
            if (accessoryID > 0)
            {
                accessoryData = TcsManager.getAccessory(accessoryID);
                accessoryPictureView = new TrainView(getApplicationContext(), accessoryData.getName(), accessoryData.getNumber(), accessoryData.getCategory());
                if (accessoryData.getData() != null)
                {
                    imageBitmap = BitmapFactory.decodeByteArray(accessoryData.getData(), 0, accessoryData.getData().length);
                    accessoryPictureView.setImage(imageBitmap);
                }
                trainAccLayout.addView(accessoryPictureView);
            }
        }

        // Camera button
        btnCamera.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View clickedView)
            {
                requestCameraAndCapture();
            }
        });
        // Gallery button
        btnLoad.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                launchGalleryPicker();
            }
        });
        // Select button
        btnSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openTemplates();
            }
        });
        // Remove button
        btnRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Remove clears only the preview and the bitmap. The stored item changes only when
                // Save is pressed.
                if (trainPictureView != null)
                    trainPictureView.setImage(null);
                else if (accessoryPictureView != null)
                    accessoryPictureView.setImage(null);
                imageBitmap = null;
            }
        });
        // Cancel button
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Exit
                finish();
            }
        });
        // Save button
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveItemAndFinish();
            }
        });
    }

    /**
     * Called when the activity instance is being destroyed.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        activity = null;
    }

    /**
     * Callback invoked when Android permission
     * request dialog returns user choice.
     *
     * @param requestCode permission request code
     * @param permissions requested permissions
     * @param grantResults permission grant results
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode)
        {
            case 1:
                boolean allGranted = true;
                boolean foundGranted = false;

                // Every returned permission must be granted and appear in the class list.
                // this.permissions is that static list; the parameter with the same name shadows
                // it.
                for (int index = 0; index < permissions.length; index++)
                {
                    for (int subIndex = 0; subIndex < this.permissions.length; subIndex++)
                        if (permissions[index].equals(this.permissions[subIndex]) && grantResults[index] == PackageManager.PERMISSION_GRANTED)
                            foundGranted = true;
                    if (foundGranted == false)
                        allGranted = false;
                    // Reset before checking the next returned permission.
                    foundGranted = false;
                }

                if (allGranted != false)
                    captureImage();
                break;
        }
    }

    /**
     * Called when the activity returns to the foreground.
     * Restores previously selected bitmap if available.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        // Restore temporarily stored bitmap image if exists
        if (pendingBitmapBytes != null)
        {
            // The pending bytes are applied once and then cleared, so later resumes do not reapply
            // them.
            imageBitmap = imageHelper.decodeBitmap(pendingBitmapBytes);
            if (trainPictureView != null)
                trainPictureView.setImage(imageBitmap);
            // Remove temporary image cache
            pendingBitmapBytes = null;
        }
    }

}
