/*
 * Runs one USB or Bluetooth link on its own thread, which the constructor starts: it connects the
 * transport, starts a LinkReader, then waits for the peer's device identification frame. An
 * accepted frame switches the state to CONNECTION_UP, opens the channel, sends a heartbeat and
 * reports the link to RemoteLinkManager. After that, each valid frame gets a heartbeat reply, and
 * any read failure reports the link down and ends in close().
 */
package com.quavorio.smartlink.hts.remotelinkmgr;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Timer;

import app.channel.ChannelManager;
import app.debug.HtsUtility;
import app.io.StreamChannel;
import app.bluetooth.BtSppChannel;
import app.link.FdLink;

public class LinkMonitor implements Runnable {
	// data members
	private String networkId;
	/**
	 * Starts as the value passed to the constructor and is replaced in validate() by the peer's
	 * PEER_DEVICE_ID. Reads, writes and the transport's device id all use the current value.
	 */
	private int deviceId;
	private StreamChannel transport;
	private ChannelManager channelManager;
	private String linkType;
	private LinkReader reader;
	private Thread thread;
	/**
	 * Lets close() tear down only once, whether run() or another thread calls it.
	 */
	private boolean closed;
	private String peerNetworkId;
	private int peerDeviceId;
	private LinkState state;

	public enum LinkState {
		INIT, VALIDATION_PENDING, CONNECTION_UP, LINK_DOWN
	}

	// constructor
	LinkMonitor(int deviceId, String networkId, String linkType,
			ChannelManager channelManager) {
		new Timer();
		closed = false;
		this.state = LinkState.INIT;
		this.deviceId = deviceId;
		this.networkId = networkId;
		this.linkType = linkType;
		this.channelManager = channelManager;
		this.thread = new Thread(this);
		HtsUtility.writeLog("Link Monitor started");
		this.thread.start();
	}

	/**
	 * Reads one frame and returns a negative read result unchanged. It returns 1 when the peer's
	 * identification is accepted and -3 for any other frame.
	 */
	private int validate(int timeout) {
		int bytesRead;
		byte rawData[] = new byte[1024];
		bytesRead = readMessage(rawData, timeout);
		if (bytesRead >= 0) {
			String netID = MessageCodec.parseNetworkId(rawData, bytesRead);
			int peerID = MessageCodec.parsePeerDeviceId(rawData, bytesRead);
			int ownID = MessageCodec.parseOwnDeviceId(rawData, bytesRead);
			String htsVersion = MessageCodec.parseHtsVersion(rawData, bytesRead);
			// Any frame with a positive peer id publishes its version string, even one that is
			// then rejected with -3.
			if ((peerID > 0)){
				RemoteLinkManager.getInstance().setLinkStatus(htsVersion);			
			}
			if ((peerID > 0) && (htsVersion.equals("MSIL-1.0"))) {
				// The peer's ids are mirrored: its PEER_DEVICE_ID becomes this side's device id
				// and its OWN_DEVICE_ID becomes peerDeviceId, and sendHeartbeat() writes them back
				// in the opposite fields.
				this.deviceId = peerID;
				peerNetworkId = netID;
				peerDeviceId = ownID;
				bytesRead = 1;
			} else {
				bytesRead = -3;
			}
		}
		return bytesRead;
	}

	/**
	 * Loops until len bytes sit at bytes[srcOffset..srcOffset+len). It returns len on success, 0
	 * when len is 0, the negative read result on error, or -2 when a read returns nothing. For len
	 * 5 with reads of 3 then 2 bytes, the second read lands at srcOffset+3 and the call returns 5.
	 */
	private int readPacket(byte[] bytes, int len, int timeout, int srcOffset) {
		int readSize;
		int retVal = -1;
		int totalBytesRead = 0;
		int remaining = len;
		if (0 == len) {
			return 0;
		}

		while (0 < remaining) {
			readSize = channelManager.readCurrentTimed(deviceId, bytes,
					remaining, timeout, srcOffset + totalBytesRead);
			if (0 < readSize) {
				remaining = remaining - readSize;
				totalBytesRead = totalBytesRead + readSize;
			} else if (0 > readSize) {
				retVal = readSize;
				break;
			} else if (0 == readSize) {
				retVal = -2;
				break;
			}
		}

		return (0 != remaining) ? retVal : len;
	}

