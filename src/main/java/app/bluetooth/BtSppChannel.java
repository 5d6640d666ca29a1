/*
 * Carries a byte stream over BtConnectionManager's link in numbered, acknowledged BtFrame packets.
 * connect resets the sequence counters and starts a reader thread. That thread joins partial
 * frames with FrameSplitter, keeps in-order data payloads in a ring buffer for read and answers
 * each data frame with an ACK (0xaa) or a NACK (0xff). write cuts the caller's bytes into data
 * frames (0x55) and sends them one at a time under ackLock, waiting for the reader thread to
 * report the matching answer through writeState. close needs connect to have run first, since it
 * interrupts readerThread.
 */
package app.bluetooth;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import app.io.ByteRingBuffer;
import app.io.MessageDispatcher;
import app.io.StreamChannel;

public class BtSppChannel implements StreamChannel , Runnable
{
	private static String TAG = "BtSPPLink";
	private int channelNumber;
	private Thread readerThread;
	private volatile boolean running = false;
	private ByteRingBuffer circularBuffer;
	/**
	 * Tail of the last received bytes that began a frame but had no end yet; parseFrames puts it
	 * in front of the next read.
	 */
	private byte[] pendingBytes = null;

	public enum WriteState 
	{
		WRITE_INIT, WRITE_READY, WRITING_DATA, WAITING_FOR_ACK, DATA_ACK_RECEIVED, DATA_NACK_RECEIVED, WRITE_CLOSED;
	}

	/**
	 * Static, so writes from every channel instance are serialized against each other.
	 */
	public static Object writeLock = new Object();
	/**
	 * Also static: guards writeState and every write to the link, and is the monitor the writer
	 * waits on for answers.
	 */
	public static Object ackLock = new Object();
	private WriteState writeState;

	private long lastReceivedSeq;
	private long sendSeq;
	/**
	 * Lets close run its body only once.
	 */
	private volatile Boolean closed = false;

	private long initialSeq = 0;
	/**
	 * When sendSeq reaches this value, the next frame is numbered initialSeq again.
	 */
	private long maxSeq = Integer.MAX_VALUE;
	/**
	 * Milliseconds the writer waits for an answer before counting a failed attempt and resending.
	 */
	private int ackTimeoutMs = 5000;

	/**
	 * Returns the byte count written, or -1 when no stream exists yet or the write throws; write
	 * treats 0 or less as failure.
	 */
	private int writeToLink (byte[] txBuffer, int txBufferLen)  
	{
		/*  get output stream for bluetooth link*/
		OutputStream linkOutStream = BtConnectionManager.getInstance().getOutputStream();
		Log.d(TAG,"Data written to btlink " + toHexString(txBuffer));

		if(linkOutStream != null)
		{
			try
			{
				linkOutStream.write(txBuffer, 0, txBufferLen);
				linkOutStream.flush();
				return txBufferLen;
			}
			catch (IOException e)
			{
				Log.e(TAG,"Thread has been interrupted during channel write" + linkOutStream);
				e.printStackTrace();
				return -1;
			}
		}
		else
		{
			return -1;
		}
	}

	private void openBuffer ()
	{
		circularBuffer = new ByteRingBuffer(1024 * 80, 0);
		circularBuffer.reset();
	}

