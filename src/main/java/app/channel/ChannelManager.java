/*
 * Single shared instance that maps channel ids to Channel objects and keeps one separate default
 * entry. openDefaultChannel builds channel 0 over a given StreamChannel and makes it current.
 * openChannel then builds further channels on that same transport and registers them in the table.
 * Reads and writes look up the Channel under a lock, call it outside the lock, and return -1 when
 * there is no channel. closeTransport closes the table entries and the default entry whose
 * transport reports the same device id.
 */
package app.channel;

import android.util.Log;

import app.io.StreamChannel;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * This object maps channel numbers to Channel references.
 */

public class ChannelManager {


    private static ChannelManager instance = null;

    // this is the channel by default opened from the transport
    private ChannelEntry current;
    private Hashtable<Integer, ChannelEntry> channels;

    private ChannelManager() {
        Log.d("CChannelMgr", "CChannelMgr ctor");
        channels = new Hashtable<>();
        // The placeholder entry keeps current non-null, so the current-channel methods give null
        // or -1 until openDefaultChannel replaces it.
        current = new ChannelEntry(null, null);
    }

    /**
     * Synchronized, so concurrent first calls still create only one instance.
     */
    public static synchronized ChannelManager getInstance() {
        Log.d("CChannelMgr", "CChannelMgr GetInstance");
        if (instance == null)
            instance = new ChannelManager();

        return instance;
    }

    public int openDefaultChannel(StreamChannel channel) {
        // the default channel always gets id 0
        channel.getDeviceId();
        Channel newChannel = new Channel(0, channel);
        ChannelEntry entry = new ChannelEntry(newChannel, channel);
        synchronized (current) {
            current = entry;
        }
        return newChannel.getChannelId();

    }

    public int openChannel(int deviceId, int channelId) {
        // the new channel uses the transport of the default channel
        Channel newChannel;
        ChannelEntry entry;
        StreamChannel chan;
        synchronized (current) {
            // openDefaultChannel must run first. Otherwise chan is null, and the Channel
            // constructor fails when it asks the transport for its buffer sizes.
            chan = current.transport;
        }

        newChannel = new Channel(channelId, chan);
        entry = new ChannelEntry(newChannel, chan);
        synchronized (channels) {
            // An entry already registered under this id is closed and replaced.
            ChannelEntry old = channels.put(newChannel.getChannelId(), entry);
            if (old != null)
                old.channel.close();
        }

        return newChannel.getChannelId();
    }

    /**
     * Only channels from openChannel are in the table. The default channel is reached through the
     * current-channel methods.
     */
    public Channel getChannel(int chNum) {
        ChannelEntry entry;
        Channel channel;

        synchronized (channels) {
            entry = channels.get(chNum);
            if (entry != null)
                channel = entry.channel;
            else {
                Log.d("CChannelMgr", "CChannel getChannelObject Mr chNum " + chNum + " was not in my list");
                channel = null;
            }
        }
        return channel;

    }

    public Channel getCurrentChannel(int chNum) {
        Channel channel;
        synchronized (current) {
            channel = current != null ? current.channel : null;
        }
        return channel;

    }

    public int readChannel(int chNum, byte[] buff, int byteOffset, int bytesToRead) {
        int bytesRead = -1;
        Channel channel = null;
        ChannelEntry entry = null;
        synchronized (channels) {
            entry = channels.get(chNum);
            if (entry != null)
                channel = entry.channel;
        }

        if (channel != null)
            bytesRead = channel.read(buff, byteOffset, bytesToRead);
        return bytesRead;
    }

    public int readCurrentTimed(int deviceId, byte[] buff, int bytesToRead, long timeout, int byteOffset) {
        int bytesRead = -1;
        Channel channel;
        synchronized (current) {
            channel = current != null ? current.channel : null;
        }
        if (channel != null)
            bytesRead = channel.readWithTimeout(buff, byteOffset, bytesToRead, timeout);

        return bytesRead;
    }

    /**
     * Returns the id that was closed, or -1 when none was registered.
     */
    public int closeChannel(int chNum) {

        synchronized (channels) {
            ChannelEntry entry = channels.get(chNum);
            if (entry != null) {
                entry.channel.close();
                channels.remove(chNum);
            } else
                chNum = -1;
        }
        return chNum;

    }

    public int closeTransport(StreamChannel transport) {
        // Transports are matched by their getDeviceId() value. Every registered channel on a
        // matching transport is closed and removed.
        int handle = transport.getDeviceId();
        int ret = -1;
        synchronized (channels) {
            if (channels.size() != 0) {
                // Matching ids are gathered first and removed after the scan, so the table is not
                // changed while its key iterator is in use.
                Iterator<Integer> it = channels.keySet().iterator();

                ArrayList<Integer> removedIds = new ArrayList<>();

                while (it.hasNext()) {
                    int id = it.next();
                    if (handle == channels.get(id).transport.getDeviceId()) {
                        channels.get(id).channel.close();
                        removedIds.add(id);
                    }
                }

                for (int i = 0; i < removedIds.size(); i++)
                    channels.remove(removedIds.get(i));
            }
        }

        synchronized (current) {
            // The default entry is closed but stays current. ret becomes the device id only when
            // this entry matches, so closing table channels alone still returns -1.
            if (current.transport != null && handle == current.transport.getDeviceId()) {
                current.channel.close();
                ret = handle;
            }
        }

        return ret;


    }

    public int writeChannel(int chNum, byte[] buff, int bytesToWrite) {
        int bytesWritten = -1;
        Channel channel = null;
        ChannelEntry entry = null;
        synchronized (channels) {
            entry = channels.get(chNum);
            if (entry != null)
                channel = entry.channel;
        }


        if (channel != null) {
            // Sending happens outside the table lock. The Channel's own lock keeps two messages on
            // that channel from interleaving.
            bytesWritten = channel.sendAll(buff, bytesToWrite);
        }
        return bytesWritten;
    }

    public int writeCurrent(int deviceId, byte[] buff, int bytesToWrite) {
        int bytesWritten = -1;
        Channel channel;
        synchronized (current) {
            channel = current != null ? current.channel : null;
        }

        if (channel != null) {

            bytesWritten = channel.sendAll(buff, bytesToWrite);
        }
        return bytesWritten;
    }

    /**
     * Pairs a Channel with the transport it was built on, which closeTransport compares by device
     * id.
     */
    class ChannelEntry {
        public Channel channel;
        public StreamChannel transport;


        public ChannelEntry(Channel channel, StreamChannel transport) {
            this.channel = channel;
            this.transport = transport;
        }
    }
}
