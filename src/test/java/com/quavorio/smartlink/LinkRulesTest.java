/*
 * Unit checks on the layers below the service: BtFrame encoding, BtSppChannel acknowledgement and
 * resend, ByteRingBuffer blocking and wrap-around, Channel chunk headers, FdLink over a real
 * descriptor, MessageDispatcher routing and MessageCodec identification messages. Wire takes a
 * transport's place with a list of recorded writes and a fixed input. set reaches private fields,
 * so BtConnectionManager and BtSppChannel run against in-memory streams and a short timeout.
 * Several tests use threads and short sleeps to catch a reader or writer while it is blocked.
 */
package com.quavorio.smartlink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import app.bluetooth.BtConnectionManager;
import app.bluetooth.BtFrame;
import app.bluetooth.BtSppChannel;
import app.channel.Channel;
import app.io.ByteRingBuffer;
import app.io.MessageCallback;
import app.io.MessageDispatcher;
import app.io.MessageListener;
import app.io.StreamChannel;
import app.link.FdLink;
import com.quavorio.smartlink.hts.remotelinkmgr.MessageCodec;
import com.quavorio.smartlink.hts.remotelinkmgr.MessageCodec.MessageType;

@RunWith(RobolectricTestRunner.class)
public class LinkRulesTest {

    /** a transport that records each write and serves reads from a fixed input */
    static class Wire implements StreamChannel {
        final List<byte[]> writes = new ArrayList<>();
        /**
         * Reported as the first buffer size; Channel sizes its chunks from it, 8 giving 5 payload
         * bytes after a 3-byte header.
         */
        final int size;
        /**
         * When set, every write fails with -1, the way a broken transport would.
         */
        boolean broken;
        byte[] in = new byte[0];
        int inPos;

        Wire(int size) {
            this.size = size;
        }

        /**
         * Fixed device id, and close and connect always report success as 1.
         */
        public int getDeviceId() { return 3; }
        public int close() { return 1; }
        public int connect(String address, int deviceId) { return 1; }
        public int[] getBufferSizes() { return new int[] {size, 0}; }
        public void setDeviceId(int deviceId) { }

        public int read(byte[] b, int off, int len) {
            // Serves what is left of in; once it is used up, read returns -1, the end-of-stream
            // value that fillFrom treats as a failed transport.
            int n = Math.min(len, in.length - inPos);
            System.arraycopy(in, inPos, b, off, Math.max(n, 0));
            inPos += Math.max(n, 0);
            return n > 0 ? n : -1;
        }

        public int write(byte[] b, int off, int len) {
            if (broken) return -1;
            // Copies the range so later changes to the caller's array cannot alter what was
            // recorded.
            writes.add(Arrays.copyOfRange(b, off, off + len));
            return len;
        }
    }

    @Test
    public void btFrameEscapesRoundTripsAndFlagsBadChecksum() {
        BtFrame f = new BtFrame();
        f.setType((byte) 0x55);
        f.setSeqNum(0x7E);
        f.setPayload(new byte[] {1, 0x7E, 2, 0x7C, 0x7D, 3});
        byte[] wire = f.toBytes();
        // 13 framing bytes plus the 6 payload bytes, plus one extra 0x7D byte for each escaped
        // value.
        assertEquals(13 + 6 + 3, wire.length);   // seq byte and two payload bytes escaped
        assertEquals(0x7E, wire[0]);
        assertEquals(0x7C, wire[wire.length - 1]);
        // After the 0x7E start byte come the type 0x55, then the sequence number in four
        // little-endian bytes with its 0x7E preceded by 0x7D and kept as is, then the length 6 in
        // two little-endian bytes, then the payload, whose 0x7E is escaped the same way.
        assertArrayEquals(new byte[] {0x55, 0x7D, 0x7E, 0, 0, 0, 6, 0, 1, 0x7D, 0x7E}, Arrays.copyOfRange(wire, 1, 12));

        BtFrame back = BtFrame.parse(wire);
        assertEquals(0x55, back.getType());
        assertEquals(0x7E, back.getSeqNum());
        assertArrayEquals(new byte[] {1, 0x7E, 2, 0x7C, 0x7D, 3}, back.getPayload());
        assertTrue(back.isChecksumOk());

        // wire[9] is the first payload byte, 1; set to 9, the frame still parses, but its checksum
        // no longer matches.
        wire[9] = 9;
        back = BtFrame.parse(wire);
        assertEquals(9, back.getPayload()[0]);
        assertFalse(back.isChecksumOk());
        // Cut to 12 bytes, the frame is incomplete and parse returns null; a first byte other than
        // the 0x7E start marker is refused the same way.
        assertNull(BtFrame.parse(Arrays.copyOf(wire, 12)));
        wire[0] = 0;
        assertNull(BtFrame.parse(wire));
    }

