package com.tcs.app;

import app.core.Device;
import app.core.TcsManager;
import app.core.TcsProtocol;
import app.ui.AppSettings;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Application activity for internal log downloading process.
 */
public class ActivityLogFiles extends AppCompatActivity
{

    /////////////////////////////////////////////////////////////////////////////////
    // Methods

    /**
     * Method is invoked from main application thread after user choose
     * to download all logs from central station.
     */
    private void startLogCollection()
    {
        // Disable download button
        downloadButton.setEnabled(false);
        // Write total log count
        updateText.setText("0 / " + totalLogs);
        updateText.setVisibility(View.VISIBLE);
        // Initialize progress bar
        downloadProgress.setMax(totalLogs);
        downloadProgress.setProgress(0);
        // Log numbering starts at 1, so files are Log_1.log, Log_2.log and so on.
        // finishLogDownload shows currentLogIndex - 1 as the completed count.
        downloadProgress.setVisibility(View.VISIBLE);
        // Initialize internal increment
        currentLogIndex = 1;
        // Request first log file
        if (TcsManager.getSession() != null)
            TcsManager.getSession().sendLoggingVerbose();
    }

    /**
     * Method is invoked from main application thread after user clicks
     * on enable button to enable internal protocol logging.
     *
     * @param clickedView Clicked Button
     */
    private void onEnableClick(View clickedView)
    {
        // Disable enable button to avoid multiple clicks
        enableButton.setEnabled(false);
        // Show wait spinner
        waitProgress.setVisibility(View.VISIBLE);
        // Request enabling of logging
        if (TcsManager.getSession() != null)
            TcsManager.getSession().sendSetLogging(true);
    }

    /**
     * Method is invoked from main application thread after user clicks
     * on download button to start the central station log downloading.
     *
     * @param clickedView Button clicked view
     */
    private void onDownloadClick(View clickedView)
    {
        // Start log downloading
        startLogCollection();
    }

    /**
     * Method is invoked from main application thread after user clicks
     * on the cancel button and exits this activity.
     *
     * @param clickedView Cancel button clicked view
     */
    private void onCancelClick(View clickedView)
    {
        // No other action, just exit this activity
        finish();
    }

    /**
     * Delete given directory. Deletes all sub-directories and files automatically.
     *
     * @param file Directory to be deleted
     * @return True if directory deleted successfully or does not exist
     */
    private boolean deleteRecursively(File file)
    {
        // File or directory is null
        if (file == null)
            return false;
        // File do not exist, everything successfully deleted
        if (file.exists() == false)
            return true;
        // Reference is not a directory
        if (file.isDirectory() == false)
            return false;
        // Remove all sub-files and sub-directories first
        String[] children = file.list();
        // list() returns null on an I/O error. That case is treated as having no children, and the
        // delete below then decides the result.
        if (children != null)
        {
            for (int index = 0; index < children.length; index++)
            {
                File childFile = new File(file, children[index]);
                // The first child that cannot be deleted stops the walk and returns false. Earlier
                // children stay deleted and the rest are left in place.
                if (childFile.isDirectory() != false)
                {
                    if (deleteRecursively(childFile) == false)
                        return false;
                }
                else if (childFile.delete() == false)
                    return false;
            }
        }
        // Delete current file reference
        return file.delete();
    }

