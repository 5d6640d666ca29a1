/*
 * Owns the app's single Bluetooth RFCOMM server link and hands its streams to the channel code.
 * "BT_Up" and "BT_Dn" messages from MessageDispatcher reach onMessage, are split into type and
 * value by sendAsyncMessage and are queued to a Handler on the manager's own Looper thread, the
 * one running run(). "BT_Up" starts a thread that closes old sockets, blocks in accept, fetches
 * the streams and posts "Link_Up,BT,XX". "BT_Dn" closes everything and posts "Link_Dn,BT,XX". The
 * socket and stream fields are shared by these threads and the getter callers, who see null until
 * a peer has connected.
 */
package app.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import app.debug.HtsUtility;
import app.io.MessageCallback;
import app.io.MessageDispatcher;

public class BtConnectionManager extends MessageCallback
{
	private static String TAG = "CBTConnectionManager";
	
	public BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	public BluetoothServerSocket serverSocket = null;
	public BluetoothSocket socket = null;
	/**
	 * Holds the accepted socket for fetching streams; cleanup closes that object through socket
	 * and nulls only socket, so this field keeps the old reference.
	 */
	private BluetoothSocket connectedSocket = null;
	
	private UUID sppUuid = new UUID(0, 5);   
	String serviceName = "SppLink";
	/**
	 * Thread running the latest cleanup-then-accept sequence; connect checks it so only one accept
	 * wait runs at a time.
	 */
	private Thread connectThread = null;
	
	private OutputStream outputStream = null;
	private InputStream inputStream = null;
	
	private static BtConnectionManager instance;	
		
	/**
	 * Written once by the Looper thread in run and read by sendAsyncMessage; volatile so a caller
	 * leaving its wait loop sees the new Handler.
	 */
	private volatile Handler handler = null;
	
	private MessageDispatcher linkHub = null;
	
	/**
	 * Registration comes before the Looper thread exists, so a message can arrive while handler is
	 * still null; sendAsyncMessage waits for that case.
	 */
	private BtConnectionManager()
	{
		MessageDispatcher.ListenerType listenerType = MessageDispatcher.ListenerType.ASYNC;
		Log.e(TAG, "CBTConnectionManager");
		linkHub = MessageDispatcher.getInstance();
		linkHub.register(listenerType, "BT_Up", "" , "", this);
		linkHub.register(listenerType, "BT_Dn", "" , "", this);

		new Thread(this).start();
	}
	
	/**
	 * Synchronized so two first callers can't create two instances, each with its own Looper
	 * thread and dispatcher registrations.
	 */
	public static synchronized BtConnectionManager getInstance()
	{
		if(null == instance) 
		{ 
			instance = new BtConnectionManager(); 
		}
	
		return instance;
	}
	
	/**
	 * Runs on connectThread and blocks in accept until a peer connects. A listen or accept failure
	 * returns early without posting, leaving the streams null. linkUp is true only for "BT_Up"
	 * requests.
	 */
	private void listenAndAccept(boolean linkUp)
	{
		Log.v(TAG, "Waiting for incoming  connection on bt link" + " : " + Thread.currentThread().getId());
		HtsUtility.writeBtLog("Waiting for incoming  connection on bt link " + Thread.currentThread().getId());
		
		try 
		{
			serverSocket = adapter.listenUsingRfcommWithServiceRecord(serviceName,sppUuid);
		} 
		catch (IOException e) 
		{
			Log.e(TAG, "Exception while listen() in bt link");
			HtsUtility.writeBtLog("Exception while listen() in bt link");
			e.printStackTrace();
			return;
		}
		catch (Exception e) 
		{
			Log.e(TAG, "Other Exception while listen() in bt link");
			HtsUtility.writeBtLog("Other Exception while listen() in bt link" + " " + e.getMessage());
			e.printStackTrace();
			return;
		}
		
		try 
		{
			if(null != serverSocket)
				socket = serverSocket.accept();
			else
				Log.e(TAG, "BT Link Server Socket is null");
		} 
		catch (IOException e) 
		{
			Log.e(TAG, "Exception while accept() in read link " + Thread.currentThread().getId());
			HtsUtility.writeBtLog("Exception while accept() in read link " + Thread.currentThread().getId());
			e.printStackTrace();
			return;
		}   			

		if(null != socket)
		{
			connectedSocket = socket;
			Log.v(TAG, "Established connection on read link " + socket.isConnected() + " " + Thread.currentThread().getId());
			HtsUtility.writeBtLog("Established connection on read link" + socket.isConnected() + " " + Thread.currentThread().getId());
		}
		else
		{
			Log.e(TAG, "BT Link m_LinkSocketConnection is null");
			HtsUtility.writeBtLog("BT Link m_LinkSocketConnection is null");
		}
		
		try 
		{
			inputStream = connectedSocket.getInputStream();
		} 
		catch (IOException e) 
		{
			Log.v(TAG,"IOException while getInputStream");
			HtsUtility.writeBtLog("IOException while getInputStream");
			e.printStackTrace();
		}
		

		try 
		{
			outputStream = connectedSocket.getOutputStream();
		} 
		catch (IOException e) 
		{
			Log.v(TAG,"IOException while getOutputStream");
			HtsUtility.writeBtLog("IOException while getOutputStream");
			e.printStackTrace();
		}
		
		if(true == linkUp)
		{
			MessageDispatcher.getInstance().postMessage("Link_Up,BT,XX",0);	
		}
	}
	
