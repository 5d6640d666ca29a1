/*
 * STAND-IN: this file stands in for the car's head unit (the infotainment system the phone app
 * links to). It is test code, not the product's. It speaks the link protocol as the app's code
 * defines it, written from that format (not by calling the app's encoders):
 *  - over Bluetooth SPP, every write is a frame 0x7E | type | seq (4, LE) | length (2, LE) |
 *    payload | checksum (4, LE: additive sum of the signed bytes from type through payload) | 0x7C,
 *    with 0x7E/0x7C inside the frame preceded by 0x7D; data frames (type 0x55) are answered with an
 *    ACK (0xAA) or, on a bad checksum, a NACK (0xFF) carrying their sequence number;
 *  - over USB (AOAP) the same bytes go without that framing;
 *  - inside, channel frames: channel id (1) | length (2, LE) | payload; channel 0 carries link
 *    messages: type (1) | length (4, LE) | JSON. Both sides identify themselves (and beat) with
 *    type 4 and NETWORK_ID, OWN_DEVICE_ID, PEER_DEVICE_ID, HTS_VERSION; the phone answers each
 *    valid one with its own.
 * Closing its side (drop) takes the link down, as unplugging or leaving the car does.
 */
package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothServerSocket;
import org.robolectric.shadows.ShadowBluetoothSocket;

/**
 * Plays the car's end of the phone link. connectBt or connectUsb must be called first, since they
 * set the framing mode, streams and closer that send, identify and drop rely on, and they start
 * the reader thread. Outgoing data gets the 3-byte channel header. Over Bluetooth it is also
 * wrapped in an escaped, checksummed frame, resent up to five times until the reader thread queues
 * a matching ACK. Incoming bytes are unframed, checked, acknowledged and split into channel
 * payloads: channel 0 heartbeats and other channels' data go onto queues that tests poll with
 * timeouts. A data frame is delivered only when its sequence number is one past the last delivered
 * one, so a repeat is acknowledged but dropped.
 */
public class HeadUnit {
    public static final String VERSION = "MSIL-1.0";

    private final String networkId;
    private final int ownId;
    private final int phoneId;
    private String version = VERSION;

    private boolean framed;
    private OutputStream toPhone;
    private InputStream fromPhone;
    private Runnable closer;
    private Thread reader;
    /** each frame is written in two parts with a pause, so the phone reads it in pieces */
    public volatile boolean splitWrites;

    private int sendSeq = 0;
    private long lastRxSeq = -1;
    private final BlockingQueue<long[]> acks = new LinkedBlockingQueue<>();
    private final ByteArrayOutputStream channelBytes = new ByteArrayOutputStream();
    private final BlockingQueue<JSONObject> heartbeats = new LinkedBlockingQueue<>();
    private final Map<Integer, BlockingQueue<byte[]>> channels = new ConcurrentHashMap<>();
    public volatile int badFrames;

    public HeadUnit(String networkId, int ownId, int phoneId) {
        this.networkId = networkId;
        this.ownId = ownId;
        this.phoneId = phoneId;
    }

    public HeadUnit version(String version) {
        this.version = version;
        return this;
    }

