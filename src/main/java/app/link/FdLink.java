/*
 * Bridges a decimal file descriptor number to the StreamChannel interface. connect wraps the
 * descriptor in input and output streams and starts a reader thread that copies incoming bytes
 * into a ring buffer, which read() drains. Writes go straight to the output stream under a shared
 * lock. Either side can end the link: close() stops the reader and closes everything, while the
 * reader, on end of stream or error, marks the state closed, notifies the lock and calls close()
 * itself; the closed flag makes the second call do nothing.
 */
package app.link;

import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import app.io.ByteRingBuffer;
import app.io.StreamChannel;

public class FdLink implements StreamChannel, Runnable {
    private static String TAG = "CUSBLink";
    private FileOutputStream outStream = null;
    private FileInputStream inStream = null;
    private ParcelFileDescriptor fd = null;
    private volatile boolean running = false;
    /**
     * Checked and set inside synchronized close(), so cleanup runs at most once whichever thread
     * gets there first; connect also sets it when wrapping the descriptor fails.
     */
    private volatile Boolean closed = false;
    private int chId;
    private ByteRingBuffer circBuffer;
    private Thread readerThread;
    private LinkState linkState;
    /**
     * Serializes writes and carries the linkState handshake between close() and the reader thread.
     */
    private final Object lock = new Object();

    @Override
    public int getDeviceId() {
        return chId;
    }

    @Override
    public int connect(String connstring, int deviceId) {
        // connstring must hold the descriptor number in decimal, for example "42".
        int connFd = Integer.parseInt(connstring);
        try {
            fd = ParcelFileDescriptor.fromFd(connFd);
        } catch (IOException e) {
            e.printStackTrace();
            // nothing was opened, so close() has nothing to release
            closed = true;
            return -1;
        }
        chId = deviceId;

        outStream = new FileOutputStream(fd.getFileDescriptor());
        inStream = new FileInputStream(fd.getFileDescriptor());
        // running must be true before the thread starts, or the reader loop would exit
        // immediately.
        running = true;
        circBuffer = new ByteRingBuffer(819200, 0);
        circBuffer.reset();
        readerThread = new Thread(this);
        readerThread.start();
        linkState = LinkState.LINK_INIT;
        Log.d(TAG, "ChannelSetup input output streams created: " + this.toString());
        return 1;
    }

    @Override
    public synchronized int close() {
        Log.d(TAG, "Entered close..."+this.toString());
        if (!closed) {
            closed = true;
            Log.d(TAG, "Cleaning up Circ Buff, setting state to closed: " + this.toString());
            try {
                // Clearing running first means the reader loop stops at its next check instead of
                // starting another read.
                running = false;
                readerThread.interrupt();
                inStream.close();
                outStream.close();
                fd.close();
                circBuffer.close();
                synchronized (lock) {
                    // When close() runs on the reader thread itself, linkState is already
                    // LINK_CLOSED, so no wait happens there.
                    if (linkState != LinkState.LINK_CLOSED) {
                        Log.d(TAG, "Waiting for link to be closed...");
                        // The wait is bounded: if the reader never reports, close() still returns
                        // after about one second.
                        lock.wait(1000);
                    }
                }
            } catch (IOException | InterruptedException e) {
                e.printStackTrace();
            }

        }
        Log.d(TAG, "Close() ended..."+this.toString());
        return 1;
    }

    @Override
    public void setDeviceId(int deviceId) {
        chId = deviceId;
    }

    @Override
    public int read(byte[] buff, int offset, int length) {
        return circBuffer.read(buff, offset, length);
    }

    @Override
    public int write(byte[] buff, int start, int len) {
        int ret = -1;
        if (outStream != null) {
            synchronized (lock) {
                try {
                    this.outStream.write(buff, start, len);
                } catch (IOException e) {
                    Log.e(TAG, "Thread has been interrupted during PhysicalLink write: "+this.toString());
                    e.printStackTrace();
                    len = -1;
                }
                // ret is the requested length on success and -1 after an IOException; it stays -1
                // if no output stream exists yet.
                ret = len;
            }
        }
        return ret;
    }

    @Override
    public void run() {
        byte[] buff = new byte[8192];
        int size = -1;
        Log.d(TAG, "oap link reader thread started: " +this.toString());
        while (running) {
            size = -1;
            if (inStream != null) {
                try {
                    // Blocks until data arrives; -1 means end of stream.
                    size = inStream.read(buff, 0, 8192);
                } catch (IOException e) {
                    Log.e(TAG, "Thread has been interrupted during PhysicalLink read: "+ this.toString());
                    e.printStackTrace();
                    running = false;
                    break;
                }
            }
            // A size of 0 or -1 skips the buffer and ends the loop, as does a non-positive result
            // from the buffer write.
            int wsize = size > 0 ? circBuffer.write(buff, size) : size;
            if (wsize <= 0) {
                Log.e(TAG, "error oap read size " + size);
                running = false;
                break;
            }
        }
        // Report closure before calling close() so a close() waiting on lock wakes up and this
        // thread's own close() skips the wait.
        synchronized (lock) {
            linkState = LinkState.LINK_CLOSED;
            lock.notifyAll();
        }
        this.close();
        Log.e(TAG, "error oap reader thread exiting: "+this.toString());
    }

    @Override
    public int[] getBufferSizes() {
        // The first size is fixed at 32767, and the second is always 0.
        int[] sizes = new int[2];
        sizes[0] = 32767;
        return sizes;
    }

    public enum LinkState {
        LINK_INIT,
        LINK_CLOSED
    }
}
