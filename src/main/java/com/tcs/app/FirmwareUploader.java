/*
 * Sends a firmware image to the device as firmware-update messages and advances one step on each
 * status reply. upload loads the image from an app asset or downloads it, then sends its 4-byte
 * size tagged START. Each OK reply reaches handleStatus: the first switches to WRITE, then one
 * chunk of up to chunkSize bytes goes out per reply with progress reported, then a CRC16 tagged
 * END, and the final OK calls onFinished. A non-OK status goes to the transfer listener and sets
 * END. handleStatus calls the transfer listener unchecked, so it must be set before the first
 * reply.
 */
package com.tcs.app;

import app.core.TcsManager;
import app.core.TcsProtocol;

import android.app.Activity;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class FirmwareUploader {

    /**
     * Step tags sent as the first field of each message; handleStatus moves through START, WRITE
     * and END, while only requestRestart sends RESTART.
     */
    public enum TransferState
    {
        START(1),
        WRITE(2),
        END(3),
        RESTART(4);

        private int code;

        TransferState(int c)
        {
            code = c;
        }

        /**
         * Narrowed to a byte for the wire; codes 1 to 4 fit without loss.
         */
        public byte getCode()
        {
            return (byte) code;
        }
    }

    public interface TransferListener
    {
        void onError(byte error);
        void onProgress(int percent);
        void onFinished();
        void start();
    }

    /**
     * Only told of asset read failures, and the shown calls always pass empty text.
     */
    public interface ErrorListener
    {
        void onError(String text);
    }

    private Activity activity;
    private TransferListener listener = null;
    private ErrorListener errorListener = null;

    private byte[] firmwareData;
    private int totalSize = 0;
    /**
     * Offset of the next chunk to send; it moves only when the device acknowledges the previous
     * chunk.
     */
    private int sentOffset = 0;
    private int receivedBytes = 0;
    /**
     * Bytes acknowledged by the device; reaching totalSize ends the WRITE phase.
     */
    private int writtenBytes = 0;
    /**
     * Length of the chunk awaiting acknowledgement; the next OK reply adds it to sentOffset and
     * writtenBytes and then clears it.
     */
    private int chunkLength = 0;

    private short checksum = 0;

    private TransferState state = TransferState.START;

    /**
     * Upper bound on bytes per firmware message, shared by every instance.
     */
    private static int chunkSize = 30000;

    public FirmwareUploader(Activity owner)
    {
        activity = owner;
    }

    /* ------------------------------------------- CONNECTION ---------------------------------------*/

    private int downloadFile(String url)
    {
        DownloadFileTask task = new DownloadFileTask();

        task.setCompleteListener(new DownloadFileTask.OnDownloadCompleteListener()
        {
            @Override
            public void onComplete(byte[] data, int size)
            {
                // data is collected in the progress listener; the size goes out once all of it is
                // in, so no chunk is sent before its bytes have arrived. Without a length from the
                // server, the size is what arrived.
                if(totalSize <= 0) totalSize = receivedBytes;
                sendSize();
            }
        });

        // The first callback (receivedBytes still 0) allocates the buffer. count is the number of
        // bytes in data. Bytes beyond totalSize are dropped; when the server
        // gives no length (totalSize -1), the buffer grows with each callback instead.
        task.setProgressListener(new DownloadFileTask.OnDownloadProgressListener()
        {
            @Override
            public void onProgress(byte[] data, int count, int totalSize)
            {
                if(receivedBytes == 0)
                {
                    // A length of -1 from the server gives an empty array here.
                    firmwareData = new byte[Math.max(totalSize, 0)];
                    FirmwareUploader.this.totalSize = totalSize;

                    //prefill...safe for case when less bytes received than totalSize
                    for(int i = 0; i < totalSize; ++i)
                    {
                        firmwareData[i] = 0x00;
                    }
                }

                if(totalSize <= 0) firmwareData = Arrays.copyOf(firmwareData, receivedBytes + count);

                //copy data
                for(int i = 0; i < count; ++i)
                {
                    if(receivedBytes + i < firmwareData.length)
                        firmwareData[receivedBytes + i] = data[i];
                }

                receivedBytes += count;
            }
        });

        // Runs on the thread-pool executor; the method returns 0 at once, before any byte has
        // arrived.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        return 0;
    }

    private void handleStatus(byte status)
    {
        // Any non-OK reply stops the transfer: the state becomes END and no further message is
        // sent from here.
        if(status != ActivityError.ErrorCode.TCS_OK.getCodeByte())
        {
            listener.onError(status);
            state = TransferState.END;
            return;
        }

        float percent;
        switch(state)
        {
            case START:
                state = TransferState.WRITE;
                listener.start();
                break;

            case WRITE:

                // sentOffset moves past the acknowledged chunk before the percent is taken; for
                // 70000 bytes in 30000-byte chunks the replies report 42, 85 and 100.
                percent = (float)(sentOffset += chunkLength) / (float) totalSize * 100.0f;
                writtenBytes += chunkLength;
                chunkLength = 0;

                listener.onProgress((int) percent);

                // Once every byte is acknowledged, the CRC goes out tagged END instead of another
                // chunk, and the device's OK to it reaches the END case.
                if(writtenBytes >= totalSize)
                {
                    state = TransferState.END;
                    sendChecksum();
                    return;
                }
                break;

            case END:
                listener.onFinished();
                return;

            default:
                return;
        }

        // Reached only from START and WRITE, so each OK reply in those states sends one further
        // chunk.
        sendNextChunk();
    }

    private void sendChecksum()
    {
        byte[] data = new byte[2];

        // CRC over the first totalSize bytes only, sent low byte first; the tag is END because
        // handleStatus sets it before calling.
        checksum = TcsProtocol.crc16(firmwareData, totalSize);

        data[0] = (byte) (checksum & 0xff);
        data[1] = (byte) ((checksum>>8) & 0xff);

        TcsManager.getSession().sendFwUpdate(state.getCode(), data, 2, 0);
    }

    private void sendSize()
    {
        byte[] data = new byte[4];
        int size = totalSize;

        // With no size there is nothing to transfer, so no message goes out and no reply will
        // start the state machine.
        if(size == 0) return;

        // Little-endian: 70000 (0x00011170) goes out as 0x70, 0x11, 0x01, 0x00.
        data[0] = (byte) (size & 0xff);
        data[1] = (byte) ((size>>8) & 0xff);
        data[2] = (byte) ((size>>16) & 0xff);
        data[3] = (byte) ((size>>24) & 0xff);

        // Sent while the state is still START, so its OK reply switches to WRITE.
        TcsManager.getSession().sendFwUpdate(state.getCode(), data, 4, 0);
    }


    private void sendNextChunk()
    {
        // An empty image sends no chunk, and the transfer then waits with nothing in flight.
        if(firmwareData.length == 0) return;

        // send at most chunkSize bytes per message
        if(totalSize-sentOffset > chunkSize)
        {
            chunkLength = chunkSize;
        }
        else
        {
            // The last chunk takes the remainder, for example 10000 bytes of a 70000-byte image
            // after two full chunks.
            chunkLength = totalSize-sentOffset;
        }

        if(chunkLength < 0) return;

        // The whole buffer is passed along with the offset and length of the slice to send.
        TcsManager.getSession().sendFwUpdate(state.getCode(), firmwareData, chunkLength, sentOffset);
    }

    public void requestRestart()
    {
        // Sent without payload and outside the state machine; state is not changed.
        TcsManager.getSession().sendFwUpdate(TransferState.RESTART.getCode(), null, 0, 0);
    }


    /* ----------------------------------------- SETTERS/GETTERS ---------------------------------------*/

    public void setTransferListener(TransferListener listener)
    {
        this.listener = listener;
    }

    public void upload(String filename)
    {
        // Registered before anything is sent, so the reply to the size message reaches
        // handleStatus.
        TcsManager.getSession().setFwUpdateListener(new TcsProtocol.FwUpdateListener() {
            @Override
            public void onFwUpdate(byte status) {
                FirmwareUploader.this.handleStatus(status);
            }
        });

        // Counters are reset so a repeated upload starts from offset 0; totalSize is set again by
        // the asset read or by the first download callback.
        state = TransferState.START;
        sentOffset = 0;
        writtenBytes = 0;
        receivedBytes = 0;

        // When an update is available, the image comes from the app's assets under tcs_firmware;
        // otherwise filename is used as the download URL.
        if(TcsManager.isUpdateAvailable())
        {
            /*fetch from real asset*/
            InputStream istr = null;
            try
            {
                istr = activity.getResources().getAssets().open("tcs_firmware/" + filename);
                int size = istr.available();

                firmwareData = new byte[size];
                totalSize = size;

                //prefill...safe for case when less bytes received than totalSize
                for(int i = 0; i < size; ++i)
                {
                    firmwareData[i] = 0x00;
                }

                // The buffer is sized from available() and must be filled by a single read; a
                // short read reports an error and sends nothing.
                if(istr.read(firmwareData, 0, size) != size)
                {
                    if(errorListener != null) errorListener.onError("");
                    return;
                }

                sendSize();
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
                // After a read failure no size is sent, so the transfer never starts.
                if(errorListener != null) errorListener.onError("");
            }
        }
        else
        {
            downloadFile(filename);
        }
    }
}
