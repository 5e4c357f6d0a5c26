/*
 * Reads and writes whole files by name in the app's private storage, either as raw bytes or as
 * UTF‑8 text; every write replaces the file.
 */
package app.ui;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class FileStore {
    /**
     * Sizes the buffer from the file's channel size and reads it in one call. A missing file
     * throws FileNotFoundException, which AppSettings' loaders catch as an IOException.
     */
    public static byte[] readFileBytes(Context context, String fileName) throws IOException {
        FileInputStream fis = context.openFileInput(fileName);
        byte[] data = new byte[(int) fis.getChannel().size()];
        fis.read(data);
        return data;
    }

    /**
     * Uses the same single read as readFileBytes and decodes the bytes as UTF‑8.
     */
    public static String readFileText(Context context, String fileName) throws IOException {
        FileInputStream fis = context.openFileInput(fileName);
        byte[] data = new byte[(int) fis.getChannel().size()];
        fis.read(data);
        return new String(data, StandardCharsets.UTF_8);
    }

    public static void writeFileText(Context context, String fileName, String data) throws IOException {
        byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
        FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        fos.write(bytes, 0, bytes.length);
        fos.close();
    }

    /**
     * MODE_PRIVATE truncates any existing file and limits access to this app.
     */
    public static void writeFileBytes(Context context, String fileName, byte[] data) throws IOException {
        FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        fos.write(data, 0, data.length);
        fos.close();
    }
}
