/*
 * Hands the app real file descriptors in Robolectric tests. pair connects two UNIX-domain socket
 * channels, pfd wraps the app end's descriptor in a ParcelFileDescriptor, and plugIn queues that
 * descriptor for the shadowed UsbManager's next openAccessory call. The ParcelFileDescriptor
 * shadow converts descriptors to ints and back by reflection on FileDescriptor's fd field. KEEP
 * holds the objects that own those descriptors, since the app goes on using only the raw numbers.
 */
package com.quavorio.smartlink;

import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.shadows.ShadowUsbManager;

/**
 * Test shadows giving the app real descriptors: one end of a UNIX socket pair (bidirectional and
 * blocking, like /dev/usb_accessory); the test keeps the other end. Needs --add-opens for
 * java.io and sun.nio.ch (pom argLine).
 */
public final class AccessoryShadows {
    /**
     * Entries are only ever added, never removed, so every app end and every handed-out or rebuilt
     * descriptor object stays referenced for the rest of the run.
     */
    static final List<Object> KEEP = new CopyOnWriteArrayList<>();

    /** {test end, app end} of a new connected pair */
    static SocketChannel[] pair() throws IOException {
        // A fresh temporary directory per pair gives each socket file its own path, so pairs never
        // collide.
        Path dir = Files.createTempDirectory("accessory");
        UnixDomainSocketAddress addr = UnixDomainSocketAddress.of(dir.resolve("s"));
        try (ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
            server.bind(addr);
            SocketChannel testEnd = SocketChannel.open(addr);
            // The client connect completes before accept runs on this same thread; closing the
            // server when the try ends leaves both accepted ends connected.
            SocketChannel appEnd = server.accept();
            KEEP.add(appEnd);
            return new SocketChannel[] {testEnd, appEnd};
        } finally {
            // The path is needed only to meet at; deleting it and its directory after accept
            // leaves the connected pair untouched.
            Files.deleteIfExists(addr.getPath());
            Files.deleteIfExists(dir);
        }
    }

    static ParcelFileDescriptor pfd(SocketChannel appEnd) {
        // Takes the channel's private fd field, found up its class chain by get, so the
        // ParcelFileDescriptor and the channel share one descriptor.
        return new ParcelFileDescriptor((FileDescriptor) get(appEnd, "fd"));
    }

    /** the next openAccessory() returns the app end; the test end is returned */
    static SocketChannel plugIn() throws IOException {
        SocketChannel[] p = pair();
        // Whatever calls openAccessory next receives the app end; the test reads and writes on the
        // returned end.
        UsbManagerShadow.next = pfd(p[1]);
        return p[0];
    }

    static Object get(Object o, String name) {
        // Walks up from the runtime class because the field may be declared on a superclass; the
        // first class that declares the name wins.
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // look further up
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalStateException("no field " + name);
    }

    @Implements(UsbManager.class)
    public static class UsbManagerShadow extends ShadowUsbManager {
        /**
         * One-shot hand-off filled by plugIn; volatile because openAccessory may be called on a
         * thread other than the test's.
         */
        static volatile ParcelFileDescriptor next;

        @Implementation
        @Override
        protected ParcelFileDescriptor openAccessory(UsbAccessory accessory) {
            // Taking the slot and clearing it means a later openAccessory falls back to
            // ShadowUsbManager's own result unless plugIn runs again.
            ParcelFileDescriptor p = next;
            next = null;
            return p != null ? p : super.openAccessory(accessory);
        }
    }

    /**
     * detachFd(), fromFd(int) and close() as a JVM can do them (under Robolectric the real ones
     * fail, and close() leaves the descriptor open)
     */
    @Implements(ParcelFileDescriptor.class)
    public static class PfdShadow extends ShadowParcelFileDescriptor {
        @RealObject private ParcelFileDescriptor self;

        @Implementation
        protected int detachFd() {
            // The detached object is kept referenced because the returned int is the very
            // descriptor still held in its FileDescriptor.
            KEEP.add(self);
            return (Integer) get(self.getFileDescriptor(), "fd");
        }

        @Implementation
        protected static ParcelFileDescriptor fromFd(int fd) throws IOException {
            // A negative number is refused with an IOException before any object is built, so a
            // caller passing "-1" sees a failure.
            if (fd < 0) throw new IOException("EBADF");   // as the real dup() of no descriptor
            FileDescriptor d = new FileDescriptor();
            try {
                // Writes the number into a new FileDescriptor; this is the same descriptor, not a
                // duplicate, so the new object and the original share it.
                Field f = FileDescriptor.class.getDeclaredField("fd");
                f.setAccessible(true);
                f.setInt(d, fd);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            ParcelFileDescriptor p = new ParcelFileDescriptor(d);
            KEEP.add(p);
            return p;
        }

        @Implementation
        protected void close() throws IOException {
            FileDescriptor d = self.getFileDescriptor();
            // Closing a FileInputStream over the same FileDescriptor closes the descriptor and
            // marks it invalid, so a second close does nothing.
            if (d.valid()) new FileInputStream(d).close();
        }
    }
}
