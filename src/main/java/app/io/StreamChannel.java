package app.io;

/**
 * Source for ByteRingBuffer.fillFrom. A read result of zero or less is treated as failure.
 */
public interface StreamChannel {

    int available();

    int close();

    int connect(String address, int port);

    int[] getCounters();

    int read(byte[] buffer, int offset, int length);

    void setTimeout(int timeout);

    int write(byte[] buffer, int offset, int length);
}