	/**
	 * Fills frame with the next data payload from buf at offset and returns the payload length;
	 * bufLen is the end index of the caller's data, not a count. It also uses up a sequence
	 * number, which write gives back on failure.
	 */
	private int buildChunk (BtFrame frame, byte[] buf, int bufLen, int offset)
	{
		int[] bufferSizes = getBufferSizes();
		// With the 32767 from getBufferSizes this is 32741 bytes.
		int chunkSize = bufferSizes[0] - 26; // frame length is 13 bytes and up
										  //to 13 bytes will be allocated due 
										  //to escape sequence

		int availBytes = bufLen - offset;
		int chunkLength = 0;
		int j = 0;

		frame.setType((byte) 0x55);

		// the frame takes the current sequence number, the counter moves on
		long seqNum = sendSeq;
		// e.g. when sendSeq equals Integer.MAX_VALUE, this frame gets that number and the next one
		// gets 0.
		if (sendSeq == maxSeq)
		{
			sendSeq = initialSeq;
		}
		else
		{
			sendSeq++;
		}

		frame.setSeqNum(seqNum);


		if(availBytes > chunkSize)
		{
			/*if we have more bytes to send than the chunkSize ...
			 * we need to parse the range from offset to 
			 * (offset + chunksize)and count the number of escape
			 *  sequences expected. The channel object will define the
			 *  chunksize after accounting for escape sequences*/

			int escapeLength = 0;
			j = offset;

			for (j = offset; j < (offset + chunkSize); j++) 
			{
				if((((byte) 0x7E) == buf[j]) || (((byte) 0x7C) == buf[j])) 
				{
					continue;
				}
				else
				{
					escapeLength++;
				}
			}

			// escapeLength here counts the bytes that are neither 0x7E nor 0x7C, so it is 0 only
			// when the whole window consists of markers. For example, 40000 bytes without markers
			// give a 32741-byte chunk.
			if(escapeLength == 0)
			{
				/*we could have replaced both these bytes
				 * with one pair of escape sequence ...
				 * so chunkSize /2 to ensure there is no overflow*/

				chunkLength = (chunkSize /2);
			}
			else
			{
				chunkLength = escapeLength;
			}
		}
		else
		{
		/*if we have lesser bytes to send than the chunksize ...
		* we need to parse the range from offset to (offset + availBytes)
		* and count the number of escape sequences expected.
		* The current size of the chunk should plus the number of
		* escape sequences found should not exceed the chunk size.
		* The channel object will define the
		* chunksize after accounting for escape sequences*/

			int escapeLength = 0;
			chunkLength = 0;
			j = offset;

			for (j = offset; j < (offset + availBytes); j++) 
			{
				if((((byte) 0x7E) == buf[j]) || (((byte) 0x7C) == buf[j])) 
				{
					escapeLength++;
				}
				else
				{
					chunkLength++;
				}
			}

			// Example: 100 remaining bytes with 2 markers give 102 < 32741, so all 100 go in one
			// chunk; an empty remainder yields an empty payload.
			if((availBytes + escapeLength) < chunkSize)
			{
				/* the whole remainder fits with its escape sequences;
				 * otherwise only the unescaped bytes are taken */
				chunkLength = availBytes;
			}
		}

		byte[] chunk = new byte[chunkLength];
		// The chunk is the contiguous run starting at offset; markers inside it are copied as is
		// and escaped later by toBytes.
		System.arraycopy(buf, offset, chunk, 0, chunkLength);
		frame.setPayload(chunk);
		return chunkLength;
	}

	/**
	 * Renders each byte as two uppercase hex digits and a space, e.g. 0x0A as "0A "; buffers of
	 * 2048 bytes or more give a fixed notice instead.
	 */
	public static String toHexString(byte[] data)
	{          
		String result = "";
		if(data.length < 2048)
		{
			for (int i=0 ; i<data.length; i++) 
			{
				String byteString =  Integer.toString(data[i] & 0xFF, 16).toUpperCase();
				byteString = byteString.length() % 2 == 0 ? byteString : "0" + byteString;

				result = result + byteString + " ";
			}
		}
		else
		{ 
			result = "Buffer too long to be printed!!";
		}          
		return result;
	}

