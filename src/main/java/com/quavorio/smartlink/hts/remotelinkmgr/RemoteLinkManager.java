/*
 * Keeps the single active remote link and ties it to the app-wide message bus. Link_Up and Link_Dn
 * notices arrive through onMessage() and are queued to a Handler on a dedicated worker thread,
 * which starts or closes LinkMonitor instances; a USB link displaces an active Bluetooth one.
 * LinkMonitor threads call back into onConnectionUp() and onConnectionDown(), which replace or
 * clear connectionInfo under lock and post HTS_Conn_Up or HTS_Conn_Dn. respond() answers the
 * synchronous Req_Con_Availability query from that same record.
 */
package com.quavorio.smartlink.hts.remotelinkmgr;

import android.bluetooth.BluetoothAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import app.bluetooth.BtConnectionManager;
import app.channel.ChannelManager;
import app.debug.HtsUtility;
import app.io.MessageCallback;
import app.io.MessageDispatcher;
import app.io.StreamChannel;

public class RemoteLinkManager extends MessageCallback implements Runnable {
	private static RemoteLinkManager instance = null;
	/**
	 * The one connected link, or null. LinkMonitor threads write it and the worker and bus threads
	 * read it; the up, down and availability paths hold lock while touching it.
	 */
	private ConnectionInfo connectionInfo = null;
	private Object lock = new Object();
	private MessageDispatcher messageBus = null;
	private Handler handler;
	/**
	 * Monitor started by the last Link_Up; only the USB branch of Link_Dn closes it through this
	 * field.
	 */
	private LinkMonitor linkMonitor;
	private Thread worker;
	private String linkStatus = "Not Available";
	private ChannelManager channelManager;

	private RemoteLinkManager() {

		messageBus = MessageDispatcher.getInstance();
		messageBus.register(MessageDispatcher.ListenerType.ASYNC, "Link_Up", "",
				"", this);
		messageBus.register(MessageDispatcher.ListenerType.ASYNC, "Link_Dn", "",
				"", this);
		messageBus.register(MessageDispatcher.ListenerType.ASYNC,
				"Sl_Supported_App_Update", "", "", this);
		messageBus.register(MessageDispatcher.ListenerType.SYNC,
				"Req_Con_Availability", "", "", this);
		channelManager = ChannelManager.getInstance();
		worker = new Thread(this);
		worker.start();

	}

	/**
	 * Creates the instance lazily on the first call, which also performs the bus registration and
	 * starts the worker thread.
	 */
	public static RemoteLinkManager getInstance() {
		if (null == instance) {
			instance = new RemoteLinkManager();
		}
		return instance;
	}

