/*
 * Fixed-size byte ring shared by producers (write, fillFrom) and consumers (read,
 * readWithTimeout), with every data move guarded by one lock object. readPos and writePos are
 * offsets into buffer, and equal offsets mean empty. Producers poll for space and sleep 100 ms
 * outside the lock between tries. They wake readers parked in WAIT_FOR_DATA with notifyAll, while
 * readers block on the lock instead of polling. close sets BUFF_CLOSED, which makes producers and
 * readers return -1 until reset. The constructor stores only the size and reset allocates the
 * array, so reset must run before any data moves.
 */
package app.io;

public class ByteRingBuffer {
    /**
     * Ring size in bytes; every offset is taken modulo this value.
     */
    int capacity;
    byte[] buffer;
    /**
     * Next byte a reader takes; moved forward only in readWithTimeout and zeroed by reset.
     */
    int readPos;
    /**
     * Next free slot; advanced by write and by readFrom during fillFrom.
     */
    int writePos;
    /**
     * Monitor for all ring state: readers wait on it and producers notify it.
     */
    private Object lock = new Object();

    public enum BufferState {
        BUFF_INIT,
        BUFF_READY,
        WAIT_FOR_DATA,
        BUFF_FULL,
        BUFF_CLOSED
    }

    /**
     * Readers rely on WAIT_FOR_DATA to be woken and on BUFF_READY to know data arrived; it stays
     * BUFF_READY after the ring drains, so emptiness is judged by the offsets, not the state.
     */
    BufferState state = BufferState.BUFF_INIT;

    /**
     * Stores the capacity only; buffer stays null until reset allocates it.
     */
    public ByteRingBuffer(int size, int channelCount) {
        capacity = size;
    }

    /**
     * Reads exactly length bytes into buffer at writePos, looping over short reads and advancing
     * writePos after each. It does not split at the array end, so callers pass a length that fits
     * before capacity. Any read of zero or less returns -1 at once, and writePos keeps whatever
     * partial progress was made.
     */
    private int readFrom(StreamChannel channel, int length) {
        int totalRead = 0;
        int remaining = length;
        do {
            int read = channel.read(buffer, writePos, remaining);
            if (read <= 0) return -1;
            totalRead += read;
            writePos = (writePos + read) % capacity;
            remaining -= read;
        } while (totalRead != length);
        return totalRead;
    }

    /**
     * Wakes every waiter so blocked readers see BUFF_CLOSED and return -1; always returns 0.
     */
    public int close() {
        synchronized (lock) {
            state = BufferState.BUFF_CLOSED;
            lock.notifyAll();
            return 0;
        }
    }

