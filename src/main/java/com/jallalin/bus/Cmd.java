/*
 * Opens a matching USB device and exchanges checksummed command frames with it over bulk
 * endpoints. The constructor reads vendor/product ID pairs from an XML resource and scans the
 * attached devices. It opens and claims interface 0 of the first match whose open and claim
 * succeed, and takes its endpoints by position. Each public request lays out a frame in an int
 * array: a length byte, two command bytes from buildCommand, a byte from the shared sequence
 * counter, then the payload; addChecksum appends two checksum bytes and busTx sends the frame,
 * while most requests then read a fixed-size reply with busRx and verify it with removeChecksum.
 * The request methods are synchronized, so the sequence counter and one request's send and reply
 * cannot interleave with another's; they use connection directly, so a device must have been
 * opened before any of them is called.
 */
package com.jallalin.bus;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Xml;

import com.jallalin.Debug;
import com.jallalin.Error;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Cmd {
	public static final int Bus_MAX_READ_SIZE = 254;
	public static final int Bus_MAX_WRITE_SIZE = 254;

	/***************** Firmware downloading ******************/
	public static final int Command_FW_DOWNLOAD = 0x21;
	public static final int Command_FW_DOWNLOAD_BEGIN = 0x24;
	public static final int Command_FW_DOWNLOAD_END = 0x25;
	public static final int Command_RUN_CODE = 0x26;

	/***************** Register access *******************/
	public static final int Command_REG_DEMOD_READ = 0x00;
	public static final int Command_REG_DEMOD_WRITE = 0x01;
	public static final int Command_REG_TUNER_READ = 0x02;
	public static final int Command_REG_TUNER_WRITE = 0x03;
	public static final int Command_REG_EEPROM_READ = 0x04;
	public static final int Command_REG_EEPROM_WRITE = 0x05;
	public static final int Command_DATA_READ = 0x06;
	public static final int Command_UART_SET_BAUDRATE = 0x06;
	public static final int Command_UART_WRITE = 0x05;
	public static final int Command_UART_READ = 0x04;
	public static final int Command_UART_RESET = 0x07;
	public static final int Command_VAR_READ = 0x08;
	public static final int Command_VAR_WRITE = 0x09;
	public static final int Command_SHORT_REG_DEMOD_READ = 0x02;
	public static final int Command_SHORT_REG_DEMOD_WRITE = 0x03;
	public static final int Command_SHORT_REG_TUNER_READ = 0x04;
	public static final int Command_SHORT_REG_TUNER_WRITE = 0x05;

	/********************* System **********************/
	public static final int Command_PLATFORM_GET = 0x0a;
	public static final int Command_PLATFORM_SET = 0x0b;
	public static final int Command_ABORT = 0x17;
	public static final int Command_IR_GET = 0x18;
	public static final int Command_IR_SET = 0x19;
	public static final int Command_BOOT = 0x23;
	public static final int Command_REBOOT = 0x23;
	public static final int Command_QUERYINFO = 0x22;

	/********************* Data Process *******************/
	public static final int Command_SCATTER_READ = 0x28;
	public static final int Command_SCATTER_WRITE = 0x29;
	public static final int Command_GENERIC_READ = 0x2a;
	public static final int Command_GENERIC_WRITE = 0x2b;

	/******************** Data slicing related command **********/
	public static final int Command_H_PID_ADD = 0x15;
	public static final int Command_H_PID_REMOVE = 0x16;
	public static final int Command_SIPSI_GET = 0x12;
	public static final int Command_SIPSI_MPE_RESET = 0x13;
	public static final int Command_PID_ADD = 0x10;
	public static final int Command_PID_REMOVE = 0x11;
	public static final int Command_IP_ADD = 0x0e;
	public static final int Command_IP_REMOVE = 0x0f;
	public static final int Command_IP_CACHE = 0x0d;

	/********** Component related command **********/
	public static final int Command_SERVICES_GET = 0x83;
	public static final int Command_FIG_ADD = 0x88;
	public static final int Command_FIG_REMOVE = 0x89;
	public static final int Command_COMPONENT_ADD = 0x86;
	public static final int Command_COMPONENT_REMOVE = 0x87;

	private static final String TAG = "Samba";
	/**
	 * Assigned in initial from UsbManager.openDevice; null when no supported device was found or
	 * it could not be opened, and every request method dereferences it.
	 */
	public UsbDeviceConnection connection;

	/**
	 * Shared by every request; each frame takes the current value and then increments it. busTx
	 * keeps only the low byte, so the value 256 goes out as 0x00.
	 */
	private int sequence;
	/**
	 * ep4TSRead is set from endpoint index 2 of interface 0 and is public for use outside this
	 * class; no method of this class reads from it.
	 */
	public UsbEndpoint ep4TSRead, ep5TSRead;
	/**
	 * Chosen by index (0 for reads, 1 for writes), not by each endpoint's reported direction, so
	 * the device's endpoint order must match.
	 */
	private UsbEndpoint epRead, epWrite;
	/**
	 * Milliseconds given to each bulkTransfer; a transfer that returns any count other than the
	 * requested length is reported as a read or write failure.
	 */
	private final int TIMEOUT = 500;
	/**
	 * Largest frame, in bytes including length and checksum, that the register, EEPROM and
	 * sendCommand paths accept; loadFirmware's 57-byte payload frames fill it exactly (1 + 2 + 1 +
	 * 57 + 2 = 63).
	 */
	private final int MAIL_BOX_SIZE = 63;

	public Cmd(UsbManager manager, Context context, int idtable) {
		// The first frame sent carries sequence byte 0. The boolean returned by initial is
		// dropped, so failure shows only through connection and the messages initial logs and
		// displays.
		sequence = 0;
		initial(manager, context, idtable);
	}

	/**
	 * Returns true once a supported device has been opened and its interface claimed, false
	 * otherwise; the XML table is read fully before any device is examined, so a supported ID
	 * listed anywhere in the resource can match.
	 */
	private boolean initial(UsbManager manager, Context context, int idtable) {
		ArrayList<ID> support = new ArrayList<ID>();

		UsbDevice device = null;
		XmlResourceParser xml = context.getResources().getXml(idtable);
		try {
			// The first next() moves off the START_DOCUMENT event; the loop then calls next()
			// after each event, so it visits every tag until END_DOCUMENT.
			xml.next();
			while (xml.getEventType() != XmlPullParser.END_DOCUMENT) {
				switch (xml.getEventType()) {
				case XmlPullParser.START_TAG:
					// Only usb-device tags add an entry. Both attributes must be decimal integers:
					// Integer.parseInt throws NumberFormatException for other text, such as a 0x
					// prefix or a missing attribute, and that exception is not caught here.
					if (xml.getName().equals("usb-device")) {
						AttributeSet as = Xml.asAttributeSet(xml);
						int supportVid = Integer.parseInt(as.getAttributeValue(
								null, "vendor-id"));
						int supportPid = Integer.parseInt(as.getAttributeValue(
								null, "product-id"));
						support.add(new ID(supportVid, supportPid));
						Log.v(TAG, "support vendorId = 0x"
								+ Integer.toHexString(supportVid)
								+ ", productId = 0x"
								+ Integer.toHexString(supportPid));
					}
					break;
				}
				xml.next();
			}
		} catch (XmlPullParserException e) {
			Log.v(TAG, e.toString());
			e.printStackTrace();
		} catch (IOException e) {
			Log.v(TAG, e.toString());
			e.printStackTrace();
		} finally {
			// Closes the parser on success and after either caught exception.
			xml.close();
		}

		HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
		Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();

		// An empty device list takes the else branch and reports that the Android device does not
		// meet the requirements.
		if (deviceIterator.hasNext()) {
			while (deviceIterator.hasNext()) {
				device = deviceIterator.next();
				// A null entry ends the whole search with false, even if later devices would
				// match.
				if (device == null) {
					Log.v(TAG, "Device is null");
					Debug.showmessage(context, "Device is null");
					return false;
				}

				int vid = device.getVendorId();
				int pid = device.getProductId();
				Log.v(TAG, "device vendorId = 0x" + Integer.toHexString(vid)
						+ ", productId = 0x" + Integer.toHexString(pid));

				// Compares the device with every supported pair; a failed open or claim continues
				// with the next pair, so a device listed twice in the table is tried twice.
				for (int i = 0; i < support.size(); i++) {
					if (vid == support.get(i).vid
							&& pid == support.get(i).pid) {
						Log.v(TAG, "Device is found");
						// Only interface 0 is inspected.
						UsbInterface iface = device.getInterface(0);

						for (int j = 0; j < iface.getEndpointCount(); j++) {
							UsbEndpoint ep = iface.getEndpoint(j);
							Log.v(TAG,
									"EP(" + j + "), addr = 0x"
											+ Integer.toHexString(ep.getAddress())
											+ ", attr = " + ep.getAttributes()
											+ ", dir = " + ep.getDirection()
											+ ", num = "
											+ ep.getEndpointNumber()
											+ ", intval = " + ep.getInterval()
											+ ", maxSize ="
											+ ep.getMaxPacketSize());
							// Endpoints are taken by position; with fewer than three endpoints the
							// later fields keep their earlier values, which are null on first use.
							if (j == 0) {
								epRead = iface.getEndpoint(j);
							} else if (j == 1) {
								epWrite = iface.getEndpoint(j);
							} else if (j == 2) {
								ep4TSRead = iface.getEndpoint(j);
							}
						}

						connection = manager.openDevice(device);
						// When opening fails, the search moves on to the next supported pair and
						// then the next device instead of giving up.
						if (connection == null) {
							continue;
						}
						// The true argument forces the claim, detaching a kernel driver bound to
						// the interface; if the claim still fails, the connection is closed and
						// the search continues.
						if (false == connection.claimInterface(iface, true)) {
							connection.close();
							continue;
						}

						return true;
					}
				}
			}
			// Reached when no attached device matched any pair, or every match failed to open or
			// claim.
			Log.v(TAG, "Either PID or VID is wrong");
			Debug.showmessage(context, "Either PID or VID is wrong");
			return false;
		} else {
			Log.v(TAG,
					"This Android device does not meet the system requirements");
			Debug.showmessage(context,
					"This Android device does not meet the system requirements");
			return false;
		}
	}

	/**
	 * Turns a frame of n = bufferLength[0] bytes into a checksummed one. Bytes 1 to n-1 are summed
	 * as big-endian 16-bit words, with a lone last byte counting as a high byte; the sum is
	 * complemented, kept to 16 bits and appended as two bytes. Worked example for a reboot frame
	 * with n = 4, command word 0x0023 and sequence 0: sum 0x0023 + 0x0000 = 0x0023, complement
	 * 0xFFDC, frame 05 00 23 00 FF DC. It always returns 0.
	 */
	private long addChecksum(int[] bufferLength, int[] buffer) {
		long error = 0;
		// loop counts whole word pairs after the length byte and remain flags an odd leftover,
		// e.g. n = 10 gives 4 pairs and one leftover byte.
		long loop = (bufferLength[0] - 1) / 2, remain = (bufferLength[0] - 1) % 2;
		int checksum = 0;

		for (int i = 0; i < loop; i++) { // skip the length field at buffer[0]
			checksum += ((buffer[i * 2 + 1] << 8) & 0xff00)
					+ (buffer[i * 2 + 2] & 0xff);
		}
		if (remain > 0) {
			checksum += (buffer[bufferLength[0] - 1] << 8) & 0xff00;
		}

		// Carries beyond 16 bits are dropped by the mask rather than folded back in.
		checksum = (~checksum) & 0xffff;
		buffer[bufferLength[0]] = (checksum & 0xff00) >> 8;
		buffer[bufferLength[0] + 1] = checksum & 0xff;
		// The length byte counts every byte after itself, so a frame of n + 2 bytes gets n + 1.
		buffer[0] = bufferLength[0] + 1;
		bufferLength[0] += 2;
		return error;
	}

	/**
	 * Checks a received frame of n = bufferLength[0] bytes whose last two bytes are the checksum,
	 * summing bytes 1 to n-3 the same way addChecksum does. A mismatch returns
	 * Error_WRONG_CHECKSUM; otherwise a non-zero buffer[2] is returned as Error_FIRMWARE_STATUS
	 * combined with that byte.
	 */
	private long removeChecksum(int[] bufferLength, int[] buffer) {
		long error = 0;

		long loop = (bufferLength[0] - 3) / 2, remain = (bufferLength[0] - 3) % 2;
		int checksum = 0;

		for (int i = 0; i < loop; i++) { // skip the length field at buffer[0]
			checksum += ((buffer[i * 2 + 1] << 8) & 0xff00)
					+ (buffer[i * 2 + 2] & 0xff);
		}
		if (remain > 0) {
			checksum += (buffer[bufferLength[0] - 3] << 8) & 0xff00;
		}

		checksum = (~checksum) & 0xffff;

		// Bytes in buffer come sign-extended from busRx, which is why each is masked before being
		// summed or compared.
		if ((((buffer[bufferLength[0] - 2] << 8) & 0xff00) + (buffer[bufferLength[0] - 1] & 0xff)) != checksum) {
			error = Error.Error_WRONG_CHECKSUM;
		} else {
			// A firmware status is reported only after the checksum matches; the length adjustment
			// below still happens in that case.
			if ((buffer[2] & 0xff) > 0) {
				// device reported a status code
				error = Error.Error_FIRMWARE_STATUS | (buffer[2] & 0xff);
			}

			// Remove Length field and checksum field
			buffer[0] = bufferLength[0] - 3;

			// The checksum bytes are dropped from the count, but the data bytes stay where they
			// are, so callers still read the payload from index 3.
			bufferLength[0] -= 2;
		}
		return error;
	}

	/**
	 * Narrows each int to its low byte, so callers may store unmasked values such as address >> 8,
	 * and sends the whole frame in one bulkTransfer on epWrite. Any count other than bufferLength,
	 * including a negative failure result, returns Error_USB_WRITE_FAIL.
	 */
	private long busTx(int bufferLength, int[] buffer) {
		int i, len;
		long error = 0;
		byte[] bufferTmp = new byte[bufferLength];

		for (i = 0; i < bufferLength; i++) {
			bufferTmp[i] = (byte) buffer[i];
		}

		len = connection.bulkTransfer(epWrite, bufferTmp, bufferLength, TIMEOUT);
		if(len != bufferLength ) {
			error = Error.Error_USB_WRITE_FAIL;
			Log.d(TAG, "butTx error = 0x" + Long.toHexString(error));
		}

		return error;
	}

	/**
	 * Reads exactly bufferLength bytes from epRead in one bulkTransfer and copies them only when
	 * the full count arrives. The byte-to-int copy sign-extends, so 0xF0 is stored as -16 and
	 * callers mask with 0xff. A short or failed read leaves buffer unchanged and returns
	 * Error_USB_READ_FAIL.
	 */
	private long busRx(int bufferLength, int[] buffer) {
		int i, len;
		long error = 0;
		byte[] bufferTmp = new byte[bufferLength];

		len = connection.bulkTransfer(epRead, bufferTmp, bufferLength, TIMEOUT);
		if(len == bufferLength) {
			for (i = 0; i < bufferLength; i++) {
				buffer[i] = bufferTmp[i];
			}
		} else {
			error = Error.Error_USB_READ_FAIL;
			Log.d(TAG, "butRx error = 0x" + Long.toHexString(error));
		}

		return error;
	}

	private long busRxData(int bufferLength, int[] buffer) {
		long error = 0;
		return error;
	}

	/**
	 * Adds lm and chip, each shifted left by 12, to the opcode to form the command word; callers
	 * send cmd >> 8 and then cmd as two bytes. Example: opCode 0x01 with lm 1 and chip 0 gives
	 * 0x1001, sent as 0x10 then 0x01.
	 */
	private int buildCommand(int opCode, int lm, int chip) {
		/* Generate the command code */
		return (opCode + (lm << 12) + (chip << 12));
	}

	/**
	 * Writes writeBufferLength bytes at address through a Command_REG_DEMOD_WRITE frame and then
	 * reads a 5-byte reply. Layout: bytes 1-2 command word, 3 sequence, 4 byte count, 5 dataLen
	 * (at most 4 accepted), 6-9 address big-endian, 10 onward the data. An empty write returns
	 * Error_INVALID_DATA_LENGTH.
	 */
	public synchronized long writeRegisters(int chip, int reg, int address,
			int dataLen, int writeBufferLength, int[] writeBuffer) {
		int[] buffer = new int[255];
		int[] bufferLength = new int[1];
		int i, j;

		long error = 0;

		if (writeBufferLength == 0) {
			error = Error.Error_INVALID_DATA_LENGTH;
			return error;
		}

		if (dataLen > 4) {
			error = Error.Error_PROTOCOL_FORMAT_INVALID;
			return error;
		}

		// Caps the data at 51 bytes: 10 header bytes + 51 + 2 checksum bytes = 63, the mailbox
		// size.
		if (writeBufferLength + 12 <= MAIL_BOX_SIZE) { // normal case, register
														// < type(2) + seq(1) +
														// reg_len(1) +
														// reg_addr(4) +
														// data_len(1) +
														// writeBufferLength +
														// checksum(1) +
														// Length(1)
			int cmd = buildCommand(Command_REG_DEMOD_WRITE, reg, chip);
			buffer[1] = cmd >> 8;
			buffer[2] = cmd;
			buffer[3] = sequence;
			sequence++;
			buffer[4] = writeBufferLength;
			buffer[5] = dataLen;
			buffer[6] = (address >> 24);
			buffer[7] = (address >> 16);
			buffer[8] = (address >> 8);
			buffer[9] = address;

			for (i = 0; i < writeBufferLength; i++) {
				buffer[i + 10] = writeBuffer[i];
			}

			// add checksum here
			bufferLength[0] = writeBufferLength + 10;
			error = addChecksum(bufferLength, buffer);
			if (error > 0) {
				return error;
			}

			// send out each packet to bus
			for (i = 0, j = bufferLength[0]; j != 0;) {
				int txlen = (j > 255 ? 255 : j);
				int[] bufferTmp = new int[txlen];
				System.arraycopy(buffer, i, bufferTmp, 0, txlen);

				error = busTx(txlen, bufferTmp);
				if (error > 0) {
					return error;
				}
				i += txlen;
				j -= txlen;
			}

			// length + type + seq + status + checksum
			bufferLength[0] = 5;
			// This reply carries no data; after removeChecksum its contents are only checked, not
			// returned.
			error = busRx(bufferLength[0], buffer);
			if (error > 0) {
				return error;
			}

			error = removeChecksum(bufferLength, buffer);
			if (error > 0) {
				return error;
			}

		} else {
			error = Error.Error_INVALID_DATA_LENGTH;
			return error;
		}
		return error;
	}

	/**
	 * Writes to an EEPROM behind busAddress with a Command_REG_EEPROM_WRITE frame: byte 4 count, 5
	 * busAddress, 6 startRegAddrLength, 7-8 a 16-bit start register, 9 onward the data. Unlike
	 * writeRegisters, an empty write returns 0 without sending anything.
	 */
	public synchronized long writeEepromValues(int chip, int busAddress,
			int startRegAddr, int startRegAddrLength,
			int writeBufferLen, int[] writeBuffer) {
		long error = 0;
		int[] buffer = new int[255];
		int[] bufferLength = new int[1];
		int i, j;

		if (writeBufferLen == 0) {
			return error;
		}

		// The header is one byte shorter than in writeRegisters, so up to 52 data bytes fit: 9 +
		// 52 + 2 = 63.
		if (writeBufferLen + 11 <= MAIL_BOX_SIZE) { // normal case, register
														// < type(2) + seq(1) +
														// reg_len(1) +
														// reg_addr(4) +
														// data_len(1) +
														// writeBufferLength +
														// checksum(1) +
														// Length(1)
			int cmd = buildCommand(Command_REG_EEPROM_WRITE, 0, chip);
			buffer[1] = cmd >> 8;
			buffer[2] = cmd;
			buffer[3] = sequence;
			sequence++;
			buffer[4] = writeBufferLen;
			buffer[5] = busAddress;

			buffer[6] = startRegAddrLength;
			buffer[7] = startRegAddr >> 8;
			buffer[8] = startRegAddr;

			for (i = 0; i < writeBufferLen; i++) {
				buffer[i + 9] = writeBuffer[i];
			}

			// add checksum here
			bufferLength[0] = writeBufferLen + 9;
			error = addChecksum(bufferLength, buffer);
			if (error > 0) {
				return error;
			}

			// send out each packet to bus
			for (i = 0, j = bufferLength[0]; j != 0;) {
				int txlen = (j > 255 ? 255 : j);
				int[] bufferTmp = new int[txlen];
				System.arraycopy(buffer, i, bufferTmp, 0, txlen);

				error = busTx(txlen, bufferTmp);
				if (error > 0) {
					return error;
				}
				i += txlen;
				j -= txlen;
			}

			// length + type + seq + status + checksum
			bufferLength[0] = 5;
			error = busRx(bufferLength[0], buffer);
			if (error > 0) {
				return error;
			}

			error = removeChecksum(bufferLength, buffer);
			if (error > 0) {
				return error;
			}
		} else {
			error = Error.Error_INVALID_DATA_LENGTH;
			return error;
		}
		return error;
	}

	/**
	 * Reads readBufferLength bytes from address. It sends a 12-byte frame laid out like the
	 * writeRegisters header without data, then expects a reply of 5 + readBufferLength bytes whose
	 * payload starts at index 3 and is copied out masked to 0 to 255. readBuffer must hold at
	 * least readBufferLength entries.
	 */
	public synchronized long readRegisters(int chip, int reg, int address,
			int dataLen, int readBufferLength, int[] readBuffer) {
		int[] buffer = new int[255];
		int[] bufferLength = new int[1];
		int i, j;
		long error = 0;

		if (readBufferLength == 0) {
			error = Error.Error_INVALID_DATA_LENGTH;
			return error;
		}

		if (dataLen > 4) {
			error = Error.Error_PROTOCOL_FORMAT_INVALID;
			return error;
		}

		if (readBufferLength + 5 > 255) {
			error = Error.Error_INVALID_DATA_LENGTH;
			return error;
		}

		// This mailbox check is the tighter bound, limiting a read to 58 bytes (58 + 5 = 63).
		if (readBufferLength + 5 > MAIL_BOX_SIZE) {
			error = Error.Error_INVALID_DATA_LENGTH;
			return error;
		}

		// normal case, register < type(2) + seq(1) + readBufferLength(1) +
		// mode(1) + addr_len(1) + addr(4) + checksum(2)
		int cmd = buildCommand(Command_REG_DEMOD_READ, reg, chip);
		buffer[1] = cmd >> 8;
		buffer[2] = cmd;
		buffer[3] = sequence;
		sequence++;
		buffer[4] = readBufferLength;
		buffer[5] = dataLen;
		buffer[6] = (address >> 24) & 0xff;
		buffer[7] = (address >> 16) & 0xff;
		buffer[8] = (address >> 8) & 0xff;
		buffer[9] = address & 0xff;

		// add checksum here
		bufferLength[0] = 10;
		error = addChecksum(bufferLength, buffer);
		if (error > 0) {
			return error;
		}

		// send out each packet to bus
		for (i = 0, j = bufferLength[0]; j != 0;) {
			int txlen = (j > 255 ? 255 : j);
			int[] bufferTmp = new int[txlen];
			System.arraycopy(buffer, i, bufferTmp, 0, txlen);

			error = busTx(txlen, bufferTmp);
			if (error > 0) {
				return error;
			}

			i += txlen;
			j -= txlen;
		}

		// length + type_H + type_L + seq + data + status + checksum
		bufferLength[0] = 5 + readBufferLength;
		// Example: a 2-byte read expects 7 bytes, with the data at indices 3 and 4 and the
		// checksum at indices 5 and 6.
		error = busRx(bufferLength[0], buffer);
		if (error > 0) {
			return error;
		}

		error = removeChecksum(bufferLength, buffer);
		if (error > 0) {
			return error;
		}

		// return data only
		for (i = 0; i < readBufferLength; i++) {
			readBuffer[i] = buffer[i + 3] & 0xff;
		}

		return error;
	}

	/**
	 * EEPROM counterpart of readRegisters: the 9-byte header used by writeEepromValues is sent
	 * with no data (11 bytes with checksum), and the reply is parsed the same way as in
	 * readRegisters. A zero length returns 0 without any bus traffic.
	 */
	public synchronized long readEepromValues(int chip, int busAddress,
			int startRegAddr, int startRegAddrLength,
			int readBufferLen, int[] readBuffer) {
		long error = 0;
		int[] buffer = new int[255];
		int[] bufferLength = new int[1];
		int i, j;

		if (readBufferLen == 0) {
			return error;
		}

		if (readBufferLen + 5 > 255) {
			error = Error.Error_INVALID_DATA_LENGTH;
			return error;
		}

		if (readBufferLen + 5 > MAIL_BOX_SIZE) {
			error = Error.Error_INVALID_DATA_LENGTH;
			return error;
		}

		// normal case, register < type(2) + seq(1) + readBufferLength(1) +
		// mode(1) + addr_len(1) + addr(4) + checksum(2)
		int cmd = buildCommand(Command_REG_EEPROM_READ, 0, chip);
		buffer[1] = cmd >> 8;
		buffer[2] = cmd;
		buffer[3] = sequence;
		sequence++;
		buffer[4] = readBufferLen;
		buffer[5] = busAddress;

		buffer[6] = startRegAddrLength;
		buffer[7] = startRegAddr >> 8;
		buffer[8] = startRegAddr;
		// add checksum here
		bufferLength[0] = 9;
		error = addChecksum(bufferLength, buffer);
		if (error > 0) {
			return error;
		}

		// send out each packet to bus
		for (i = 0, j = bufferLength[0]; j != 0;) {
			int txlen = (j > 255 ? 255 : j);
			int[] bufferTmp = new int[txlen];
			System.arraycopy(buffer, i, bufferTmp, 0, txlen);

			error = busTx(txlen, bufferTmp);
			if (error > 0) {
				return error;
			}

			i += txlen;
			j -= txlen;
		}

		// length + type_H + type_L + seq + data + status + checksum
		bufferLength[0] = 5 + readBufferLen;
		error = busRx(bufferLength[0], buffer);
		if (error > 0) {
			return error;
		}

		error = removeChecksum(bufferLength, buffer);
		if (error > 0) {
			return error;
		}

		// return data only
		for (i = 0; i < readBufferLen; i++) {
			readBuffer[i] = buffer[i + 3] & 0xff;
		}

		return error;
	}

	/**
	 * Sends fwLen bytes of fwBuf as Command_FW_DOWNLOAD frames of at most 57 payload bytes, each
	 * with its own sequence number. No reply is read, so only transmit failures are detected.
	 * Example: fwLen 130 gives two full frames (bytes 0 to 56 and 57 to 113) and a final 16-byte
	 * frame (bytes 114 to 129). fwLen 0 sends nothing and returns 0.
	 */
	public synchronized long loadFirmware(int fwLen, int[] fwBuf) {
		long error = 0;
		int[] buffer = new int[255];
		int[] bufferLength = new int[1];
		int i, j, k;
		int dataFrameMaxLen = 57; // 63 bytes: length(1) + type(2) + seq(1) +
									// data(57) + checksum(2)
		int totalIteration = fwLen / dataFrameMaxLen;
		int remain = fwLen % dataFrameMaxLen;
		int cmd = buildCommand(Command_FW_DOWNLOAD, 0, 0);

		// Each full frame is 4 + 57 + 2 = 63 bytes.
		for (k = 0; k < totalIteration; k++) {
			buffer[1] = cmd >> 8;
			buffer[2] = cmd;
			buffer[3] = sequence;
			sequence++;

			for (j = 0; j < dataFrameMaxLen; j++) {
				buffer[j + 4] = fwBuf[k * dataFrameMaxLen + j];
			}

			// add checksum here
			bufferLength[0] = dataFrameMaxLen + 4;
			error = addChecksum(bufferLength, buffer);
			if (error > 0) {
				return error;
			}

			// send out each packet to bus
			for (i = 0, j = bufferLength[0]; j != 0;) {
				int txlen = (j > 255 ? 255 : j);
				int[] bufferTmp = new int[txlen];
				System.arraycopy(buffer, i, bufferTmp, 0, txlen);

				error = busTx(txlen, bufferTmp);
				if (error > 0) {
					return error;
				}
				i += txlen;
				j -= txlen;
			}

		}

		// After the loop k equals totalIteration, so the remainder frame starts where the last
		// full frame ended.
		if (remain > 0) {
			buffer[1] = cmd >> 8;
			buffer[2] = cmd;
			buffer[3] = sequence;
			sequence++;

			for (j = 0; j < remain; j++) {
				buffer[j + 4] = fwBuf[k * dataFrameMaxLen + j];
			}

			// add checksum here
			bufferLength[0] = remain + 4;
			error = addChecksum(bufferLength, buffer);
			if (error > 0) {
				return error;
			}

			// send out each packet to bus
			for (i = 0, j = bufferLength[0]; j != 0;) {
				int txlen = (j > 255 ? 255 : j);
				int[] bufferTmp = new int[txlen];
				System.arraycopy(buffer, i, bufferTmp, 0, txlen);

				error = busTx(txlen, bufferTmp);
				if (error > 0) {
					return error;
				}
				i += txlen;
				j -= txlen;
			}
		}

		return error;
	}

	/**
	 * Sends a 6-byte Command_REBOOT frame (header, sequence and checksum) and returns without
	 * waiting for a reply; busTx is given the frame length, so only those 6 of the 255 entries go
	 * out.
	 */
	public synchronized long reboot(int chip) {
		int[] buffer = new int[255];
		int[] bufferLength = new int[1];

		long error = 0;

		int cmd = buildCommand(Command_REBOOT, 0, chip);
		buffer[1] = cmd >> 8;
		buffer[2] = cmd;
		buffer[3] = sequence;
		sequence++;

		bufferLength[0] = 4;
		error = addChecksum(bufferLength, buffer);

		if (error > 0) {
			return error;
		}

		// send out each packet to bus
		error = busTx(bufferLength[0], buffer);

		return error;
	}

	/****** APIs ******/
	public synchronized long sendCommand(int cmd, int chip, int lm, int writeBufferLen,
			int[] writeBuffer, int readBufferLen,
			int[] readBuffer) {
		// Generic request: sends cmd with up to 57 payload bytes and reads a reply carrying up to
		// 58 data bytes, so frames are at most 63 bytes either way (4 + 57 + 2 and 5 + 58). The
		// reply is read after every successful send, even when readBufferLen is 0; in that case 5
		// bytes are expected and readBuffer is not touched.
		int[] buffer = new int[255];
		int[] bufferLength = new int[1];
		int i, j;
		long error = 0;

		if ((writeBufferLen + 6) > MAIL_BOX_SIZE) {
			error = Error.Error_INVALID_DATA_LENGTH;
			return error;
		}

		if ((readBufferLen + 5) > 255) {
			error = Error.Error_INVALID_DATA_LENGTH;
			return error;
		}

		if ((readBufferLen + 5) > MAIL_BOX_SIZE) {
			error = Error.Error_INVALID_DATA_LENGTH;
			return error;
		}

		// 1. send command to target
		// 2. get data from target according to readBufferLen
		if (writeBufferLen == 0) {
			// Both branches build the same header; with no payload the frame is just the header
			// and checksum, 6 bytes in all.
			int iCmd = buildCommand(cmd, lm, chip);
			buffer[1] = iCmd >> 8;
			buffer[2] = iCmd;
			buffer[3] = sequence;
			sequence++;

			// length byte + 2 bytes type + 1 byte sequence
			bufferLength[0] = 4;

			// add checksum here
			error = addChecksum(bufferLength, buffer);
			if (error > 0) {
				return error;
			}

			// send out message
			for (i = 0, j = bufferLength[0]; j != 0;) {
				int txlen = (j > 255 ? 255 : j);
				int[] bufferTmp = new int[txlen];
				System.arraycopy(buffer, i, bufferTmp, 0, txlen);

				error = busTx(txlen, bufferTmp);
				if (error > 0) {
					return error;
				}
				i += txlen;
				j -= txlen;
			}
		} else {
			int iCmd = buildCommand(cmd, lm, chip);
			buffer[1] = iCmd >> 8;
			buffer[2] = iCmd;
			buffer[3] = sequence;
			sequence++;

			for (i = 0; i < writeBufferLen; i++) { // payload follows the sequence byte
				buffer[i + 4] = writeBuffer[i];
			}

			// add checksum here
			bufferLength[0] = writeBufferLen + 4;
			error = addChecksum(bufferLength, buffer);
			if (error > 0) {
				return error;
			}

			// send out each packet to bus
			for (i = 0, j = bufferLength[0]; j != 0;) {
				int txlen = (j > 255 ? 255 : j);
				int[] bufferTmp = new int[txlen];
				System.arraycopy(buffer, i, bufferTmp, 0, txlen);

				error = busTx(txlen, bufferTmp);
				if (error > 0) {
					return error;
				}
				i += txlen;
				j -= txlen;
			}
		}

		// length + type + seq + status + checksum
		bufferLength[0] = 5 + readBufferLen;
		error = busRx(bufferLength[0], buffer);
		if (error > 0) {
			return error;
		}

		error = removeChecksum(bufferLength, buffer);
		if (error > 0) {
			return error;
		}

		// return data only
		if (readBufferLen > 0) {
			for (i = 0; i < readBufferLen; i++) { // [3]: type + size + seq
				readBuffer[i] = buffer[i + 3] & 0xff;
			}
		}

		return error;
	}

	/**
	 * Asks the device for Readbuffer_len bytes from remoteAddr with a Command_DATA_READ frame for
	 * chip 0. The size and the address each go out as three big-endian bytes, so only their low 24
	 * bits are sent (0x012345 becomes 01 23 45). A zero length returns 0 without sending.
	 */
	public synchronized long receiveData(int remoteAddr, int Readbuffer_len,
			int[] Readbuffer) {
		int chip_num = 0;
		int[] buffer = new int[255];
		int[] bufferLength = new int[1];
		long error = 0;

		if (0 == Readbuffer_len) {
			return error;
		}

		// Send Command to Remote
		int cmd = buildCommand(Command_DATA_READ, 0, chip_num);
		buffer[1] = cmd >> 8;
		buffer[2] = cmd;
		buffer[3] = sequence;
		sequence++;

		buffer[4] = (Readbuffer_len >> 16) & 0xff; // Read Size
		buffer[5] = (Readbuffer_len >> 8) & 0xff;
		buffer[6] = Readbuffer_len & 0xff;
		buffer[7] = (remoteAddr >> 16) & 0xff; // Remote Address
		buffer[8] = (remoteAddr >> 8) & 0xff;
		buffer[9] = remoteAddr & 0xff;

		// add checksum here
		bufferLength[0] = 10;
		error = addChecksum(bufferLength, buffer);
		if (error > 0) {
			return error;
		}

		// send out each packet to bus
		error = busTx(bufferLength[0], buffer);
		if (error > 0) {
			return error;
		}

		// Get Remote Data
		error = busRxData(Readbuffer_len, Readbuffer);

		return error;
	}

	/********************** local structures and functions **********************/
	private class ID {
		/**
		 * One vendor/product pair read from the XML table; initial compares both fields with each
		 * attached device.
		 */
		public int vid;
		public int pid;

		public ID(int vid, int pid) {
			this.vid = vid;
			this.pid = pid;
		}
	}
}