	/**
	 * Runs on the reader thread. connect sets lastReceivedSeq to -1, so the first accepted data
	 * frame must carry 0. Frames that parse rejects get no answer.
	 */
	private void parseFrames(byte[] data) 
	{
		// Create a new array to hold the concatenated data.
		int oldLength = 0;

		if (pendingBytes != null) 
		{
			oldLength = pendingBytes.length;
		}

		int newLength = oldLength + data.length;

		byte[] combinedData = new byte[newLength];

		// Copy the pendingBytes to the beginning of the new array.
		if (pendingBytes != null) 
		{
			System.arraycopy(pendingBytes, 0, combinedData, 0, oldLength);
			pendingBytes = null;
		}
		// Copy the new data to the end of the new array.
		System.arraycopy(data, 0, combinedData, oldLength, data.length);

		// Constructing the splitter sets pendingBytes again when the joined bytes end inside a
		// frame.
		BtSppChannel.FrameSplitter frameSplitter = new BtSppChannel.FrameSplitter(combinedData, newLength);
		ArrayList<byte[]> splitList = frameSplitter.getFrames();

		for (int i = 0; i < splitList.size(); i++)
		{
			BtFrame frame = BtFrame.parse(splitList.get(i));
			if (null == frame)
				continue;

            switch (frame.getType() & 0xFF) 
            {
			case 0x55:  
					byte[] payload;
            		payload = frame.getPayload();

					long rcvSeqNum = frame.getSeqNum();
					// Only a frame with a good checksum and the next number is stored; e.g. with
					// lastReceivedSeq 4, frame 5 is stored and acknowledged.
					if (frame.isChecksumOk() && rcvSeqNum == lastReceivedSeq + 1) 
					{
						lastReceivedSeq = rcvSeqNum;
					} 
					else if (rcvSeqNum < lastReceivedSeq + 1) 
					{
						// A number already passed, e.g. 3 or 4 after 4, is acknowledged again
						// without storing the payload a second time.
						sendAck(0xaa, rcvSeqNum);
						break;
					} 
					else 
					{
						// A gap, such as 7 after 4, or a bad checksum on frame 5 gets a NACK so
						// the sender repeats that frame.
						sendAck(0xff, rcvSeqNum);
						Log.d(TAG,"received invalid data");
						break;
					}

					if (circularBuffer == null) 
					{
						openBuffer();
					}
					circularBuffer.write(payload, payload.length);
					sendAck(0xaa, rcvSeqNum);
					break;

            case 0xff:  //DATA NACK 
					// sendSeq - 1 is the number buildChunk gave the writer's latest frame, so
					// answers for any other number are ignored.
					if ((int) frame.getSeqNum() == sendSeq - 1) 
					{
						// The writer holds ackLock except inside ackLock.wait, so the reader
						// blocks here while a frame is being sent.
						synchronized (ackLock) 
						{
							writeState = WriteState.DATA_NACK_RECEIVED;
							ackLock.notifyAll();
						}
					}
					break;
				case 0xaa:  //DATA ACK
					if ((int) frame.getSeqNum() == sendSeq - 1) 
					{
						synchronized (ackLock) 
						{
							writeState = WriteState.DATA_ACK_RECEIVED;
							ackLock.notifyAll();
						}
					}

					break;

            default:
            	Log.v(TAG, "Default AT update in UBManager");
            }
		}
	}

	/**
	 * An answer reuses the received sequence number and has no payload, so it is 13 bytes before
	 * escaping.
	 */
	private void sendAck(int type, long seqNumber)
	{
		BtFrame frame = new BtFrame();

		frame.setType((byte) type);
		frame.setSeqNum(seqNumber);
		byte[] txAck = frame.toBytes();
		// Held so an answer never interleaves on the stream with a data frame being written.
		synchronized (ackLock)
		{
			writeToLink(txAck, txAck.length);
		}
	}


	@Override
	public int getDeviceId() 
	{
		return channelNumber;
	}

	/**
	 * host is not used and the result is always 1. After this, the peer's first data frame must
	 * carry 0, and this side numbers its own frames from 0.
	 */
	@Override
	public int connect(String host, int deviceId) 
	{
		channelNumber = deviceId;
		lastReceivedSeq = -1;
		sendSeq = 0;
		running = true;
		openBuffer();
		readerThread = new Thread(this);
		readerThread.start();
		return 1;
	}

	/**
	 * Synchronized with the closed flag, so the body runs once even if the reader thread and a
	 * caller both close. notify wakes a writer waiting on ackLock, which then sees WRITE_CLOSED
	 * and returns -1.
	 */
	@Override
	public synchronized int close() 
	{
		Log.d(TAG, "Close entered...");
		if (!closed) 
		{
			Log.d(TAG, "Cleaning up Circ Buff, setting state to closed");
			closed = true;
			running = false;
			readerThread.interrupt();

			if (circularBuffer != null) 
			{
				circularBuffer.close();
			}
			synchronized (ackLock)
			{
				writeState = WriteState.WRITE_CLOSED;
				ackLock.notify();
			}
		}
		return 1;
	}

	@Override
	public void setDeviceId(int deviceId) 
	{
		channelNumber = deviceId;
	}

	/**
	 * Opens the ring buffer when read comes before connect; the result is whatever
	 * ByteRingBuffer.read returns.
	 */
	@Override
	public int read(byte[] buf, int offset, int n) 
	{
		Log.d(TAG, "read ");
		if (circularBuffer == null) 
		{
			openBuffer();
		}
		int readBytes = circularBuffer.read(buf, offset, n);
		Log.d(TAG, "bytes read "+readBytes);
		return readBytes;
	}

