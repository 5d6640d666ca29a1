/*
 * Builds and reads the byte-stuffed packets exchanged over the SPP link. A frame is 0x7E, a type
 * byte, a 4-byte sequence number, a 2-byte payload length, the payload, a 4-byte additive checksum
 * and 0x7C. Multi-byte fields are stored low byte first, so an n-byte payload takes n + 13 bytes
 * before escaping. toBytes fills this layout with writeField and checksum and then escapes
 * interior marker bytes. parse reverses it with unescape and readField and records whether the
 * checksum matched instead of rejecting the frame.
 */
package app.bluetooth;

import android.util.Log;

public class BtFrame 
{
	private boolean startFound = false;
	private byte type = 0;
	private long seqNum = 0;
	private short payloadLen = 0;
	private byte[] payload = null;

	private boolean endFound = false;
	/**
	 * Set only by parse; frames built locally leave it false.
	 */
	private boolean checksumOk = false;


	/**
	 * Returns null when the input is shorter than 13 bytes, lacks either marker, has a negative
	 * length or is shorter than its length field says. A checksum mismatch still yields a frame,
	 * with isChecksumOk false. The 13-byte check uses the escaped input; the other checks use the
	 * unescaped copy.
	 */
	public static BtFrame parse(byte[] srcBuff)
	{
		BtFrame frame = new BtFrame();
		byte[] dstBuff = null;

		if (srcBuff != null)
		{
			dstBuff = unescape(srcBuff, 0, srcBuff.length - 1);

		}

		if(srcBuff.length < 13)
		{
			Log.e("IDX", "Buffer doesn't have the required header");
			return null;
		}

		if (dstBuff != null) 
		{

			frame.startFound = (dstBuff[0] == 0x7E);
			if(!frame.startFound)
			{
				Log.e("IDX", "Frame Start not found");
				return null;
			}

			frame.endFound = (dstBuff[dstBuff.length - 1] == 0x7C);
			if(!frame.endFound)
			{
				Log.v("UBFrame", "Frame End not found");
				return null;
			}

			frame.type = dstBuff[1];

			Object obj = readField(dstBuff, 2, 4);
			if (obj != null) 
			{
				frame.seqNum = ((Integer)obj).intValue();
			}
			else
			{ 
				Log.e("IDX", "frame.seqNum is null");
				return null;
			}
		    
			obj = readField(dstBuff, 6, 2);
			if (obj != null)
			{
				frame.payloadLen = ((Short)obj).shortValue();
			}
			else
			{ 
				Log.e("IDX", "frame.payloadLen is null");
				return null;
			}

			if (frame.payloadLen < 0)
			{
				Log.e("IDX", "frame.payloadLen is negative");
				return null;
			}

			// The checksum follows the payload: with payloadLen 3 it is read from offsets 11 to
			// 14.
			obj = readField(dstBuff, (frame.payloadLen + 8), 4);

			int receivedCksum = 0;

			if(obj != null)
			{
				receivedCksum = ((Integer)obj).intValue();
			}
			else
			{ 
				Log.e("IDX", "receivedCksum is null");
				return null;
			}

			// e.g. payloadLen 3 requires at least 16 unescaped bytes.
			int totalLen = frame.payloadLen  + 13;

			if (totalLen > dstBuff.length) 
			{
				Log.e("IDX", "totalLen > dstBuff.length");
				return null;
			}

			frame.payload = new byte[frame.payloadLen];

			for(int i = 0; i < frame.payloadLen; i++) 
			{
				frame.payload[i] = dstBuff[8 + i];
			}

			// checksum covers the bytes from type through the end of the payload
			int calculatedCksum = checksum(dstBuff, 1, frame.payloadLen + 13 - 5);
			
			if(receivedCksum != calculatedCksum) 
			{
				Log.v("UBFrame"," receivedCksum "+receivedCksum);
				frame.checksumOk = false;
			}
			else
			{
				frame.checksumOk = true;
			}			
		}

		return frame;
	}

	/**
	 * Puts 0x7D before every 0x7E or 0x7C strictly between the first and last byte. The first loop
	 * only counts these so result is sized once: 7E 7C 01 7C (srcLen 4) becomes 7E 7D 7C 01 7C.
	 */
	public static byte[] escape(byte[] srcBuff, int srcLen)
	{
		int escapeLength = 0;
		int i;

		for (i = 1; i < (srcLen - 1); i++)
		{
			if((srcBuff[i] == 0x7E) || (srcBuff[i] == 0x7C))
			{
				escapeLength++;
				continue;
			}
		}

		byte[] result = new byte[srcLen + escapeLength];
		int j = 0;
		for(i = 0; i < srcLen; i++)
		{
			if ((i == 0) || (i == (srcLen - 1)))
			{
				//dont escape BOF or EOF
				result[j] = srcBuff[i]; // Should be 0x7E and 0x7C                           
				j++;
			}
			else
			{                                   
				if((srcBuff[i] == 0x7E) || (srcBuff[i] == 0x7C))
				{
					result[j] = 0x7D;
					j++;
					result[j] = srcBuff[i];
					j++;
				}
				else
				{
					result[j] = srcBuff[i];
					j++;
				}
			}
		}
		return result;
	}

