/*
 * Frames outgoing bytes for one channel id over a shared StreamChannel and buffers incoming bytes
 * in a ByteRingBuffer. sendAll cuts data into chunks that fit the transport's first buffer size
 * and writes each behind a small header, all while holding lock. receive moves transport bytes
 * into the ring buffer, which read and readWithTimeout drain. close raises the stopped flag that
 * ends a send loop, then closes the ring buffer.
 */
package app.channel;

import android.util.Log;

import app.io.ByteRingBuffer;
import app.io.StreamChannel;

public class Channel {

    private static String TAG = "CChannel";
    private StreamChannel transport;
    private ByteRingBuffer circularBuffer;
    private int channelId;

    private int[] bufferSizes;
    private byte[] chunkBuffer;
    private int maxChunkSize;
    private volatile Boolean stopped = false;
    private Object lock = new Object();


    public Channel(int channelId, StreamChannel transport) {
        this.channelId = channelId;
        this.transport = transport;

        // ring buffer capacity in bytes
        int BUFFSIZE = 1024 * 50 * 16;
        // Capacity is 819,200 bytes. A failed reset() is only logged, so construction still
        // completes.
        circularBuffer = new ByteRingBuffer(BUFFSIZE, this.channelId);
        if (!circularBuffer.reset()) {
            Log.e(TAG, "Creating CCircularBuffer");
        }

        bufferSizes = transport.getBufferSizes();
        // payload size per chunk: the transport buffer size minus the 3-byte header
        maxChunkSize = bufferSizes[0] - 3;
        // Holds one whole frame. If the first size is 1024, each chunk carries 1021 payload
        // bytes.
        chunkBuffer = new byte[bufferSizes[0]];
    }

    public boolean close() {
        synchronized (lock) {
            // Because sendAll holds the same lock for its whole loop, close waits for a running
            // send to return before setting the flag.
            this.stopped = true;
        }
        circularBuffer.close();

        return true;
    }

    public int getChannelId() {
        return channelId;
    }


    public int receive(int length) {
        // fill the ring buffer with data from the transport
        return circularBuffer.fillFrom(transport, length);
    }

    public int read(byte[] data, int offset, int len) {
        return readWithTimeout(data, offset, len, 0);
    }

    public int readWithTimeout(byte[] data, int byteOffset, int maxbytes, long timeout) {
        int bytesRead = -1;
        try {
            // Any exception from the ring buffer is printed, and the method then returns -1.
            bytesRead = circularBuffer.readWithTimeout(data, byteOffset, maxbytes, timeout);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bytesRead;
    }

    public int sendAll(byte[] data, int len) {
        int totbytessent = 0;
        synchronized (lock) {
            Log.d(TAG, "size of  channel id " + channelId + " size " + len);
            int bytesRemaining = len;


            byte channelNoByte;

            int byteOffset = 0;
            int bytesTosend;

            // With len 2500 and maxChunkSize 1021, the loop sends chunks of 1021, 1021 and 458
            // bytes. With len 0 it still sends one 3-byte frame.
            do {
                if (maxChunkSize > bytesRemaining)
                    bytesTosend = bytesRemaining;
                else
                    bytesTosend = maxChunkSize;

                Log.d(TAG,
                        "size of data " + chunkBuffer.length + " channel id " + channelId + " bytestowrite " + bytesTosend + " bytes remaining " + bytesRemaining + " size " + len);

                // 3-byte header: channel id, then the payload length in little endian
                channelNoByte = (byte) channelId;
                for (int n = 0; n < 2; n++) {
                    // A length of 1021 (0x03FD) is stored as 0xFD then 0x03. Only the low 16 bits
                    // are kept.
                    byte lengthByte = (byte) (bytesTosend >> (n * 8));
                    this.chunkBuffer[n + 1] = (byte) (lengthByte & 0xFF);
                }

                chunkBuffer[0] = channelNoByte;
                System.arraycopy(data, byteOffset, chunkBuffer, 3, bytesTosend);


                int sentbytes = transport.write(chunkBuffer, 0, bytesTosend + 3);
                // A write of zero or fewer bytes stops the channel and returns -1, even if earlier
                // chunks already went out.
                if (sentbytes <= 0) {
                    this.stopped = true;
                    return -1;
                }

                bytesRemaining = bytesRemaining - bytesTosend;
                byteOffset += bytesTosend;

            } while (byteOffset != len && !this.stopped);

            totbytessent = byteOffset;
        }
        return totbytessent;
    }
}