	private synchronized Handler getHandler() {
		// only the worker thread creates the handler, on its own looper; others wait for it
		while (null == handler && Thread.currentThread() != worker) {
			try {
				wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// new Handler() with no arguments binds to the calling thread's Looper, which is why only
		// the worker reaches this point, after Looper.prepare() in run().
		if (null == handler) {
			handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {

					Bundle bundle = msg.getData();
					String msgType = bundle.getString("ASYNC_MSG_TYPE");
					String msgValue = bundle.getString("ASYNC_MSG_VALUE");
					Log.d("CRemoteLinkMgr", "Worker thread started "
							+ "ASYNC_MSG_TYPE " + msgType + " "
							+ "ASYNC_MSG_VALUE " + msgValue);
					HtsUtility.writeBtLog("****" + "ASYNC_MSG_TYPE " + msgType
							+ " " + "ASYNC_MSG_VALUE " + msgValue);

					if (msgType.contentEquals("Link_Up")) {
						// The value is "<link type>,<network id>", so it must contain a comma or
						// link[1] throws.
						String link[] = msgValue.split(",");
						String connType = link[0];
						String netID = link[1];

						if (connType.equals("USB")) {

							BtConnectionManager.getInstance().cleanup(false);

							ConnectionInfo info = connectionInfo;
							if (null != info) // BT connection is connected
													// now
							{
								if (info.linkType.equals("BT")) {

									HtsUtility
											.writeBtLog("**** disconnect BT first and then accept USB after 10 seconds");
									
									// Closing the monitor and reporting the link down happen under
									// lock, so onConnectionUp() cannot replace connectionInfo
									// between the null check and the close.
									synchronized (lock) {
										
										if (null != connectionInfo) {
											connectionInfo.monitor.close();
											onConnectionDown(connectionInfo.deviceId);
										}
									}

									try {
										// The 10-second pause runs on the worker thread, so every
										// other queued Link_Up or Link_Dn waits behind it before
										// the USB monitor starts.
										Thread.sleep(10000);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
							}

							HtsUtility.writeBtLog("**** accepting USB connection");
							// Device id -1 is what the monitor reads with until validate() adopts
							// the peer's id.
							linkMonitor = new LinkMonitor(-1, netID, connType,
									channelManager);

						} else if (connType.equals("BT")) {
							// A BT Link_Up while any link is recorded starts no monitor;
							// BtConnectionManager.cleanup(false) is called instead.
							if (null == connectionInfo) {

								HtsUtility
										.writeBtLog("**** accepting BT connection : 1");

								linkMonitor = new LinkMonitor(-1, netID,
										connType, channelManager);
							} else {
								HtsUtility
										.writeBtLog("**** accepting BT connection : 2");

								BtConnectionManager.getInstance().cleanup(false);
							}
						}

					} else if (msgType.contentEquals("Link_Dn")) {
						String link[] = msgValue.split(",");
						String connType = link[0];
						String netID = link[1];

						Log.d("CRemoteLinkMgr", "LINK_DN received, link type = "
								+ connType);
						HtsUtility.writeBtLog("LINK_DN received, link type = "
								+ connType);

						if (connType.equals("USB")) {

							ConnectionInfo info = connectionInfo;
							if (null != info) // BT connection is connected
													// now, we dont have to
													// disconnect BT SPP here
							{
								// If Bluetooth currently carries the link, a USB Link_Dn returns
								// early and leaves both the Bluetooth link and linkMonitor
								// untouched.
								if (info.linkType.equals("BT")) {
									HtsUtility.writeBtLog("Not cleaning up SPP");
									return;
								}
							}
							
							if (null != linkMonitor) {
								Log.d("CRemoteLinkMgr",
										"Closing any active USB link's monitor!!!");

								HtsUtility
										.writeBtLog("Closing any active USB link's monitor!!!");

								linkMonitor.close();
								linkMonitor = null;
							}

							// After the USB link goes away, a Bluetooth reconnect is requested
							// only while the adapter is on.
							if (BluetoothAdapter.STATE_ON == BtConnectionManager
									.getInstance().getAdapterState()) {
								BtConnectionManager.getInstance().connect(true);
							}
						} else if (connType.equals("BT")) {
							if (BluetoothAdapter.STATE_ON == BtConnectionManager
									.getInstance().getAdapterState()) {
								Log.d("CRemoteLinkMgr",
										"BT adapter is ON, peer disconnected");

								HtsUtility
										.writeBtLog("BT adapter is ON, peer disconnected");

								BtConnectionManager.getInstance().connect(true);
							} else {
								HtsUtility
										.writeBtLog("BT adapter is OFF, nothing to do");
								Log.d("CRemoteLinkMgr",
										"BT adapter is OFF, nothing to do");
							}
						}
					}
				}
			};
			notifyAll();
		}
		return handler;
	}

	private String buildConnectionAvailability(String msg) {
		String retVal = "";

		synchronized (lock) {
			if (null != connectionInfo) {
				retVal = "Resp_Con_Available," + connectionInfo.deviceId + ","
						+ connectionInfo.linkType + ","
						+ connectionInfo.peerNetworkId;
				Log.d("CRemoteLinkMgr", "Entry Available - sending info"
						+ retVal);
			} else {
				retVal = "Resp_Con_Not_Available";
				Log.d("CRemoteLinkMgr",
						"Entry Not Available- " + " sending info" + retVal);
			}
		}
		return retVal;
	}

	@Override
	public void onMessage(String msg) {
		Log.d("CRemoteLinkMgr", "Message received in asyncHandler is::" + msg + " enqueueMsg");
		enqueueAsyncMessage(msg);

	}

	@Override
	public String respond(String msg) {
		String retVal = "";
		Log.d("CRemoteLinkMgr", "Message received in handleSyncMsg is::" + msg);
		String[] splitString = msg.split(",", 0);
		Log.d("CRemoteLinkMgr", " Message length is::" + splitString.length);

		// split with limit 0 drops trailing empty strings, so "Req_Con_Availability," yields one
		// element and gets an empty reply.
		if (splitString.length >= 2) {
			if (splitString[0].contentEquals("Req_Con_Availability")) {
				retVal = buildConnectionAvailability(msg);
			}
		}
		return retVal;
	}

	public int onConnectionUp(LinkReader reader, StreamChannel transport,
			LinkMonitor linkMonitor) {
		String connAvailable = "";

		// The record is built under lock but posted after releasing it. Any earlier record is
		// replaced without a down notice.
		synchronized (lock) {
			connectionInfo = new ConnectionInfo();
			connectionInfo.deviceId = transport.getDeviceId();
			connectionInfo.networkId = linkMonitor.getNetworkId();
			connectionInfo.linkType = linkMonitor.getLinkType();
			connectionInfo.peerNetworkId = linkMonitor.getPeerNetworkId();
			connectionInfo.monitor = linkMonitor;
			connectionInfo.reader = reader;
			connectionInfo.transport = transport;
			connAvailable = "HTS_Conn_Up," + connectionInfo.deviceId + ","
					+ connectionInfo.linkType + ","
					+ connectionInfo.peerNetworkId;
		}

		messageBus.postMessage(connAvailable, 2);
		return 1;
	}

	public int onConnectionDown(int deviceId) {
		String connDown = "";
		synchronized (lock) {
			if (null != connectionInfo) {
				// Only the currently recorded device id clears the record, so a monitor reporting
				// id 3 while id 7 is connected changes nothing.
				if (deviceId == connectionInfo.deviceId) {

					connDown = "HTS_Conn_Dn," + connectionInfo.deviceId + ","
							+ connectionInfo.linkType + ","
							+ connectionInfo.peerNetworkId;
					connectionInfo = null;
					messageBus.postMessage(connDown, 2);
				}
			}
		}
		return 1;
	}

	public int openChannel(int deviceId, int channelID) {
		return channelManager.openChannel(deviceId, channelID);
	}

	public int enqueueAsyncMessage(String msg) {

		Bundle bundle = new Bundle();
		// Limit 2 keeps later commas in the value: "Link_Up,USB,abc" gives type "Link_Up" and
		// value "USB,abc". A message with no comma throws at splitString[1].
		String[] splitString = msg.split(",", 2);
		bundle.putString("ASYNC_MSG_TYPE", splitString[0]);
		bundle.putString("ASYNC_MSG_VALUE", splitString[1]);
		Message message = new Message();
		message.setData(bundle);
		// getHandler() blocks callers other than the worker until the worker has created the
		// handler.
		getHandler().sendMessage(message);

		return 1;
	}

	public int readChannel(int channelId, byte[] bytes, int offset,
			int length) {
		return channelManager.readChannel(channelId, bytes, offset, length);
	}

	public int getChannelState(int channelId) {
		// Returns the id itself when the channel exists, so only -1 means absent.
		return (null != channelManager.getChannel(channelId)) ? channelId : -1;
	}

	public void setLinkStatus(String linkStatus) {
		synchronized (this.linkStatus) {
			this.linkStatus = linkStatus;
		}
	}

	public int writeChannel(int channelId, byte[] bytes, int length) {
		return channelManager.writeChannel(channelId, bytes, length);
	}

	/**
	 * Snapshot of the active link; monitor is kept so a later USB Link_Up can close a Bluetooth
	 * link.
	 */
	class ConnectionInfo {
		public int deviceId;
		public String networkId;
		public String linkType;
		public String peerNetworkId;
		public LinkMonitor monitor;
		public LinkReader reader;
		public StreamChannel transport;
	}

	@Override
	public void run() {
		Log.d("CRemoteLinkMgr", "Worker thread started");

		// bind the handler to this worker thread's looper
		Looper.prepare();
		// Creating the handler here also wakes every thread waiting in getHandler() through
		// notifyAll().
		getHandler();

		// dispatch messages posted to the handler until the looper quits
		Looper.loop();
	}
}
