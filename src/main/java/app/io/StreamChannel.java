/*
 * Connectable byte channel with a device id; fillFrom treats any read result of zero or less as
 * failure.
 */
package app.io;

public interface StreamChannel {

    int getDeviceId();

    int close();

    int connect(String address, int deviceId);

    int[] getBufferSizes();

    int read(byte[] buffer, int offset, int length);

    void setDeviceId(int deviceId);

    int write(byte[] buffer, int offset, int length);
}