    /**
     * Retries up to 50 times with 100 ms sleeps (about 5 s) waiting for space, then returns -1. It
     * also returns -1 when the buffer is closed, the thread is interrupted or length exceeds
     * capacity. On channel failure it returns -1 and closes the buffer.
     */
    public int fillFrom(StreamChannel channel, final int length) {
        if (length > capacity) return -1;
        int result = -1;
        boolean wait = false;
        boolean done = false;

        for (int i = 0; !done && i < 50; i++) {
            synchronized (lock) {
                BufferState prevState = state;
                if (BufferState.BUFF_CLOSED == prevState) return -1;

                // Three layouts are tried: free tail, free tail plus free head (wrapping), or a
                // gap before readPos. Each case needs strictly more than length free, so
                // writePos never lands on readPos, which would read as empty.
                if (writePos >= readPos && capacity - writePos + Math.min(readPos, 1) > length) {
                    // [  |...     ]
                    // [.. |X X ...]
                    result = readFrom(channel, length);
                    // Example for this branch: capacity 8, readPos 2, writePos 5, length 3 passes
                    // because 3 + 1 > 3, and writePos wraps to 0. With readPos 0 it fails, since
                    // writePos would land on readPos. A channel failure closes the ring and wakes
                    // readers so they return -1 instead of waiting.
                    if (result <= 0) {
                        state = BufferState.BUFF_CLOSED;
                        lock.notifyAll();
                        return -1;
                    } else {
                        // Notifying before the switch to BUFF_READY still works: waiters cannot
                        // run until the lock is released, so they see BUFF_READY.
                        if (BufferState.WAIT_FOR_DATA == state) {
                            lock.notifyAll();
                        }
                        state = BufferState.BUFF_READY;
                    }
                    done = true;
                } else if (writePos >= readPos && capacity - writePos + readPos > length) {
                    // [ ...   |...     ]
                    // [.|     ...X. X.]
                    int endLength = capacity - writePos;
                    // Example: capacity 8, readPos 3, writePos 6, length 4: tail 2 + head 3 = 5 >
                    // 4, so 2 bytes fill the tail (writePos wraps to 0) and 2 go to the head,
                    // ending at 2, below readPos.
                    int result1 = readFrom(channel, endLength);
                    if (result1 <= 0) {
                        state = BufferState.BUFF_CLOSED;
                        lock.notifyAll();
                        return -1;
                    } else {
                        int result2 = readFrom(channel, length - endLength);
                        if (result2 <= 0) {
                            state = BufferState.BUFF_CLOSED;
                            lock.notifyAll();
                            return -1;
                        } else {
                            if (BufferState.WAIT_FOR_DATA == state) {
                                lock.notifyAll();
                            }
                            state = BufferState.BUFF_READY;
                            result = length;
                        }
                    }
                    done = true;
                } else if (writePos < readPos && readPos - writePos > length) {
                    // [  |XXXX.. ]
                    // [...|     ..]
                    result = readFrom(channel, length);
                    // writePos stays strictly below readPos afterwards, e.g. readPos 6, writePos
                    // 2, length 3 ends at 5.
                    if (result <= 0) {
                        state = BufferState.BUFF_CLOSED;
                        lock.notifyAll();
                        return -1;
                    } else {
                        if (BufferState.WAIT_FOR_DATA == state) {
                            lock.notifyAll();
                        }
                        state = BufferState.BUFF_READY;
                    }
                    done = true;
                } else {
                    // No layout has room, so this pass only sleeps and retries.
                    wait = true;
                }
            }

            // The sleep runs with the lock released so readers can drain space before the next
            // try.
            if (wait) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return -1;
                }
                wait = false;
            }
        }

        synchronized (lock) {
            // done is false here only when all 50 tries found no room.
            return done ? result : -1;
        }
    }

    /**
     * Copies length bytes from the start of data, using the same three layouts and retry policy as
     * fillFrom, but with no channel that can fail midway. It returns length on success and -1 when
     * closed, interrupted, too long or still full after 50 tries.
     */
    public int write(byte[] data, final int length) {
        if (length > capacity) return -1;
        int nWritten = -1;
        boolean wait = false;
        boolean done = false;

        for (int i = 0; !done && i < 50; i++) {
            synchronized (lock) {
                if (BufferState.BUFF_CLOSED == state) return -1;

                if (writePos >= readPos && capacity - writePos + Math.min(readPos, 1) > length) {
                    // [  |...     ]
                    // [.. |X X ...]
                    System.arraycopy(data, 0, buffer, writePos, length);
                    writePos = (writePos + length) % capacity;
                    if (BufferState.WAIT_FOR_DATA == state) {
                        lock.notifyAll();
                    }
                    state = BufferState.BUFF_READY;
                    nWritten = length;
                    done = true;
                } else if (writePos >= readPos && capacity - writePos + readPos > length) {
                    // [ ...  |...      ]
                    // [.| +--+..X+ X..]
                    //    |  |
                    //    v  v
                    //    [+  +]
                    int endLength = capacity - writePos;
                    System.arraycopy(data, 0, buffer, writePos, endLength);
                    writePos = (writePos + endLength) % capacity;

                    // nWritten briefly holds the head-part length and is replaced by the full
                    // length below.
                    nWritten = length - endLength;
                    System.arraycopy(data, endLength, buffer, writePos, nWritten);
                    writePos = (writePos + nWritten) % capacity;

                    if (BufferState.WAIT_FOR_DATA == state) {
                        lock.notifyAll();
                    }
                    state = BufferState.BUFF_READY;
                    nWritten = length;

                    done = true;
                } else if (writePos < readPos && readPos - writePos > length) {
                    // [  |XXXX     ]
                    // [...|     ....]
                    System.arraycopy(data, 0, buffer, writePos, length);
                    writePos = (writePos + length) % capacity;

                    if (BufferState.WAIT_FOR_DATA == state) {
                        lock.notifyAll();
                    }
                    state = BufferState.BUFF_READY;
                    nWritten = length;
                    done = true;
                } else {
                    wait = true;
                }
            }

            if (wait) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return -1;
                }
                wait = false;
            }
        }
        return done ? nWritten : -1;
    }

    /**
     * 调用此函数的线程将会阻塞直到有数据可读,如果发现错误,则永远不会读
     *
     * @param data 存放数据
     * @param offset data中开始放置数据的偏移量
     * @param length 读取的长度
     */
    public int read(byte[] data, int offset, int length) {
        // Any exception from the read is printed and mapped to -1.
        try {
            return (readWithTimeout(data, offset, length, 0));
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     *  可设置超时,
     * 调用此函数的线程将会阻塞直到
     * 1. 有数据可读
     * 2. 发生错误
     * 3. 超过设置的超时时间,如果超时时间为0,则不会超时
     * @param data 存放数据
     * @param offset data中开始放置数据的偏移量
     * @param length 读取的长度
     * @param timeout 超时时间
     */
    public int readWithTimeout(byte[] data, int offset, int length, long timeout) throws Exception {
        // Returns the count copied, up to length. It never waits when data is already present, and
        // one call takes only what is there, possibly fewer than length. It returns -1 when closed
        // or interrupted and -2 when a timed wait ends without BUFF_READY.
        synchronized (lock) {
            int result = -1;

            if (BufferState.BUFF_CLOSED == state) return -1;
            if (readPos != writePos) {
               if (writePos > readPos) {
                    // [.. |x x x    ]
                    // [  | x x x ...]
                    int length2 = Math.min(writePos - readPos, length);
                    System.arraycopy(buffer, readPos, data, offset, length2);

                    readPos = (readPos + length2) % capacity;
                    result = length2;
                } else {
                   // [.x  |x x x ...]
                   // [x x | x x    ]
                   int length2 = Math.min(capacity - readPos, length);
                   // Here writePos < readPos, so data runs from readPos to the array end and then
                   // from 0 to writePos. Example: capacity 8, readPos 6, writePos 3, length 4: 2
                   // tail bytes move readPos to 0, then min(3, 2) = 2 come from the head,
                   // returning 4 with readPos 2.
                   System.arraycopy(buffer, readPos, data, offset, length2);
                   readPos = (readPos + length2) % capacity;
                   result = length2;
                   if (length > length2) {
                       int length3 = Math.min(writePos, length - length2);
                       System.arraycopy(buffer, readPos, data, offset + length2, length3);
                       readPos = (readPos + length3) % capacity;
                       result += length3;
                   }
                }
            } else {
                boolean isTimeout = false;
                // Announces a waiting reader so the next producer calls notifyAll.
                state = BufferState.WAIT_FOR_DATA;
                //wait
                try {
                    if (0 == timeout) {
                        while (readPos == writePos) {
                            // set again on each pass: another reader may have taken the data
                            state = BufferState.WAIT_FOR_DATA;
                            lock.wait();
                            if(BufferState.BUFF_CLOSED == state)
                                break;
                        }
                    } else {
                        // A single timed wait: any wake-up ends it, and only BUFF_READY counts as
                        // data arriving.
                        lock.wait(timeout);
                        if (BufferState.BUFF_READY != state) {
                            isTimeout = true;
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return -1;
                }
                if (BufferState.BUFF_CLOSED == state)
                    return -1;

                // Same two-part copy as before the wait, now that a producer has added data.
                if (BufferState.BUFF_READY == state) {
                    if (writePos > readPos) {
                        // [.. |x x x    ]
                        // [  | x x x ...]
                        int length2 = Math.min(writePos - readPos, length);
                        System.arraycopy(buffer, readPos, data, offset, length2);

                        readPos = (readPos + length2) % capacity;
                        result = length2;
                    } else {
                        // [.x  |x x x ...]
                        // [x x | x x    ]
                        int length2 = Math.min(capacity - readPos, length);
                        System.arraycopy(buffer, readPos, data, offset, length2);
                        readPos = (readPos + length2) % capacity;
                        result = length2;
                        if (length > length2) {
                            int length3 = Math.min(writePos, length - length2);
                            System.arraycopy(buffer, readPos, data, offset + length2, length3);
                            readPos = (readPos + length3) % capacity;
                            result += length3;
                        }
                    }
                } else if(isTimeout) {
                    // -2 tells a timeout apart from a closed ring, which gives -1.
                    result = -2;
                }
            }

            return result;
        }
    }

    /**
     * Allocates a fresh zeroed array and empties the ring; a closed ring also reopens, since the
     * state returns to BUFF_INIT.
     */
    public boolean reset() {
        buffer = new byte[capacity];
        readPos = 0;
        writePos = 0;
        state = BufferState.BUFF_INIT;
        return true;
    }
}