	@Override
	public void onMessage(String msg)
	{
		Log.d(TAG,"Message received in asyncHandler is::" + msg +" enqueueMsg");
		sendAsyncMessage(msg);
	}
		
	/**
	 * Closing the server socket also ends a blocked accept on connectThread with an IOException.
	 * The first IOException skips the remaining closes. connect passes false, so a reconnect posts
	 * no "Link_Dn".
	 */
	public synchronized void cleanup(boolean linkDown)
	{
		try
		{
			Log.e(TAG, "Cleaning up the SPP channel");
			HtsUtility.writeBtLog("Cleaning up the SPP channel");
			
			//close server socket
			if (serverSocket != null) 
			{
				serverSocket.close();	
				serverSocket = null;
			}

			//close socket
			if (socket != null) 
			{
				socket.close();	
				socket = null;
			}
		   
			//close inputstream
			if (inputStream != null) 
			{
				inputStream.close();	
				inputStream = null;
			}
				
			//close outputstream
			if (outputStream != null)
			{
				outputStream.close();
				outputStream = null;
			}
		}
		catch (IOException e) 
		{
		  e.printStackTrace();
		}

		if(true == linkDown)
		{
			MessageDispatcher.getInstance().postMessage("Link_Dn,BT,XX",0);
		}
	}
	
	/**
	 * Returns at once while an earlier accept thread is alive, so repeated "BT_Up" messages don't
	 * open a second server socket. The work runs off the Looper thread because accept blocks.
	 */
	public synchronized void connect(final boolean notifyLinkUp)
	{
		if(connectThread != null)
		{
			if(true == connectThread.isAlive())
			{
				Log.v(TAG, "Already executing : " + Thread.currentThread().getId());
				HtsUtility.writeBtLog("Already executing BT On request : " + Thread.currentThread().getId());
				return;
			}
		}
		
		Runnable r = new Runnable()
		{
			@Override
			public void run()
			{	
				cleanup(false);
				listenAndAccept(notifyLinkUp);
			}
		};
		
		connectThread = new Thread(r);
		connectThread.start();	
	}
	
	/**
	 * msg must contain a comma and is split only at the first one: "BT_Up,1,2" gives type "BT_Up"
	 * and value "1,2", while a message without a comma makes parsedMsg[1] throw. Always returns 1.
	 */
	public int sendAsyncMessage(String msg)
	{
		 Bundle msgBundle = new Bundle();

		    String [] parsedMsg = msg.split(",", 2);
		    
		    msgBundle.putString("ASYNC_MSG_TYPE", parsedMsg[0]);
		    msgBundle.putString("ASYNC_MSG_VALUE", parsedMsg[1]);
		    
		    Message next = new Message();
		    next.setData(msgBundle);
		    // wait() releases the monitor, so run can enter its own synchronized block and call
		    // notifyAll once the handler is set; the loop also absorbs spurious wakeups.
		    synchronized (this)
		    {
		        // the background thread may not have created the handler yet
		        while (handler == null)
		        {
		            try
		            {
		                wait();
		            }
		            catch (InterruptedException e)
		            {
		                e.printStackTrace();
		            }
		        }
		    }
		    handler.sendMessage(next);
		    
		    return 1;
	}
	
	public int getAdapterState()
	{
		Log.d(TAG,"BTAdapter get State " + adapter.getState());
		return adapter.getState();
	}
	
	public InputStream getInputStream() 
	{
		return inputStream;
	}
	
	public OutputStream getOutputStream() 
	{
		return outputStream;
	}
		
	@Override
	public void run() 
	{
		Log.d(TAG, "Thread started");
		// The no-argument Handler below binds to the Looper prepared here, so every queued message
		// is handled on this thread in arrival order.
		Looper.prepare();
		
		handler = new Handler() 
		{
			@Override
			public void handleMessage(Message msg) 
			{
				Bundle msgBundle = msg.getData();
				String asyncMsgType = msgBundle.getString("ASYNC_MSG_TYPE");
				String asyncMsgValue = msgBundle.getString("ASYNC_MSG_VALUE");
				
				Log.d(TAG, "Worker thread started " + "ASYNC_MSG_TYPE " + asyncMsgType + " " + "ASYNC_MSG_VALUE " + asyncMsgValue);
			     
				// Types other than these two are logged and ignored.
				if(asyncMsgType.contentEquals("BT_Up"))
				{
					connect(true);
				}
				else if(asyncMsgType.contentEquals("BT_Dn"))
				{
					cleanup(true);
				}
			}
		};
		synchronized (this)
		{
			notifyAll();
		}
		// loop() keeps this thread serving the handler for as long as the Looper runs.
		Looper.loop();
	}

	@Override
	public String respond(String msg) 
	{
		return null;
	}
}
