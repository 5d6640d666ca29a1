/*
 * Demultiplexes the shared transport on a thread that the constructor starts. Each frame begins
 * with a channel id byte and a 2-byte little-endian size, and the size is passed to the matching
 * Channel's receive(). Channel id 0 means the channel current for the transport's device id.
 * Frames for unknown channels are read and discarded so the stream stays aligned. Any failed read
 * ends the loop, and stop() then closes the transport through ChannelManager.
 */
package com.quavorio.smartlink.hts.remotelinkmgr;

import android.util.Log;

import app.channel.Channel;
import app.channel.ChannelManager;
import app.io.StreamChannel;

public class LinkReader implements Runnable {
	private StreamChannel transport;
	private Thread thread;
	private ChannelManager channelManager;
	private ReaderState state;

	public enum ReaderState {
		STOP, READ
	}

	public LinkReader(StreamChannel link, ChannelManager channelManager) {
		transport = link;
		this.channelManager = channelManager;
		state = ReaderState.READ;
		thread = new Thread(this);
		thread.start();

	}

	/**
	 * Reads and throws away exactly length bytes, reusing offset 0 each time since the data is not
	 * kept. It returns 1 once all bytes arrive and -1 on any empty or failed read.
	 */
	private int drainPayload(int length) {
		byte payload[] = new byte[length];
		int result = 1;
		int totalBytesRead = 0;
		int bytesToBeRead = length;
		while (result > 0) {
			result = transport.read(payload, 0, bytesToBeRead);
			if (result > 0) {
				totalBytesRead += result;
				bytesToBeRead -= result;
				if (totalBytesRead == length) {
					result = 1;
					break;
				}
			} else {
				result = -1;
				break;
			}
		}
		return result;
	}

	public void stop() {
		synchronized (state) {
			this.state = ReaderState.STOP;
		}
		// Both LinkMonitor.close() and run() reach this on exit, so a read failure in run() also
		// closes the transport.
		channelManager.closeTransport(transport);
		if (thread.isAlive()) {
			thread.interrupt();
		}
	}

	@Override
	public void run() {
		int size;
		int source;
		Channel ch;
		byte[] bytes = new byte[2]; // To store size of payload.
		ReaderState currentState;
		int channelID;
		int retVal;

		synchronized (state) {
			currentState = this.state;
		}
		while (ReaderState.READ == currentState) {
			// Read the channel
			int bytesRead = transport.read(bytes, 0, 1);
			if ((-1 == bytesRead) || (bytesRead == 0)) {
				Log.e("CLinkReader", "Read failed " + bytesRead);
				synchronized (state) {
					this.state = ReaderState.STOP;
				}
				break;
			}
			channelID = (bytes[0] & 0xFF);
			// Read length of the payload
			bytesRead = transport.read(bytes, 0, 2);
			if ((-1 == bytesRead) || (bytesRead == 0)) {
				Log.e("CLinkReader", "Read failed " + bytesRead);
				synchronized (state) {
					this.state = ReaderState.STOP;
				}
				break;
			}
			// Low byte first: bytes 0x10, 0x02 give 16 + (2 << 8) = 528.
			size = (bytes[0] & 0xff) + ((bytes[1] & 0xff) << 8);
			Log.d("CLinkReader", "channelID " + channelID + " size " + size);
			if (0 == channelID) {
				// Channel 0 carries no id of its own; the target is looked up by the device id
				// that LinkMonitor set on the transport.
				source = transport.getDeviceId();
				ch = channelManager.getCurrentChannel(source);
				if (null != ch) {
					ch.receive(size);
				} else {
					Log.d("CLinkReader", "got data for a channel id "
							+ source + " which doesnt exist!!!");
					retVal = drainPayload(size);
					if (-1 == retVal) {
						Log.e("CLinkReader", "Read failed " + bytesRead);
						synchronized (state) {
							this.state = ReaderState.STOP;
						}
						break;
					}
				}
			} else {
				ch = channelManager.getChannel(channelID);
				// Read the payload and send it for further processing.
				if (null != ch) {
					ch.receive(size);
				} else {
					// read and discard the payload.
					Log.d("CLinkReader", "got data for a channel id "
							+ channelID + " which doesnt exist!!!");
					retVal = drainPayload(size);
					if (-1 == retVal) {
						Log.e("CLinkReader", "Read failed " + bytesRead);
						synchronized (state) {
							this.state = ReaderState.STOP;
						}
						break;
					}
				}
			}
			synchronized (state) {
				currentState = this.state;
			}
		}
		Log.e("CLinkReader", "Reader thread exiting");
		stop();
	}

}
