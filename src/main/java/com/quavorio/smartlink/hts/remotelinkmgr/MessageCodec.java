/*
 * Encodes and decodes link-control frames made of a type byte, a 4-byte little-endian payload
 * length and a JSON payload. buildDeviceIdentification writes a type 4 frame carrying NETWORK_ID,
 * OWN_DEVICE_ID, PEER_DEVICE_ID and HTS_VERSION. Each parse method re-reads the length from bytes
 * 1 to 4, copies that many payload bytes, and reads one field only when getMessageType() sees type
 * 4. Every parser returns a fixed fallback instead of throwing when the frame is short, of another
 * type, or not valid JSON.
 */
package com.quavorio.smartlink.hts.remotelinkmgr;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageCodec {

	public enum MessageType {
		MESSAGE_DEVICE_IDENTIFICATION, MESSAGE_DISCOVERY, MESSAGE_HB, MESSAGE_RESET, MESSAGE_CONSUMER_IDENTIFICATION, MESSAGE_PROVIDER_IDENTIFICATION, MESSAGE_CONNECTION_CLOSE, MESSAGE_CONNECTION_REJECT, MESSAGE_LINK_MONITOR, MESSAGE_INVALID
	};
	
	/**
	 * Least significant byte first: 300 gives 2C 01 00 00.
	 */
	public static byte[] intToBytes(int i)
	{
	    ByteBuffer bb = ByteBuffer.allocate(4); 
	    bb.order(ByteOrder.LITTLE_ENDIAN);
	    bb.putInt(i); 
	    return bb.array();
	}

	/**
	 * Returns null when the frame is missing, short, of another type or not JSON. It returns an
	 * empty string when the JSON lacks HTS_VERSION, since optString defaults to "".
	 */
	public static String parseHtsVersion(byte[] byteMessage, int numBytesRead) {
		byte[] lengthArray = null;
		String htsVersion = null;
		JSONObject jsonObject = null;
		int messageLength;
		char[] payload;

		// numBytesRead only gates entry; the number of bytes copied comes from the header length,
		// so the buffer must hold at least 5 plus that many bytes.
		if ((null != byteMessage) && (numBytesRead > 3)) {
			lengthArray = new byte[4];
			for (int a = 0; a < lengthArray.length; a++) {
				lengthArray[a] = byteMessage[a + 1];
			}
			messageLength = bytesToLittleEndianInt(lengthArray);
			payload = new char[messageLength];
			for (int a = 0; a < messageLength; a++) {
				// Each byte becomes one char by a plain cast, with no charset decoding; a byte
				// above 0x7F sign-extends to a char from U+FF80 up.
				payload[a] = (char) byteMessage[a + 5];
			}
			String jsonString = String.valueOf(payload);
			if (getMessageType(byteMessage) == MessageType.MESSAGE_DEVICE_IDENTIFICATION) {
				try {
					jsonObject = new JSONObject(jsonString);
				} catch (JSONException e) {
					e.printStackTrace();
					return null;
				}

				htsVersion = jsonObject.optString("HTS_VERSION");
			}
		}
		return htsVersion;
	}

	/**
	 * Reads the first four bytes only; an array shorter than four throws BufferUnderflowException.
	 */
	public static int bytesToLittleEndianInt(byte[] bytes) {

		ByteBuffer byteBuffer = ByteBuffer.wrap(bytes);
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		return byteBuffer.getInt();
	}

	/**
	 * Every failure path returns the literal "HWTYPE_SR1" rather than null, while a valid frame
	 * without NETWORK_ID yields "".
	 */
	public static String parseNetworkId(byte[] byteMessage, int numBytesRead) {
		byte[] lengthArray = null;
		JSONObject jsonObject = null;
		int messageLength;
		char[] payload;

		if ((null != byteMessage) && (numBytesRead > 3)) {
			lengthArray = new byte[4];
			for (int a = 0; a < lengthArray.length; a++) {
				lengthArray[a] = byteMessage[a + 1];
			}
			messageLength = bytesToLittleEndianInt(lengthArray);
			payload = new char[messageLength];
			for (int a = 0; a < messageLength; a++) {
				payload[a] = (char) byteMessage[a + 5];
			}
			String jsonString = String.valueOf(payload);
			if (getMessageType(byteMessage) == MessageType.MESSAGE_DEVICE_IDENTIFICATION) {
				try {
					jsonObject = new JSONObject(jsonString);
				} catch (JSONException e) {
					e.printStackTrace();
					return "HWTYPE_SR1";
				}
				return jsonObject.optString("NETWORK_ID");
			} else {
				return "HWTYPE_SR1";
			}
		} else {
			return "HWTYPE_SR1";
		}
	}

	public static int parseOwnDeviceId(byte[] byteMessage, int numBytesRead) {
		byte[] lengthArray = null;
		int ownDeviceId = -1;
		JSONObject jsonObject = null;
		int messageLength;
		char[] payload;

		if ((null != byteMessage) && (numBytesRead > 3)) {
			lengthArray = new byte[4];
			for (int a = 0; a < lengthArray.length; a++) {
				lengthArray[a] = byteMessage[a + 1];
			}
			messageLength = bytesToLittleEndianInt(lengthArray);
			payload = new char[messageLength];
			for (int a = 0; a < messageLength; a++) {
				payload[a] = (char) byteMessage[a + 5];
			}
			String jsonString = String.valueOf(payload);
			if (getMessageType(byteMessage) == MessageType.MESSAGE_DEVICE_IDENTIFICATION) {
				try {
					jsonObject = new JSONObject(jsonString);
				} catch (JSONException e) {
					e.printStackTrace();
					return ownDeviceId;
				}
				ownDeviceId = jsonObject.optInt("OWN_DEVICE_ID", -1);
			}
		}
		return ownDeviceId;
	}

	public static int parsePeerDeviceId(byte[] byteMessage, int numBytesRead) {
		byte[] lengthArray = null;
		int peerDeviceId = -1;
		JSONObject jsonObject = null;
		int messageLength;
		char[] payload;

		if ((null != byteMessage) && (numBytesRead > 3)) {
			lengthArray = new byte[4];
			for (int a = 0; a < lengthArray.length; a++) {
				lengthArray[a] = byteMessage[a + 1];
			}
			messageLength = bytesToLittleEndianInt(lengthArray);
			payload = new char[messageLength];
			for (int a = 0; a < messageLength; a++) {
				payload[a] = (char) byteMessage[a + 5];
			}
			String jsonString = String.valueOf(payload);
			if (getMessageType(byteMessage) == MessageType.MESSAGE_DEVICE_IDENTIFICATION) {
				try {
					jsonObject = new JSONObject(jsonString);
				} catch (JSONException e) {
					e.printStackTrace();
					return peerDeviceId;
				}
				// A missing or non-numeric PEER_DEVICE_ID yields -1, which LinkMonitor.validate()
				// rejects because it requires a positive peer id.
				peerDeviceId = jsonObject.optInt("PEER_DEVICE_ID", -1);
			}
		}
		return peerDeviceId;
	}

	/**
	 * @param byteMessage
	 *            received frame whose first byte holds the message type
	 * @return the message type of the frame, or MESSAGE_INVALID
	 */
	public static MessageType getMessageType(byte[] byteMessage) {
		MessageType messageType = MessageType.MESSAGE_INVALID;
		if (null == byteMessage) {
			return MessageType.MESSAGE_INVALID;
		}

		// The byte values do not follow the enum's declaration order (4 is
		// MESSAGE_DEVICE_IDENTIFICATION, 8 is MESSAGE_PROVIDER_IDENTIFICATION), so convert through
		// this switch rather than ordinal().
		switch (byteMessage[0]) {
		case 1:
			messageType = MessageType.MESSAGE_HB;
			break;
		case 2:
			messageType = MessageType.MESSAGE_RESET;
			break;
		case 3:
			messageType = MessageType.MESSAGE_DISCOVERY;
			break;
		case 4:
			messageType = MessageType.MESSAGE_DEVICE_IDENTIFICATION;
			break;
		case 5:
			messageType = MessageType.MESSAGE_CONSUMER_IDENTIFICATION;
			break;
		case 6:
			messageType = MessageType.MESSAGE_CONNECTION_CLOSE;
			break;
		case 7:
			messageType = MessageType.MESSAGE_CONNECTION_REJECT;
			break;
		case 8:
			messageType = MessageType.MESSAGE_PROVIDER_IDENTIFICATION;
			break;
		case 9:
			messageType = MessageType.MESSAGE_LINK_MONITOR;
			break;
		default:
			messageType = MessageType.MESSAGE_INVALID;
			break;

		}
		return messageType;
	}

	/**
	 * Renders each byte as two uppercase hex digits plus a space, so {0x04, 0x0A} gives "04 0A "
	 * with a trailing space. Arrays of 2000 bytes or more yield a fixed notice instead.
	 */
	public static String toHexString(byte[] bytes) {
		String hexString = "";
		if (bytes.length < 2000) {
			for (int a = 0; a < bytes.length; a++) {
				String tempHexString = Integer.toString((bytes[a] & 0xff), 16)
						.toUpperCase();

				// Integer.toString gives one digit for values below 16, so a single leading zero
				// is added.
				if (tempHexString.length() % 2 != 0) {
					tempHexString = "0" + tempHexString;
				}

				hexString += tempHexString + " ";

			}
		} else {
			hexString = "Buffer too long to be printed!!";

		}
		return hexString;

	}

	public static byte[] buildDeviceIdentification(String networkID,
			int ownDeviceID, int peerDeviceID, String version) {

		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("NETWORK_ID", networkID);
			jsonObject.put("OWN_DEVICE_ID", ownDeviceID);
			jsonObject.put("PEER_DEVICE_ID", peerDeviceID);
			jsonObject.put("HTS_VERSION", version);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String serialisedJSON = jsonObject.toString();
		// getBytes() uses the platform default charset, so payloadLength counts encoded bytes
		// rather than characters, and the header matches the bytes that follow.
		byte payload[] = serialisedJSON.getBytes();
		int payloadLength = payload.length;
		byte[] lengthBytes = intToBytes(payloadLength);

		byte[] frameBytes = new byte[5 + payloadLength];
		// Type byte 4 is what getMessageType() maps to MESSAGE_DEVICE_IDENTIFICATION and what the
		// parsers require. For example, a 60-byte JSON payload gives a 65-byte frame whose bytes 1
		// to 4 are 3C 00 00 00.
		frameBytes[0] = 0x04;
		for (int k = 0; k < lengthBytes.length; k++) {
			frameBytes[k + 1] = lengthBytes[k];
		}

		// add in the actual payload
		for (int k = 0; k < payloadLength; k++) {
			frameBytes[5 + k] = payload[k];
		}
		return frameBytes;
	}

}