	/**
	 * Drops each 0x7D that is followed by 0x7E or 0x7C within start..end inclusive and keeps the
	 * marker; a 0x7D before any other byte is copied unchanged. The first loop counts the dropped
	 * bytes so dstBuff is exactly sized.
	 */
	private static byte[] unescape (byte[] rxBuf, int start, int end)
	{
		byte[] dstBuff = null;
		int nLengthRet = 0;

		// Calculate buffer length
		if (rxBuf != null) 
		{
			nLengthRet = end - start + 1;
		}

		// Calculate size of array to hold unescaped bytes
		int unescapedLen = 0;
		for (int i = start; i <= end; i++) 
		{
			if ((rxBuf[i] == 0x7D) && (i < end)) 
			{
				if ((rxBuf[i + 1] == 0x7E) || (rxBuf[i + 1] == 0x7C)) 
				{
					unescapedLen++;
				}
			}
		}

		dstBuff = new byte[nLengthRet - unescapedLen];

		int dstIdx = 0;
		while (start <= end) 
		{
			if ((rxBuf[start] == 0x7D) && (start < end)) 
			{
				if ((rxBuf[start + 1] == 0x7E) || (rxBuf[start + 1] == 0x7C)) 
				{
					start = start + 1;
					continue;
				}
			}
			dstBuff[dstIdx++] = rxBuf[start++];
		}
		return dstBuff;
	}

	/*Simple additive checksum*/
	private static int checksum(byte[] buf, int start, int end) 
	{
		// Sums signed bytes from start up to but not including end, so bytes 0x80 to 0xFF subtract
		// and overflow wraps; e.g. 01 FF sums to 1 + (-1) = 0.
		int sum = 0;
		while (start < end) 
		{
			sum += buf[start++];
		}
		return sum;
	}

	/**
	 * Decodes low byte first, e.g. 34 12 gives 0x1234. Returns null for out-of-range input or
	 * widths other than 2 and 4, and parse treats null as a malformed frame. A 2-byte value above
	 * 0x7FFF becomes a negative Short.
	 */
	private static Object readField(byte[] buf, int start, int bytes) 
	{
		Object ret = null;

		if (start < 0 || start >= buf.length || bytes < 0 
				|| bytes >= buf.length || start + bytes > buf.length) 
		{
			return ret;
		}

		int val = 0;
		byte[] data = new byte[bytes];

		System.arraycopy(buf, start, data, 0, bytes);

		for (int i = 0; i < bytes; i++) 
		{

			val += (data[i] & 0xFF) << (i * 8);

		}

		if (bytes == 2) 
		{
			ret = new Short((short) val);
		} 
		else if (bytes == 4) 
		{
			ret = new Integer(val);
		}

		return ret;
	}

	/**
	 * Stores the low byte first, mirroring readField; other widths write nothing.
	 */
	private static void writeField(byte[] buf, Object val, int start, int bytes) 
	{
		if (bytes == 2) 
		{
			int i = ((Short) val).shortValue();
			for (int j = 0; j < bytes; j++) 
			{
				buf[start + j] = (byte) (i & 0xFF);
				i >>= 8;
			}
		} 
		else if (bytes == 4) 
		{
			int i = ((Integer) val).intValue();
			for (int j = 0; j < bytes; j++)
			{
				buf[start + j] = (byte) (i & 0xFF);
				i >>= 8;
			}
		}
	}

	/**
	 * Only the low 32 bits of seqNum are written. The escaped result can be longer than payloadLen
	 * + 13.
	 */
	public byte[] toBytes() 
	{
		int frameLen = payloadLen + 13;

		byte[] buf = new byte[frameLen];
		buf[0] = 0x7E;
		buf[1] = type;

		//type and seq num added
		writeField(buf, (int) seqNum, 2, 4);
		//payLen added
		writeField(buf, payloadLen, 6, 2);

		// Add payload
		if (payloadLen != 0) 
		{
			System.arraycopy(payload, 0, buf, 8, payloadLen);
		}

		// Add checksum, size of checksum = 4, starts from 2nd byte
		int chksum = checksum(buf, 1, 8 + payloadLen);
		writeField(buf, chksum, 8 + payloadLen, 4);

		buf[frameLen - 1] = 0x7C;
		buf = escape(buf, frameLen);
		return buf;
	}

	public void setType(byte type)
	{
		this.type = type;
	}

	/**
	 * The array is copied, so later changes by the caller don't reach the frame. The length is
	 * cast to short, so lengths above 32767 wrap.
	 */
	public void setPayload(byte[] payload)
	{
		this.payload = new byte[payload.length];
		System.arraycopy(payload, 0, this.payload, 0, payload.length);
		payloadLen = (short)payload.length;
	}

	public void setSeqNum(long seqNum)
	{
		this.seqNum = seqNum;
	}

	public byte getType()
	{
		return type;
	}

	public byte[] getPayload()
	{
		return payload;
	}

	public long getSeqNum()
	{
		return seqNum;
	}

	public boolean isChecksumOk() 
	{
		return checksumOk;
	}
}