    /**
     * Pop-up system share window to send compressed logs
     * using any application installed in the mobile device.
     *
     * @param zipFile Compressed file (.zip) with all current log files
     */
    private void shareLogFiles(File zipFile)
    {
        // Application settings
        AppSettings appSettings = new AppSettings(this);
        // Compute file URI to allow sharing
        Uri fileURI = FileProvider.getUriForFile(this, "com.tcs.app.provider", zipFile);
        // Device lines are added to the message only when a device is selected.
        Device centralStation = TcsManager.getSelectedDevice();

        // Compose message with central station and application information
        String messageBody = "";
        if (centralStation != null)
        {
            messageBody = messageBody + getString(R.string.infoTcsDesc) + "\n";
            messageBody = messageBody + getString(R.string.infoTcsVersion) + " " + TcsManager.getSelectedDevice().getHardwareVersionText() + "\n";
            messageBody = messageBody + getString(R.string.infoTcsUID) + " " + TcsManager.getSelectedDevice().getSecretKeyText() + "\n";
            messageBody = messageBody + getString(R.string.infoTcsBuild) + " " + TcsManager.getSelectedDevice().getCipherIvText() + "\n";
            messageBody = messageBody + getString(R.string.infoTcsDCCpower) + " " + TcsManager.getSelectedDevice().getDccVoltage() + "\n";
        }
        messageBody = messageBody + "\nApp:\n";
        messageBody = messageBody + getString(R.string.infoAppVersion) + " " + appSettings.getVersionName() + "\n";
        messageBody = messageBody + getString(R.string.infoTcsBuild) + " " + appSettings.formatUpdateDate("d.M.yyyy HH:mm") + "\n";
        messageBody = messageBody + "-----------------------------------------------------------------\n\n";
        // Additional message text
        messageBody = messageBody + getString(R.string.logMessageContent) + "\n";

        // Compose data
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        String type = URLConnection.guessContentTypeFromName(zipFile.getName());
        emailIntent.setType(type);
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"logs@mail.example"});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "[TCS] Logy");
        emailIntent.putExtra(Intent.EXTRA_STREAM, fileURI);
        emailIntent.putExtra(Intent.EXTRA_TEXT, messageBody);
        // NEW_TASK lets the share Intent start as its own task.
        emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Choose MIME type and start client selection
        emailIntent.setType("application/zip");
        startActivity(Intent.createChooser(emailIntent, getString(R.string.logMessageChooseClient)));
    }

    /**
     * Write given content of log file to local storage.
     *
     * @param fileName     Name of log file
     * @param fileContent  String content
     * @param context      Reference to current context
     */
    private void writeLogFile(String fileName, String fileContent, Context context)
    {
        // Application data directory
        File dataDir = getExternalFilesDir("Logs/Logs_" + (new AppSettings(getBaseContext())).formatNow("yyyyMMdd"));
        // Log file based on name from CS
        File logFile = new File(dataDir, fileName);
        try
        {
            // The directories must exist before the file is created. If the file already exists,
            // createNewFile returns false and the stream below overwrites its contents.
            dataDir.mkdirs();
            logFile.createNewFile();
            // Write content
            FileOutputStream fos = new FileOutputStream(logFile);
            // getBytes uses the platform default charset.
            fos.write(fileContent.getBytes());
            fos.flush();
            fos.close();
            // A file is listed only after a successful write, so failed writes are never zipped.
            logFiles.add(logFile);
        }
        catch (FileNotFoundException ex)
        {
            Log.e("FileNotFoundException", "File write failed: " + ex.toString());
        }
        catch (IOException ex)
        {
            Log.e("IOException", "File write failed: " + ex.toString());
        }
    }

    /**
     * Compress all files to one archive (.zip) to send this single file using client email
     *
     * @param files   List of files to compress
     * @param zipFile Reference to zip file
     * @throws IOException Zip exception
     */
    private void zipFiles(List<File> files, File zipFile) throws IOException
    {
        // Entries are named by file name only, without directories. Two inputs with the same name
        // make putNextEntry throw ZipException.
        ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));
        try
        {
            byte data[] = new byte[2048];
            for (File file : files)
            {
                FileInputStream fi = new FileInputStream(file);
                BufferedInputStream origin = new BufferedInputStream(fi, 2048);
                String unmodifiedFilePath = file.getAbsolutePath();
                try
                {
                    ZipEntry entry = new ZipEntry(unmodifiedFilePath.substring(unmodifiedFilePath.lastIndexOf("/") + 1));
                    zos.putNextEntry(entry);
                    int count;
                    while ((count = origin.read(data, 0, 2048)) != -1)
                    {
                        zos.write(data, 0, count);
                    }
                }
                finally
                {
                    // The input stream is closed even if writing an entry fails.
                    origin.close();
                }
            }
        }
        finally
        {
            // Closing the stream writes the zip central directory. Without this close the archive
            // cannot be read.
            zos.close();
        }
    }

    /////////////////////////////////////////////////////////////////////////////////
    // Variables

    /** Label to show initialization error */
    private TextView errorText = null;
    /** Label to show current download status */
    private TextView updateText = null;
    /** Enable logging button */
    private Button enableButton = null;
    /** Start downloading button */
    private Button downloadButton = null;
    /** Progress shown while waiting for number of available logs in central station */
    private ProgressBar waitProgress = null;
    /** Progress showing currently downloaded log files */
    private ProgressBar downloadProgress = null;
    /** List of all downloaded temporary log files */
    private List<File> logFiles = null;
    /** Total log count */
    private int totalLogs = 0;
    /** Current log number */
    private int currentLogIndex = 0;

    /////////////////////////////////////////////////////////////////////////////////
    // Callbacks

    /**
     * Initialize full screen activity
     *
     * @param savedInstanceState Saved instance
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Create activity
        super.onCreate(savedInstanceState);
        // Force disable status bar, hide title and enable full screen mode
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Set content and main layout
        setContentView(R.layout.activity_log_files);

        // Get cancel button
        Button cancelButton = (Button) findViewById(R.id.btnCancel);

        errorText = (TextView) findViewById(R.id.textError);
        errorText.setVisibility(View.GONE);
        updateText = (TextView) findViewById(R.id.textUpdate);
        updateText.setVisibility(View.GONE);
        enableButton = (Button) findViewById(R.id.btnEnable);
        enableButton.setVisibility(View.GONE);
        downloadButton = (Button) findViewById(R.id.btnDownload);
        downloadButton.setVisibility(View.GONE);
        waitProgress = (ProgressBar) findViewById(R.id.progressWaitCount);
        waitProgress.setVisibility(View.GONE);
        downloadProgress = (ProgressBar) findViewById(R.id.progressDownloading);
        downloadProgress.setVisibility(View.GONE);
        // The list is created before the listener is registered, so saveLogChunk always has a list
        // to add to.
        logFiles = new ArrayList<File>();

        // Without a session no listener is set, and the buttons have no effect on the device.
        // Set before the count is asked for, so the reply is not missed.
        if (TcsManager.getSession() != null)
            TcsManager.getSession().setLoggingListener(logCallback);

        // The log count is requested only when both a session and a selected device exist.
        if ((TcsManager.getSession() != null) && (TcsManager.getSelectedDevice() != null))
        {
            // Connected to TCS
            if (TcsManager.getSelectedDevice().isPendingPreferences() != false)
            {
                // Show and read number of available logs
                waitProgress.setVisibility(View.VISIBLE);
                // Replies arrive through logCallback, which is registered above.
                TcsManager.getSession().sendLoggingDebug();
            }
            else
            {
                // Show message to ask for enabling logs
                errorText.setText(R.string.textErrorLogDisabled);
                errorText.setVisibility(View.VISIBLE);
                enableButton.setVisibility(View.VISIBLE);
            }
        }

        // Add listeners
        enableButton.setOnClickListener(enableClickListener);
        cancelButton.setOnClickListener(cancelClickListener);
        downloadButton.setOnClickListener(downloadClickListener);
    }

    /**
     * Handlers for log downloading
     */
    TcsProtocol.LoggingListener logCallback = new TcsProtocol.LoggingListener() {
        /**
         * Show restart dialog when logs has been enabled
         *
         * @param restart Log restart request
         */
        @Override
        public void onLoggingEnabled(boolean restart)
        {
            // Ask user to restart
            String text = getString(R.string.warning_after_reset);
            // The dialog's button sends the restart command and returns to device selection.
            ActivityWait.showWaitWithButton(getString(R.string.warning), text, ActivityWait.WaitType.TCS_WAIT_TYPE_BUTTON,
                    restartView -> restartAndReturn(restartView), getString(R.string.btnRestart), null);
        }

        /**
         * Show results for logging request
         *
         * @param result    Logging result
         * @param classType Logging class type
         */
        @Override
        public void onLoggingResult(byte result, byte classType)
        {
            // Protocol callbacks are not assumed to run on the UI thread, so each view update is
            // posted with runOnUiThread.
            runOnUiThread(() -> showLogResult(result, classType));
        }

        /**
         * Show number of present logs
         *
         * @param total   Total logs count
         */
        @Override
        public void onLoggingLevel(int total)
        {
            runOnUiThread(() -> showLogCount(total));
        }

        /**
         * Save log file and increment current log progress
         *
         * @param data   Bytes array of read log file content
         */
        @Override
        public void onLoggingData(byte[] data)
        {
            runOnUiThread(() -> saveLogChunk(data));
        }

        /**
         * Update progress and, when all logs are downloaded,
         * compress and share them
         */
        @Override
        public void onLoggingDone()
        {
            runOnUiThread(() -> finishLogDownload());
        }

        /**
         * Helper method - restart central station
         *
         * @param clickedView   Clicked Button
         */
        private void restartAndReturn(View clickedView)
        {
            if (TcsManager.getSession() != null)
                TcsManager.getSession().sendRestart();
            // Reset wait dialog and restart to device selection
            ActivityWait.reset();
            (new AppSettings(getBaseContext())).restartToDevices(ActivityWait.getCurrentActivity());
        }

        /**
         * Show results for logging request
         *
         * @param result    Logging result
         * @param classType Logging class type
         */
        private void showLogResult(byte result, byte classType)
        {
            // Log is enabled
            if ((result == 0x00) || (result == 0x01))
                // Hide button
                enableButton.setVisibility(View.GONE);
            // Hide wait spinner
            waitProgress.setVisibility(View.GONE);
            // Error
            if (classType != 0x00)
                errorText.setVisibility(View.VISIBLE);
            else
            {
                // Class type 0 clears and hides the error label. Any other class type only shows
                // the label with its current text.
                errorText.setText("");
                errorText.setVisibility(View.GONE);
            }
        }

        /**
         * Show number of present logs
         *
         * @param total   Total logs count
         */
        private void showLogCount(int total)
        {
            // Stored before the check, because startLogCollection and finishLogDownload both read
            // it. A total of 0 shows the no-files message and no download button.
            totalLogs = total;
            // Hide wait spinner
            waitProgress.setVisibility(View.GONE);
            if (total > 0)
            {
                // Show available files count on button
                String text = getString(R.string.btnLogDownload) + " (" + total + ")";
                downloadButton.setText(text);
                downloadButton.setVisibility(View.VISIBLE);
            }
            else
            {
                // Error
                errorText.setText(R.string.textErrorLogNoFiles);
                errorText.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Save log file and increment current log progress
         *
         * @param data    Bytes array of read log file content
         */
        private void saveLogChunk(byte[] data)
        {
            // Log file content
            if ((data != null) && (data.length > 0))
            {
                // Write log file to external storage
                String fileContent = new String(data, 0, data.length);
                // File names follow the running index. Empty or null data writes no file and sends
                // nothing, but the index still advances.
                writeLogFile("Log_" + currentLogIndex + ".log", fileContent, getBaseContext());
                // Send logging-on command
                if (TcsManager.getSession() != null)
                    TcsManager.getSession().sendLoggingOn();
            }
            // Next log
            currentLogIndex += 1;
        }

        /**
         * Update progress and, when all logs are downloaded,
         * compress and share them
         */
        private void finishLogDownload()
        {
            // currentLogIndex - 1 is the number of logs handled. For example, with 3 logs the
            // index is 4 after the third, so the screen shows "3 / 3" and the download finishes.
            updateText.setText((currentLogIndex - 1) + " / " + totalLogs);
            downloadProgress.setProgress(currentLogIndex - 1);
            if (currentLogIndex > totalLogs)
            {
                // All logs are downloaded
                if ((logFiles == null) || (logFiles.isEmpty() != false))
                    return;
                // Compress all file to one archive
                AppSettings appSettings = new AppSettings(getBaseContext());
                // The archive is written to Logs, one level above the dated directory, so deleting
                // that directory keeps the zip.
                File outputDir = getExternalFilesDir("Logs");
                File outputZip = new File(outputDir, "Logs_" + appSettings.formatNow("yyyyMMdd") + ".zip");
                try
                {
                    zipFiles(logFiles, outputZip);
                }
                catch (IOException e)
                {
                    // Without a whole archive the log files are kept, nothing is shared and the
                    // error is shown.
                    e.printStackTrace();
                    errorText.setText(R.string.textErrorLogZip);
                    errorText.setVisibility(View.VISIBLE);
                    return;
                }
                // Delete original log files
                logFiles.clear();
                // The dated directory name is recomputed with the same pattern writeLogFile uses.
                File dataDir = getExternalFilesDir("Logs/Logs_" + appSettings.formatNow("yyyyMMdd"));
                deleteRecursively(dataDir);
                // Share ALL logs (ZIP)
                shareLogFiles(outputZip);
                // Exit activity
                finish();
            }
            else
            {
                // Read next log file
                if (TcsManager.getSession() != null)
                    TcsManager.getSession().sendLoggingVerbose();
            }
        }
    };


    /**
     * Handler to start log enabling process
     */
    View.OnClickListener enableClickListener = (View clickedView) -> onEnableClick(clickedView);

    /**
     * Handler to start log downloading process
     */
    View.OnClickListener downloadClickListener = (View clickedView) -> onDownloadClick(clickedView);

    /**
     * Handler to exit from this activity
     */
    View.OnClickListener cancelClickListener = (View clickedView) -> onCancelClick(clickedView);

    /**
     * Activity is paused
     */
    @Override
    public void onPause()
    {
        super.onPause();
    }

    /**
     * Activity is resumed back
     */
    @Override
    public void onResume()
    {
        super.onResume();
    }

}