    /** Pairs with the phone over SPP: connects to the server socket it listens on. */
    public HeadUnit connectBt(BluetoothServerSocket phoneServer, String address) {
        ShadowBluetoothServerSocket server = Shadow.extract(phoneServer);
        BluetoothSocket socket = server.deviceConnected(
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address));
        ShadowBluetoothSocket link = Shadow.extract(socket);
        final OutputStream feeder = link.getInputStreamFeeder();
        start(true, feeder, link.getOutputStreamSink(), new Runnable() {
            public void run() {
                try {
                    feeder.close();
                } catch (IOException ignored) {
                }
            }
        });
        return this;
    }

    /** Speaks over its end of the USB accessory connection. */
    public HeadUnit connectUsb(final SocketChannel usb) {
        start(false, new OutputStream() {
            public void write(int b) throws IOException {
                write(new byte[] {(byte) b}, 0, 1);
            }

            public void write(byte[] b, int off, int len) throws IOException {
                ByteBuffer bb = ByteBuffer.wrap(b, off, len);
                while (bb.hasRemaining()) usb.write(bb);
            }
        }, new InputStream() {
            public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
            }

            public int read(byte[] b, int off, int len) throws IOException {
                return usb.read(ByteBuffer.wrap(b, off, len));
            }
        }, new Runnable() {
            public void run() {
                try {
                    usb.close();
                } catch (IOException ignored) {
                }
            }
        });
        return this;
    }

    private void start(boolean framed, OutputStream out, InputStream in, Runnable closer) {
        this.framed = framed;
        this.toPhone = out;
        this.fromPhone = in;
        this.closer = closer;
        reader = new Thread(new Runnable() {
            public void run() {
                readLoop();
            }
        }, "head-unit");
        reader.start();
    }

    /** Closes its side of the link. */
    public void drop() {
        closer.run();
    }

    /** Sends its device identification (which is also its heartbeat) on channel 0. */
    public void identify() throws IOException {
        String json = "{\"NETWORK_ID\":\"" + networkId + "\",\"OWN_DEVICE_ID\":" + ownId
                + ",\"PEER_DEVICE_ID\":" + phoneId + ",\"HTS_VERSION\":\"" + version + "\"}";
        byte[] body = json.getBytes(StandardCharsets.US_ASCII);
        ByteBuffer msg = ByteBuffer.allocate(5 + body.length).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        msg.put((byte) 4).putInt(body.length).put(body);
        send(0, msg.array());
    }

    /** Identifies until the phone answers with its heartbeat (it may not be reading yet). */
    public JSONObject identifyUntilAnswered(long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            identify();
            JSONObject hb = nextHeartbeat(1500);
            if (hb != null) return hb;
        }
        return null;
    }

    public JSONObject nextHeartbeat(long timeoutMs) throws InterruptedException {
        return heartbeats.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    public byte[] nextOnChannel(int channel, long timeoutMs) throws InterruptedException {
        return queue(channel).poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    /** Sends data on a channel: the 3-byte channel header, then the data. */
    public synchronized void send(int channel, byte[] data) throws IOException {
        byte[] chunk = new byte[3 + data.length];
        chunk[0] = (byte) channel;
        chunk[1] = (byte) data.length;
        chunk[2] = (byte) (data.length >> 8);
        System.arraycopy(data, 0, chunk, 3, data.length);
        if (!framed) {
            toPhone.write(chunk, 0, chunk.length);
            return;
        }
        long seq = sendSeq++;
        for (int attempt = 0; attempt < 5; attempt++) {
            writeFrame(0x55, seq, chunk);
            long end = System.currentTimeMillis() + 5000;
            try {
                long[] ack;
                while ((ack = acks.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null
                        && ack[1] != seq) {
                    // an answer to an earlier frame
                }
                if (ack != null && ack[0] == 0xAA) return;
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
        throw new IOException("no ACK for frame " + seq);
    }

    private void writeFrame(int type, long seq, byte[] payload) throws IOException {
        int n = payload.length;
        byte[] raw = new byte[13 + n];
        raw[0] = 0x7E;
        raw[1] = (byte) type;
        for (int i = 0; i < 4; i++) raw[2 + i] = (byte) (seq >> (8 * i));
        raw[6] = (byte) n;
        raw[7] = (byte) (n >> 8);
        System.arraycopy(payload, 0, raw, 8, n);
        int sum = 0;
        for (int i = 1; i < 8 + n; i++) sum += raw[i];
        for (int i = 0; i < 4; i++) raw[8 + n + i] = (byte) (sum >> (8 * i));
        raw[12 + n] = 0x7C;
        ByteArrayOutputStream esc = new ByteArrayOutputStream();
        for (int i = 0; i < raw.length; i++) {
            boolean inside = i > 0 && i < raw.length - 1;
            if (inside && (raw[i] == 0x7E || raw[i] == 0x7C)) esc.write(0x7D);
            esc.write(raw[i]);
        }
        byte[] out = esc.toByteArray();
        synchronized (toPhone) {
            if (splitWrites) {
                int half = out.length / 2;
                toPhone.write(out, 0, half);
                toPhone.flush();
                try {
                    Thread.sleep(30);
                } catch (InterruptedException ignored) {
                }
                toPhone.write(out, half, out.length - half);
            } else {
                toPhone.write(out, 0, out.length);
            }
            toPhone.flush();
        }
    }

    private void readLoop() {
        byte[] buf = new byte[4096];
        ByteArrayOutputStream frame = null;
        int prev = -1;
        try {
            int n;
            while ((n = fromPhone.read(buf, 0, buf.length)) > 0) {
                if (!framed) {
                    onChannelBytes(buf, n);
                    continue;
                }
                for (int i = 0; i < n; i++) {
                    int b = buf[i] & 0xFF;
                    if (b == 0x7E && prev != 0x7D) {
                        frame = new ByteArrayOutputStream();
                        frame.write(b);
                    } else if (frame != null) {
                        frame.write(b);
                        if (b == 0x7C && prev != 0x7D) {
                            onFrame(unescape(frame.toByteArray()));
                            frame = null;
                        }
                    }
                    prev = b;
                }
            }
        } catch (IOException e) {
            // the phone's side is gone
        }
    }

    private static byte[] unescape(byte[] f) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < f.length; i++) {
            if (f[i] == 0x7D && i + 1 < f.length && (f[i + 1] == 0x7E || f[i + 1] == 0x7C)) continue;
            out.write(f[i]);
        }
        return out.toByteArray();
    }

    private void onFrame(byte[] f) throws IOException {
        if (f.length < 13) {
            badFrames++;
            return;
        }
        int type = f[1] & 0xFF;
        long seq = ByteBuffer.wrap(f, 2, 4).order(java.nio.ByteOrder.LITTLE_ENDIAN).getInt();
        int len = (f[6] & 0xFF) | (f[7] & 0xFF) << 8;
        if (f.length != 13 + len) {
            badFrames++;
            return;
        }
        int sum = 0;
        for (int i = 1; i < 8 + len; i++) sum += f[i];
        int got = ByteBuffer.wrap(f, 8 + len, 4).order(java.nio.ByteOrder.LITTLE_ENDIAN).getInt();
        if (type == 0xAA || type == 0xFF) {
            acks.add(new long[] {type, seq});
        } else if (type == 0x55) {
            if (sum != got) {
                badFrames++;
                writeFrame(0xFF, seq, new byte[0]);
                return;
            }
            writeFrame(0xAA, seq, new byte[0]);
            if (seq == lastRxSeq + 1) {
                lastRxSeq = seq;
                byte[] payload = new byte[len];
                System.arraycopy(f, 8, payload, 0, len);
                onChannelBytes(payload, len);
            }
        }
    }

    /** Splits the phone's byte stream into channel frames. */
    private void onChannelBytes(byte[] b, int n) {
        channelBytes.write(b, 0, n);
        byte[] all = channelBytes.toByteArray();
        int pos = 0;
        while (all.length - pos >= 3) {
            int channel = all[pos] & 0xFF;
            int len = (all[pos + 1] & 0xFF) | (all[pos + 2] & 0xFF) << 8;
            if (all.length - pos - 3 < len) break;
            byte[] payload = new byte[len];
            System.arraycopy(all, pos + 3, payload, 0, len);
            pos += 3 + len;
            if (channel == 0) {
                onLinkMessage(payload);
            } else {
                queue(channel).add(payload);
            }
        }
        channelBytes.reset();
        channelBytes.write(all, pos, all.length - pos);
    }

    /** Link messages: type, 4 length bytes (LE), JSON. The phone's heartbeat is type 4. */
    private void onLinkMessage(byte[] m) {
        if (m.length > 5 && m[0] == 4
                && ByteBuffer.wrap(m, 1, 4).order(java.nio.ByteOrder.LITTLE_ENDIAN).getInt() == m.length - 5) {
            try {
                heartbeats.add(new JSONObject(new String(m, 5, m.length - 5, StandardCharsets.US_ASCII)));
            } catch (Exception e) {
                badFrames++;
            }
        }
    }

    private BlockingQueue<byte[]> queue(int channel) {
        BlockingQueue<byte[]> q = channels.get(channel);
        if (q == null) {
            channels.putIfAbsent(channel, new LinkedBlockingQueue<byte[]>());
            q = channels.get(channel);
        }
        return q;
    }
}
