/*
 * Keeps one lazily created shared instance that holds a single current frame and a first-in,
 * first-out queue of byte-array frames. pollFrame hands out the oldest queued frame, or null when
 * the queue is empty; reset empties the queue, and release also clears the frame.
 */
package app.debug;

import java.util.LinkedList;
import java.util.Queue;

public class FrameQueue {
    private static FrameQueue instance = null;
    private byte[] frame;
    private Queue<byte[]> pending = null;

    public FrameQueue() {
        frame = null;
        pending = new LinkedList<byte[]>();
    }

    public static FrameQueue getInstance() {
        if (instance == null) {
            instance = new FrameQueue();
        }
        return instance;
    }

    public byte[] getFrame() {
        return frame;
    }

    public byte[] pollFrame() {
        if (pending.size() > 0) {
            return pending.poll();
        }
        return null;
    }

    public void reset() {
        pending.clear();
    }

    public void release() {
        pending.clear();
        frame = null;
    }
}