	/**
	 * Returns the bytes acknowledged, or -1 when the channel is closed or a link write fails; -1
	 * also drops the count of chunks already acknowledged in this call. Each chunk is sent at most
	 * five times, and a timeout, interrupt or NACK each count one attempt. After the fifth failure
	 * the call returns only the bytes acknowledged before that chunk. With n = 0 one empty data
	 * frame is still sent, and the call returns 0 once it is acknowledged.
	 */
	@Override
	public int write(byte[] buf, int offset, int n) 
	{
		synchronized (writeLock) 
		{
			synchronized (ackLock) 
			{
				if(writeState == WriteState.WRITE_CLOSED) 
				{
					Log.e(TAG, " WriteStateEnum.WRITE_CLOSED:");
					return -1;
				}
			
				int totalBytesSent =0;

				while(true)
				{
					BtFrame frame = new BtFrame();
					// buildChunk has moved sendSeq on, so this frame's number is sendSeq - 1 from
					// here on.
					int netBytesSent = buildChunk(frame, buf, offset + n, offset + totalBytesSent);
					totalBytesSent = totalBytesSent +netBytesSent;			

					int remainingBytes = n - totalBytesSent;		
					int writeRetryCount =0;
					boolean rxAckFail = false;

					while (true)
					{
						if (writeState == WriteState.WRITE_CLOSED) 
						{
							return -1;
						}
						else
						{
							writeState = WriteState.WRITING_DATA;
							// A retry rebuilds the bytes from the same frame, so the peer sees the
							// same sequence number again.
							byte[] txData = frame.toBytes();

							if(writeToLink(txData, txData.length) <= 0)
							{
								writeState = WriteState.WRITE_READY;
								// Gives back the unused sequence number so the next frame reuses
								// it.
								sendSeq = sendSeq - 1;
								Log.e(TAG, "ChannelWrite failed:");
								return -1;
							}

						}

						writeState = WriteState.WAITING_FOR_ACK;								

						try 
						{														
							// wait releases ackLock so parseFrames can set the state; when no
							// answer comes it returns after the timeout with writeState still
							// WAITING_FOR_ACK.
							ackLock.wait(ackTimeoutMs);
							if (writeState == WriteState.WAITING_FOR_ACK)
							{
								// no answer in time: the chunk is sent again, as after a NACK
								rxAckFail = true;
								writeRetryCount++;
							}
						} 
						catch (InterruptedException e1)
						{
							e1.printStackTrace();
							rxAckFail = true;
							writeRetryCount++;
							Log.e(TAG, "Timeout OCCURS. Data ACK NOT arrived. ERROR seq" + (sendSeq - 1));
						}

						if (WriteState.WRITE_CLOSED == writeState)
						{
							Log.e(TAG, " WriteStateEnum.WRITE_CLOSED: seq " + (sendSeq - 1));
							return -1;
						}

						if (writeState == WriteState.DATA_ACK_RECEIVED)
						{
							writeState = WriteState.WRITE_READY;
							rxAckFail = false;
						}
						else if (writeState == WriteState.DATA_NACK_RECEIVED) 
						{
							writeRetryCount++;
							Log.e(TAG, "DATA NACK HAS BEEN RECEIVED seq " + (sendSeq - 1));
							rxAckFail = true;
						}

						//retry triggers for loss of ack or NACK.. retry until the rty count exceeds 5
						if (writeState == WriteState.WRITE_CLOSED)
						{
							break;
						}
						else if ((rxAckFail == true) && (writeRetryCount < 5))
						{
							continue;
						}
						else if (writeRetryCount >= 5) 
						{
							//after 5 retries give up on this chunk
							break;
						}
						else if(remainingBytes <= 0)
						{
							break;//no more remaining bytes
						} 
						else 
						{
							break;//next chunk
						}
					}
					if(writeRetryCount >= 5) 
					{
						if (writeState != WriteState.WRITE_CLOSED)
							writeState = WriteState.WRITE_READY;

						// Moves the counter back so the next write reuses the number of the
						// unacknowledged chunk.
						sendSeq = sendSeq - 1;
						Log.e(TAG, " writeRetryCount exceeded and no ack recieved:seq " + (sendSeq - 1));
						return totalBytesSent - netBytesSent;
					}
					else if ((writeState == WriteState.WRITE_CLOSED) || (remainingBytes <= 0))
					{
						break;
					}
				}

				return totalBytesSent;
			}
		}
	}