	/**
	 * Reads a 5-byte header (a type byte, then a little-endian payload length) and then the
	 * payload at offset 5. It returns the payload length, not the frame size.
	 */
	private int readMessage(byte[] bytes, int timeout) {
		int retVal;
		int msgLength;
		retVal = readPacket(bytes, 5, timeout, 0);
		if (5 == retVal) // got header
		{
			// read payload
			ByteBuffer byteBuffer = ByteBuffer.wrap(bytes);
			byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
			msgLength = byteBuffer.getInt(1);
			// Rejects a length that would not fit behind the header; with the 1024-byte buffer
			// from validate() the largest payload is 1019.
			if ((msgLength < 0) || (msgLength > bytes.length - 5)) {
				return -1;
			}
			retVal = readPacket(bytes, msgLength, timeout, 5);
		}
		return retVal;
	}

	public boolean sendHeartbeat() {
		byte hbMessage[] = MessageCodec.buildDeviceIdentification(peerNetworkId,
				deviceId, peerDeviceId, "MSIL-1.0");
		int writeSize = channelManager.writeCurrent(deviceId, hbMessage,
				hbMessage.length);
		Log.d("CLinkMonitor", "Wrote HB message. "
				+ writeSize + " iOwn device ID "
				+ deviceId + " peer device id "
				+ peerDeviceId);
		return writeSize > 0;

	}

	public void close() {
		if (!closed) {
			transport.close();
			if (reader != null) {
				reader.stop();
			}
			
			if (thread.isAlive()) {
				thread.interrupt();
			}
			closed = true;
		}
	}

	public String getNetworkId() {
		return networkId;
	}

	public String getLinkType() {
		return linkType;
	}

	public String getPeerNetworkId() {
		return peerNetworkId;
	}

	@Override
	public void run() {

		int result = -1;
		
		synchronized (state) {
			this.state = LinkState.INIT;
		}

		if (this.linkType.contentEquals("USB")) // connect using file descriptor
		{
			this.transport = new FdLink();
		} else if (this.linkType.contentEquals("BT")) {
			this.transport = new BtSppChannel();
		}
		// A transport that fails to connect skips the state loop and goes straight to close().
		if (-1 != this.transport.connect(networkId, deviceId)) {
			channelManager.openDefaultChannel(transport);
			reader = new LinkReader(transport, channelManager);
			synchronized (state) {
				this.state = LinkState.VALIDATION_PENDING;
			}
			while (LinkState.LINK_DOWN != this.state) {
				if (LinkState.VALIDATION_PENDING == this.state) {
					// Results -2 and -3 leave the state at VALIDATION_PENDING so the next frame is
					// tried; only -1 drops the link.
					result = validate(6000);
					Log.d("CLinkMonitor",
							"Initial Validation Result = " + result);
					HtsUtility.writeLog("Initial Validation Result = "	+ result);
					if (1 == result) {
						// Must come before onConnectionUp(), which copies transport.getDeviceId()
						// into ConnectionInfo.
						this.transport.setDeviceId(deviceId);
						RemoteLinkManager.getInstance().openChannel(deviceId, deviceId);
						sendHeartbeat();
						RemoteLinkManager.getInstance().onConnectionUp(
								reader, this.transport, this);
						synchronized (state) {
							this.state = LinkState.CONNECTION_UP;
						}
					} else if (-1 == result) {
						synchronized (state) {
							this.state = LinkState.LINK_DOWN;
						}
					} else {
						Log.d("CLinkMonitor", "Waiting for valid handshaking message");
					}
				} else if (LinkState.CONNECTION_UP == this.state) {
					// Once the link is up, every negative result ends it, but only -1 also resets
					// the published link status to "Not Available".
					result = validate(0);
					Log.d("CLinkMonitor", "HB Validation Result = " + result);
					if (-1 == result) {
						synchronized (state) {
							this.state = LinkState.LINK_DOWN;
						}
						RemoteLinkManager.getInstance().onConnectionDown(deviceId);
						RemoteLinkManager.getInstance().setLinkStatus("Not Available");
					} else if (0 > result) {
						synchronized (state) {
							this.state = LinkState.LINK_DOWN;
						}
						RemoteLinkManager.getInstance().onConnectionDown(deviceId);
					} else if (1 == result) {
						Log.d("CLinkMonitor", "HB received from HU");
						sendHeartbeat();
					}
				}
			}
			Log.d("CLinkMonitor", "LinkMon Exiting");
			HtsUtility.writeLog("LinkMon Exiting");
			close();
		} else {
			close();
		}
	}
}