    static void set(Object o, String name, Object value) throws Exception {
        // Looks only at the object's own class, so the field must be declared there, not
        // inherited.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    @Test
    public void btChannelResendsAnUnansweredChunkAndCountsOnlyAcknowledgedBytes() throws Exception {
        final BlockingQueue<byte[]> toPhone = new LinkedBlockingQueue<>();
        // One answer for each data frame written, in order: 0 loses the frame, 0xAA is taken as an
        // acknowledgement and 0xFF as a refusal.
        final BlockingQueue<Integer> answers = new LinkedBlockingQueue<>(Arrays.asList(0, 0xAA, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF));
        final List<String> sent = new ArrayList<>();
        BtConnectionManager bt = BtConnectionManager.getInstance();
        set(bt, "inputStream", new InputStream() {
            public int read() { return -1; }
            // Each read hands back one whole queued frame, blocking until the output stream below
            // queues an answer.
            public int read(byte[] b, int off, int len) {
                try {
                    byte[] f = toPhone.take();
                    System.arraycopy(f, 0, b, off, f.length);
                    return f.length;
                } catch (InterruptedException e) {
                    return -1;
                }
            }
        });
        set(bt, "outputStream", new OutputStream() {
            public void write(int b) { }
            public void write(byte[] b, int off, int len) {   // the peer answers each data frame
                // Each write must be one complete data frame; it is recorded as sequence number
                // and payload, for example "0[1, 2, 3]".
                BtFrame data = BtFrame.parse(Arrays.copyOfRange(b, off, off + len));
                long seq = data.getSeqNum();
                sent.add(seq + Arrays.toString(data.getPayload()));
                int answer = answers.remove();
                // With no answer, the channel has to time out and resend.
                if (answer == 0) return;   // lost
                BtFrame ack = new BtFrame();
                ack.setType((byte) answer);
                ack.setSeqNum(seq);
                // The answer repeats the data frame's sequence number so the channel can match it
                // to the frame it sent.
                toPhone.add(ack.toBytes());
            }
        });
        BtSppChannel ch = new BtSppChannel();
        set(ch, "ackTimeoutMs", 300);
        ch.connect("", 3);
        // Offset 1 and length 3 send {1, 2, 3}; the first try is lost, the resend with the same
        // sequence number 0 is acknowledged, and only then are the 3 bytes counted.
        assertEquals(3, ch.write(new byte[] {9, 1, 2, 3}, 1, 3));   // no answer in time: sent again, then ACKed
        assertEquals(0, ch.write(new byte[] {4, 5}, 0, 2));   // NACKed five times: nothing delivered
        // The second write uses sequence number 1 and is refused on each of its five tries, so the
        // expected list has the first chunk twice and this one five times.
        String nack = "1[4, 5]";
        assertEquals(Arrays.asList("0[1, 2, 3]", "0[1, 2, 3]", nack, nack, nack, nack, nack), sent);
        ch.close();
    }

    @Test
    public void btManagerTakesAMessageRightAfterItIsMade() throws Exception {
        // A new instance from the private constructor, so the message goes to a manager that was
        // just made, not to the shared singleton.
        Constructor<BtConnectionManager> make = BtConnectionManager.class.getDeclaredConstructor();
        make.setAccessible(true);
        assertEquals(1, make.newInstance().sendAsyncMessage("BT_Dn,XX"));   // its thread may not have a handler yet
    }

    @Test
    public void ringBufferWrapsTimesOutAndCloses() throws Exception {
        final ByteRingBuffer ring = new ByteRingBuffer(8, 0);
        // Every buffer in these tests is reset before its first use.
        ring.reset();
        byte[] got = new byte[8];
        assertEquals(6, ring.write(new byte[] {1, 2, 3, 4, 5, 6}, 6));
        assertEquals(4, ring.read(got, 0, 4));
        // After 6 bytes written and 4 read, writing starts at index 6, so 5 more bytes pass index
        // 7 and continue at the start.
        assertEquals(5, ring.write(new byte[] {7, 8, 9, 10, 11}, 5));   // wraps around the end
        // Asking for 8 returns the 7 bytes held: 5 and 6 from the first write, then 7 to 11 from
        // the wrapped one.
        assertEquals(7, ring.read(got, 0, 8));
        assertArrayEquals(new byte[] {5, 6, 7, 8, 9, 10, 11}, Arrays.copyOf(got, 7));
        // On an empty buffer, once the 50 ms timeout passes, the result is -2, which is distinct
        // from -1 for a closed buffer.
        assertEquals(-2, ring.readWithTimeout(got, 0, 1, 50));

        // Closes the buffer from another thread after 100 ms, while the read below is blocked on
        // it.
        new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ignored) {
                }
                ring.close();
            }
        }).start();
        assertEquals(-1, ring.read(got, 0, 1));   // a waiting reader is woken by close
        // After close, writes fail with -1 too.
        assertEquals(-1, ring.write(new byte[1], 1));

        ByteRingBuffer filled = new ByteRingBuffer(8, 0);
        filled.reset();
        Wire wire = new Wire(8);
        wire.in = new byte[] {1, 2, 3};
        // fillFrom reads from the transport into the buffer and returns the count, here all 3
        // input bytes.
        assertEquals(3, filled.fillFrom(wire, 3));
        assertEquals(3, filled.read(got, 0, 8));
        int[] r = {0};
        // The sleep gives the reader time to block on the empty buffer before the transport fails.
        Thread waiting = waitingReader(filled, r, 0);
        Thread.sleep(200);
        assertEquals(-1, filled.fillFrom(wire, 2));   // the transport failed: closed
        waiting.join(2000);
        assertEquals(-1, r[0]);   // and the waiting reader woken
        assertEquals(-1, filled.read(got, 0, 3));
    }

    /** a reader waiting with no timeout; what it reads lands in got[at] */
    static Thread waitingReader(final ByteRingBuffer ring, final int[] got, final int at) {
        Thread t = new Thread(new Runnable() {
            // Reads up to 8 bytes with no timeout; got[at] stays 0 until the read returns.
            public void run() { got[at] = ring.read(new byte[8], 0, 8); }
        });
        t.start();
        return t;
    }

    @Test
    public void ringBufferWakesEachWaitingReader() throws Exception {
        ByteRingBuffer ring = new ByteRingBuffer(8, 0);
        ring.reset();
        int[] got = {0, 0};
        // Two readers wait on the same empty buffer, and each must end up with exactly one byte.
        Thread a = waitingReader(ring, got, 0);
        Thread b = waitingReader(ring, got, 1);
        Thread.sleep(200);
        ring.write(new byte[] {1}, 1);   // wakes both: one takes it, the other waits again
        Thread.sleep(200);
        ring.write(new byte[] {2}, 1);
        // The joins are time-limited, so a reader still blocked leaves its slot at 0 and the final
        // comparison fails.
        a.join(2000);
        b.join(2000);
        assertArrayEquals(new int[] {1, 1}, got);
    }

    @Test
    public void ringBufferWriteThatFillsTheFreeSpaceWaitsForAReader() throws Exception {
        ByteRingBuffer tail = new ByteRingBuffer(8, 0);   // the free tail from 3 with readPos 0
        tail.reset();
        // With writePos 3 and readPos 0, 5 more bytes would fill indexes 3 to 7 and bring writePos
        // back to 0.
        tail.write(new byte[] {1, 2, 3}, 3);
        waitsForTheReader(tail, new byte[] {1, 2, 3}, new byte[] {4, 5, 6, 7, 8}, false);
        ByteRingBuffer wrap = new ByteRingBuffer(8, 0);   // from 6 around the end to readPos 2
        wrap.reset();
        wrap.write(new byte[] {1, 2, 3, 4, 5, 6}, 6);
        // With readPos 2 and writePos 6, 4 more bytes would fill indexes 6, 7, 0 and 1 and bring
        // writePos to 2.
        wrap.read(new byte[2], 0, 2);
        waitsForTheReader(wrap, new byte[] {3, 4, 5, 6}, new byte[] {7, 8, 9, 10}, false);
        ByteRingBuffer filled = new ByteRingBuffer(8, 0);   // the same through fillFrom
        filled.reset();
        filled.write(new byte[] {1, 2, 3}, 3);
        waitsForTheReader(filled, new byte[] {1, 2, 3}, new byte[] {4, 5, 6, 7, 8}, true);
    }

    /** writing (or filling from a transport) more would land writePos on readPos, which reads as empty: it waits instead */
    private static void waitsForTheReader(final ByteRingBuffer ring, byte[] held, final byte[] more, final boolean fill) throws Exception {
        // The Wire feeds only the fillFrom variant; the plain variant writes more directly.
        final Wire wire = new Wire(8);
        wire.in = more;
        Thread writer = new Thread(new Runnable() {
            public void run() {
                if (fill) ring.fillFrom(wire, more.length);
                else ring.write(more, more.length);
            }
        });
        writer.start();
        writer.join(300);
        // After 300 ms the writer must still be blocked, not finished.
        assertTrue(writer.isAlive());
        byte[] got = new byte[8];
        // The first read returns exactly the bytes held, proving the writer added nothing; freeing
        // that space lets it finish, and the second read returns all of more.
        assertEquals(held.length, ring.readWithTimeout(got, 0, 8, 1000));
        assertArrayEquals(held, Arrays.copyOf(got, held.length));
        assertEquals(more.length, ring.readWithTimeout(got, 0, 8, 1000));
        assertArrayEquals(more, Arrays.copyOf(got, more.length));
    }

    @Test
    public void channelSendsChunksWithTheHeaderAndReadsItsBuffer() {
        Wire wire = new Wire(8);   // 5 payload bytes a chunk
        // Channel id 9 becomes the first header byte of every chunk.
        Channel ch = new Channel(9, wire);
        byte[] data = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
        assertEquals(12, ch.sendAll(data, 12));
        // Header: the channel id, then the chunk's payload length in two little-endian bytes, here
        // 5 and 0.
        assertArrayEquals(new byte[] {9, 5, 0, 1, 2, 3, 4, 5}, wire.writes.get(0));
        assertArrayEquals(new byte[] {9, 5, 0, 6, 7, 8, 9, 10}, wire.writes.get(1));
        // The 12 bytes split into 5, 5 and 2, and the last chunk's header says 2.
        assertArrayEquals(new byte[] {9, 2, 0, 11, 12}, wire.writes.get(2));

        Wire wide = new Wire(400);
        assertEquals(300, new Channel(2, wide).sendAll(new byte[300], 300));
        // 300 is 0x012C, so the length bytes are 0x2C and then 0x01.
        assertArrayEquals(new byte[] {2, 0x2C, 0x01}, Arrays.copyOf(wide.writes.get(0), 3));
        wide.broken = true;
        // A failed transport write makes sendAll return -1 instead of a count.
        assertEquals(-1, new Channel(2, wide).sendAll(new byte[3], 3));

        wire.in = new byte[] {42, 43, 44};
        // receive pulls 3 bytes from the transport into the channel's buffer; read then copies
        // them from offset 1, leaving got[0] at 0.
        assertEquals(3, ch.receive(3));
        byte[] got = new byte[8];
        assertEquals(3, ch.read(got, 1, 8));
        assertArrayEquals(new byte[] {0, 42, 43, 44}, Arrays.copyOf(got, 4));
    }

    @Test
    @Config(shadows = AccessoryShadows.PfdShadow.class)
    public void fdLinkSendsTheRangeAskedForAndFailsOnADescriptorItCannotOpen() throws Exception {
        // usb[0] is the test end; the descriptor number of usb[1], the app end, is given to FdLink
        // as text.
        SocketChannel[] usb = AccessoryShadows.pair();
        FdLink link = new FdLink();
        // Under PfdShadow, detachFd returns the raw descriptor, and connect reports success as 1.
        assertEquals(1, link.connect(String.valueOf(AccessoryShadows.pfd(usb[1]).detachFd()), 3));
        // Offset 1 and length 2 send only bytes 2 and 3, which is what the test end reads.
        assertEquals(2, link.write(new byte[] {1, 2, 3, 4}, 1, 2));
        ByteBuffer got = ByteBuffer.allocate(4);
        usb[0].read(got);
        assertArrayEquals(new byte[] {2, 3}, Arrays.copyOf(got.array(), got.position()));
        usb[0].close();
        FdLink bad = new FdLink();
        // A negative descriptor makes connect return -1, and closing the unconnected link still
        // returns 1.
        assertEquals(-1, bad.connect("-1", 3));
        assertEquals(1, bad.close());
    }

    static MessageCallback recorder(final String name, final BlockingQueue<String> got) {
        // Each listener records async messages and answers sync calls with its name as a prefix,
        // so the output shows which listener handled what.
        return new MessageCallback() {
            public void onMessage(String message) { got.add(name + message); }
            public String respond(String message) { return name + message; }
            public void run() { }
        };
    }

    @Test
    public void dispatcherRoutesByTypeAndKeepsTheFirstSyncListener() throws Exception {
        MessageDispatcher d = MessageDispatcher.getInstance();
        final BlockingQueue<String> got = new LinkedBlockingQueue<>();
        // Two async listeners for Alpha and two sync listeners for Ask; among the sync ones, only
        // the first registered answers.
        d.register(MessageDispatcher.ListenerType.ASYNC, "Alpha", "", "", recorder("a:", got));
        d.register(MessageDispatcher.ListenerType.ASYNC, "Alpha", "", "", recorder("b:", got));
        d.register(MessageDispatcher.ListenerType.SYNC, "Ask", "", "", recorder("first:", got));
        d.register(MessageDispatcher.ListenerType.SYNC, "Ask", "", "", recorder("second:", got));
        d.setListener(new MessageListener() {
            public void sendExternalAsyncMsg(String message) { got.add("ext:" + message); }
        });
        // The message type is the text before the first comma; from the results, route 0 reaches
        // local listeners only, 2 reaches them and the external listener, 1 reaches only the
        // external one, and 5 reaches nobody.
        d.postMessage("Alpha,1,2", 0);
        d.postMessage("Alpha,x", 2);
        d.postMessage("Other,y", 1);
        d.postMessage("Alpha,z", 5);
        d.postMessage("Other,end", 2);
        List<String> seen = new ArrayList<>();
        // Exactly seven results are taken, each within 5 s; their order shows delivery follows
        // posting order and that Alpha,z reached no one before Other,end.
        for (int i = 0; i < 7; i++) seen.add(got.poll(5, TimeUnit.SECONDS));
        assertEquals(Arrays.asList("a:Alpha,1,2", "b:Alpha,1,2", "a:Alpha,x", "b:Alpha,x", "ext:Alpha,x",
                "ext:Other,y", "ext:Other,end"), seen);
        // callSync with 0 asks the local sync listeners and the first registered answers; with 1,
        // or for a type with no listener, the answer is the empty string.
        assertEquals("first:Ask,1", d.callSync("Ask,1", 0));
        assertEquals("", d.callSync("Ask,1", 1));
        assertEquals("", d.callSync("None,1", 0));
    }

    static byte[] message(int type, String json) {
        // Lays out one type byte, the body length as a little-endian int, then the ASCII JSON
        // body, so a 10-byte body gives 15 bytes.
        byte[] body = json.getBytes(StandardCharsets.US_ASCII);
        return ByteBuffer.allocate(5 + body.length).order(ByteOrder.LITTLE_ENDIAN)
                .put((byte) type).putInt(body.length).put(body).array();
    }

    @Test
    public void codecParsesIdentificationAndFallsBack() throws Exception {
        // PEER_DEVICE_ID is a quoted string here, yet parsePeerDeviceId still returns 9.
        String json = "{\"NETWORK_ID\":\"N1\",\"OWN_DEVICE_ID\":3,\"PEER_DEVICE_ID\":\"9\",\"HTS_VERSION\":\"MSIL-1.0\"}";
        byte[] m = message(4, json);
        assertEquals("N1", MessageCodec.parseNetworkId(m, m.length));
        assertEquals(3, MessageCodec.parseOwnDeviceId(m, m.length));
        assertEquals(9, MessageCodec.parsePeerDeviceId(m, m.length));
        assertEquals("MSIL-1.0", MessageCodec.parseHtsVersion(m, m.length));
        // Type 1 is not an identification, "{oops" is not JSON, and the real message cut to 3
        // bytes is shorter than its header; each parser then falls back to the network id default,
        // -1 for the ids and null for the version.
        for (byte[] other : new byte[][] {message(1, json), message(4, "{oops"), m}) {
            int n = other == m ? 3 : other.length;   // not an identification, bad JSON, too short
            assertEquals("HWTYPE_SR1", MessageCodec.parseNetworkId(other, n));
            assertEquals(-1, MessageCodec.parseOwnDeviceId(other, n));
            assertEquals(-1, MessageCodec.parsePeerDeviceId(other, n));
            assertNull(MessageCodec.parseHtsVersion(other, n));
        }
        // Type 9 maps to MESSAGE_LINK_MONITOR, while 10 is outside the known types; null input
        // gives MESSAGE_INVALID rather than an exception.
        assertEquals(MessageType.MESSAGE_LINK_MONITOR, MessageCodec.getMessageType(new byte[] {9}));
        assertEquals(MessageType.MESSAGE_INVALID, MessageCodec.getMessageType(new byte[] {10}));
        assertEquals(MessageType.MESSAGE_INVALID, MessageCodec.getMessageType(null));

        // The built message round-trips: its header length equals the body length, and the body is
        // JSON with all four fields.
        byte[] hb = MessageCodec.buildDeviceIdentification("N1", 7, 1, "MSIL-1.0");
        assertEquals(MessageType.MESSAGE_DEVICE_IDENTIFICATION, MessageCodec.getMessageType(hb));
        assertEquals(hb.length - 5, ByteBuffer.wrap(hb, 1, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());
        assertEquals(7, MessageCodec.parseOwnDeviceId(hb, hb.length));   // its own reader takes it
        JSONObject o = new JSONObject(new String(hb, 5, hb.length - 5, StandardCharsets.US_ASCII));
        assertEquals(7, o.getInt("OWN_DEVICE_ID"));
        assertEquals(1, o.getInt("PEER_DEVICE_ID"));
        assertEquals("N1", o.getString("NETWORK_ID"));
        assertEquals("MSIL-1.0", o.getString("HTS_VERSION"));
    }
}