	/**
	 * Each read is copied into rxData before parsing because buffer is reused. An IOException is
	 * handled like end of stream (-1) and posts "Link_Dn,BT,XX"; a read of 0 only stops the loop.
	 * Either way close() follows, so later writes return -1.
	 */
	@Override
	public void run() 
	{
		int len = -1;
		int byteRead = 8 * 1024;
		byte[] buffer = new byte[8*1024];
		byte[] rxData = null;

		Log.d(TAG,"bt link reader thread started "  );

		while(running) 
		{
			/*  get input stream for bluetooth link*/
			InputStream linkInStream = BtConnectionManager.getInstance().getInputStream();

			// The stream is fetched on every pass, so a channel connected before a peer was
			// accepted finds null and its reader ends at once.
			if(linkInStream == null)
			{
				Log.e(TAG,"inputstream is null ");
				running = false;
				break;
			}


			try 
			{
				len = linkInStream.read(buffer,0,byteRead);
			}
			catch (IOException e) 
			{
				len = -1;
				Log.v(TAG,"Thread has been interrupted during channel read" + len );
				e.printStackTrace();
			}

			if(len > 0) 
			{
				rxData = new byte[len];
				System.arraycopy(buffer, 0, rxData, 0, len);
				parseFrames(rxData);
			}
			else 
			{
				Log.e(TAG, "error bt read size " + len);
				running = false;
				if(-1 == len) 
				{
					MessageDispatcher.getInstance().postMessage("Link_Dn,BT,XX",0);
					Log.e(TAG, "Peer BT disconnected, posting LINK_DN" + len);
				}
				break;
			}
		}
		close();
		Log.e(TAG,"error bt reader thread exiting ");
	}

	/**
	 * Splits raw bytes into frames and leaves the escaping for BtFrame.parse. A start is 0x7E and
	 * an end 0x7C, each not preceded by 0x7D. A new start before an end drops the partial frame,
	 * and bytes outside a start/end pair are dropped. Example: 7E 01 7C 7E 02 yields one 3-byte
	 * frame and leaves 7E 02 in pendingBytes.
	 */
	private class FrameSplitter 
	{
		ArrayList<byte[]> frames = new ArrayList<byte[]>();
		boolean inFrame = false;
		boolean frameEnded = false;
		int startIdx = -1;
		int endIdx = -1;

		public FrameSplitter(byte[] msg, int len) 
		{

			for(int idx = 0; idx < len; idx++)
			{
				//Check for START byte
				if(msg[idx] == 0x7E) 
				{
					if(idx == 0) 
					{
						startIdx = idx;

						if(true == inFrame)
							Log.e("IDX", "Multiple Start found " + idx);

						inFrame = true;
					}
					else if(msg[idx-1] != 0x7d) 
					{
						startIdx = idx;

						if(true == inFrame)
							Log.e("IDX", "Multiple Start found " + idx);

						inFrame = true;
					}
				}

				if(msg[idx] == 0x7C) 
				{
					if(idx == 0) 
					{
						if(true == inFrame)
						{
							frameEnded = true;
							endIdx = idx;
						}
						else
							Log.e("IDX", "End found without a start " + idx);
					}
					else if(msg[idx-1] != 0x7d) 
					{
						if(true == inFrame)
						{
							frameEnded = true;
							endIdx = idx;
						}
						else
							Log.e("IDX", "End found without a start " + idx);
					}
				}

				if((true == inFrame) && (true == frameEnded)) 
				{
					byte[] frame = new byte[(endIdx - startIdx + 1)];
					System.arraycopy(msg, startIdx, frame, 0, (endIdx - startIdx + 1));
					frames.add(frame);
					inFrame = false;
					frameEnded = false;
					startIdx = -1;
					endIdx = -1;
				}
			}
			/*Code to handle fragmented frames*/
			if((true == inFrame) && (true != frameEnded)) 
			{
				pendingBytes = new byte[(msg.length - startIdx)];
				System.arraycopy(msg, startIdx, pendingBytes, 0, (msg.length - startIdx));
			}
		}

		public ArrayList<byte[]> getFrames() 
		{
			return frames;
		}
	}

	/**
	 * Only index 0 is set; buildChunk keeps 26 of those bytes back for frame overhead and escapes.
	 */
	@Override
	public int [] getBufferSizes()
	{
		int [] sizes = new int[2];
		sizes[0] = 32767;
		return sizes;
	}
}
