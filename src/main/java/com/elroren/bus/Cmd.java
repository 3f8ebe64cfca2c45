/*
 * Finds an attached USB device by vendor and product ID, claims its interface 0 and exchanges
 * checksummed command frames with it over bulk endpoints. Each public operation fills a frame from
 * index 1 with a two-byte command word from buildCommand, a sequence byte and operation fields.
 * addChecksum then appends a 16-bit checksum and writes the byte count into index 0, and busTx
 * sends the frame in pieces of at most 255 bytes. Operations that expect a reply read a fixed-size
 * frame with busRx and pass it to removeChecksum, which verifies it and reports a nonzero status
 * byte before data is copied out from index 3. The constructor must find a device before any call,
 * and the public operations are synchronized because they share the connection and the sequence
 * counter.
 */
package com.elroren.bus;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.jallalin.Error;

import java.util.HashMap;
import java.util.Iterator;

public class Cmd {

	private static final String TAG = "Omega";

	/**
	 * Operation codes placed in the low bits of the command word by buildCommand. The set is
	 * sparse, and the SHORT codes below reuse values of the ordinary ones.
	 */
	public static final int Command_REG_DEMOD_READ	= 0;
	public static final int Command_REG_DEMOD_WRITE	= 1;
	public static final int Command_REG_TUNER_READ	= 2;
	public static final int Command_REG_TUNER_WRITE	= 3;
	public static final int Command_REG_EEPROM_READ	= 4;
	public static final int Command_REG_EEPROM_WRITE	= 5;
	public static final int Command_DATA_READ		= 6;
	public static final int Command_VAR_READ			= 8;
	public static final int Command_VAR_WRITE		= 9;
	public static final int Command_PLATFORM_GET		= 10;
	public static final int Command_PLATFORM_SET		= 11;
	public static final int Command_IP_CACHE			= 13;
	public static final int Command_IP_ADD			= 14;
	public static final int Command_IP_REMOVE		= 15;
	public static final int Command_PID_ADD			= 16;
	public static final int Command_PID_REMOVE		= 17;
	public static final int Command_SIPSI_GET		= 18;
	public static final int Command_SIPSI_MPE_RESET	= 19;
	public static final int Command_H_PID_ADD		= 21;
	public static final int Command_H_PID_REMOVE		= 22;
	public static final int Command_ABORT			= 23;
	public static final int Command_IR_GET			= 24;
	public static final int Command_IR_SET			= 25;
	public static final int Command_FW_DOWNLOAD		= 33;
	public static final int Command_QUERYINFO		= 34;
	public static final int Command_BOOT				= 35;
	public static final int Command_FW_DOWNLOAD_BEGIN= 36;
	public static final int Command_FW_DOWNLOAD_END	= 37;
	public static final int Command_RUN_CODE			= 38;
	public static final int Command_SCATTER_READ		= 40;
	public static final int Command_SCATTER_WRITE	= 41;
	public static final int Command_GENERIC_READ		= 42;
	public static final int Command_GENERIC_WRITE	= 43;
	public static final int Command_SERVICES_GET		= 131;
	public static final int Command_COMPONENT_ADD	= 134;
	public static final int Command_COMPONENT_REMOVE	= 135;
	public static final int Command_FIG_ADD			= 136;
	public static final int Command_FIG_REMOVE		= 137;
	/**
	 * Shares the value 35 with Command_BOOT, so either name produces the same command word.
	 */
	public static final int Command_REBOOT			= 35;

	public static final int Command_SHORT_REG_DEMOD_READ		= 2;
	public static final int Command_SHORT_REG_DEMOD_WRITE	= 3;
	public static final int Command_SHORT_REG_TUNER_READ		= 4;
	public static final int Command_SHORT_REG_TUNER_WRITE		= 5;

	/**
	 * Stays null when no listed device is found or opening fails. The transfer helpers use it
	 * directly, so transfers need a device found at construction.
	 */
	public UsbDeviceConnection connection;
	private UsbEndpoint epWrite;
	private UsbEndpoint epRead;
	/**
	 * Set from endpoint index 2 of interface 0 when that interface has at least three endpoints.
	 */
	public UsbEndpoint ep4TSRead;
	public UsbEndpoint ep5TSRead;

	/**
	 * Incremented by every frame sent. Only its low 8 bits reach the wire because busTx truncates
	 * each int to a byte, so the transmitted value wraps after 255.
	 */
	private int sequence = 0x00;

	/**
	 * Applies to every bulk transfer in both directions.
	 */
	private final int	TIMEOUT = 500;// ms
	/**
	 * Upper bound on a whole frame, counting the length byte and both checksum bytes; the size
	 * checks in the public methods derive from it. For example, writeRegisters allows at most 51
	 * data bytes, since 10 header bytes + 51 + 2 checksum bytes = 63.
	 */
	private final int	MAIL_BOX_SIZE = 63;

	public Cmd(final UsbManager usbManager) {
		super();
		this.initial(usbManager);
	}

	/**
	 * Scans every attached device and, for each one matching one of the three vendor/product
	 * pairs, takes interface 0, maps its endpoints by index and opens it. A later match overwrites
	 * the endpoints and connection of an earlier one. The return value is always 0, and a failed
	 * open is only logged.
	 */
	private long initial(final UsbManager usbManager){
		final HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
		final Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();

		while (deviceIterator.hasNext()) {
			final UsbDevice device = deviceIterator.next();

			boolean vendorFlg = false;

			if(device != null){

				// chk vid, pid
				if ((7449 == device.getVendorId() && 4364 == device.getProductId())||
					(1165 == device.getVendorId() && 37173 == device.getProductId())||
					(8211 == device.getVendorId() && 602 == device.getProductId())) {
					vendorFlg = true;
				}
				if(vendorFlg){

					// Endpoint roles come purely from index (0 read, 1 write, 2 transport read);
					// endpoint direction is not inspected.
					final UsbInterface iface = device.getInterface(0);
					for(int i = 0 ; i < iface.getEndpointCount() ; i++){

						if(i == 0){
							this.epRead = iface.getEndpoint(i);
						}else if(i == 1){
							this.epWrite = iface.getEndpoint(i);
						}else if(i == 2){
							this.ep4TSRead = iface.getEndpoint(i);
						}
					}

					connection = usbManager.openDevice(device);
					if (connection != null) {
						// With force false the claim does not detach a kernel driver already
						// holding the interface; its boolean result is ignored.
						connection.claimInterface(iface, false);
					} else {
						Log.v(TAG, "connection not found");
					}
				}
			}
		}

		return 0;
	}

	/**
	 * On entry length[0] counts the frame bytes including the still-empty byte 0. Words are taken
	 * big-endian from byte 1 on, with an odd trailing byte counted as a high byte, and the 16-bit
	 * complement of the sum is appended. Example: a 4-byte reboot frame sums (b1<<8 | b2) +
	 * (b3<<8), writes the checksum to bytes 4 and 5, sets byte 0 to 5 and length[0] to 6. Always
	 * returns 0.
	 */
	private long addChecksum(final int[] length, final int[] buf) {
		long error = 0;

		final long loop = (length[0] - 1) / 2;
		final long remain = (length[0] - 1) % 2;

		int checksum = 0;

		for (int i = 0; i < loop; i++)
			checksum += (((buf[i * 2 + 1] << 8) & 0xff00) + (buf[i * 2 + 2] & 0xff));

		if (remain > 0)
			checksum += ((buf[length[0] - 1] << 8) & 0xff00);

		// Carries past 16 bits are dropped rather than folded back before complementing.
		checksum = ~checksum & 0xffff;

		buf[length[0]] = (checksum & 0xff00) >> 8;
		buf[length[0] + 1] = checksum & 0xff;

		// Byte 0 holds the number of bytes that follow it, checksum included.
		buf[0] = length[0] + 1;
		length[0] += 2;

		return error;
	}

	/**
	 * Expects length[0] to be the received frame size: byte 0, then bytes 1 to length-3 covered by
	 * the checksum, then the checksum high and low bytes. For a 5-byte reply, one word from bytes
	 * 1 and 2 is summed and compared with bytes 3 and 4. A mismatch returns Error_WRONG_CHECKSUM
	 * and leaves buf and length unchanged. Otherwise byte 2 is read as a status; a nonzero status
	 * is OR-ed into Error_FIRMWARE_STATUS, and byte 0 and length are still adjusted.
	 */
	private long removeChecksum(final int[] length, final int[] buf) {
		long error = 0;

		final long loop = (length[0] - 3) / 2;
		final long remain = (length[0] - 3) % 2;

		int checksum = 0;

		for (int i = 0; i < loop; i++)
			checksum += (((buf[i * 2 + 1] << 8) & 0xff00) + (buf[i * 2 + 2] & 0xff));

		if (remain > 0)
			checksum += ((buf[length[0] - 3] << 8) & 0xff00);

		checksum = ~checksum & 0xffff;

		if ((((buf[length[0] - 2] << 8) & 0xff00) + (buf[length[0] - 1] & 0xff)) != checksum)
			error = Error.Error_WRONG_CHECKSUM;
		else {
			if ((buf[2] & 0xff) > 0)
				error = Error.Error_FIRMWARE_STATUS | (buf[2] & 0xff);

			buf[0] = length[0] - 3;
			length[0] -= 2;
		}

		return error;
	}

	/**
	 * Narrows each int to its low 8 bits before sending, so callers may leave values unmasked. Any
	 * transfer count other than size, including a negative failure result, gives
	 * Error_USB_WRITE_FAIL.
	 */
	private long busTx(final int size, final int[] buf) {
		long error = 0;

		final byte[] bufTmp = new byte[size];
		for (int j = 0; j < size; j++)
			bufTmp[j] = (byte)buf[j];

		if (connection.bulkTransfer(epWrite, bufTmp, size, TIMEOUT) != size) {
			error = Error.Error_USB_WRITE_FAIL;
			Log.d(TAG,"butTx error = 0x" + Long.toHexString(error));
		}

		return error;
	}

	/**
	 * buf is filled only when exactly size bytes arrive, so on error it keeps its previous
	 * content. The copied bytes are signed, which is why readers mask them with 0xff.
	 */
	private long busRx(final int size, final int[] buf) {
		long error = 0;
		final byte[] bufTmp = new byte[size];

		if (connection.bulkTransfer(epRead, bufTmp, size, TIMEOUT) != size) {
			error = Error.Error_USB_READ_FAIL;
			Log.d(TAG,"butRx error = 0x" + Long.toHexString(error));
		}else {
			for (int j = 0; j < size; j++)
				buf[j] = bufTmp[j];
		}

		return error;
	}

	private long busRxData(final int size, final int[] buf) {
		long error = 0;

		return error;
	}

	/**
	 * Both mailbox and device are shifted to bit 12 and up and added to cmd. Example: cmd 1,
	 * mailbox 0, device 1 gives 0x1001, sent as bytes 0x10 and 0x01.
	 */
	private int buildCommand(final int cmd, final int mailbox, final int device) {
		return  (mailbox << 12) + cmd + (device << 12);
	}

	/**
	 * Frame layout: command word, sequence, data length, address width, 4-byte big-endian address,
	 * data, checksum. A zero size, a reg_size above 4 or more than 51 data bytes is rejected
	 * before anything is sent. After sending, it reads a 5-byte reply that carries no data and
	 * returns that reply's checksum or status error.
	 */
	public synchronized long writeRegisters(final int device_id, final int reg_bank, final int reg_address, final int reg_size, final int size, final int[] buf) {
		long error = 0;
		final int[] cmdBuf = new int[255];
		final int[] cmdSize = new int[1];
		final int command = buildCommand(Command_REG_DEMOD_WRITE, reg_bank, device_id);

		if(size == 0)
			error = Error.Error_INVALID_DATA_LENGTH;
		else if (reg_size > 4)
			error = Error.Error_PROTOCOL_FORMAT_INVALID;
		else if ((size + 12) > MAIL_BOX_SIZE)
			error = Error.Error_INVALID_DATA_LENGTH;
		else {
			cmdBuf[1] = command >> 8;
			cmdBuf[2] = command;
			cmdBuf[3] = sequence++;
			cmdBuf[4] = size;
			cmdBuf[5] = reg_size;
			// The shifted values keep their higher bits here; the truncation in busTx reduces each
			// to one byte.
			cmdBuf[6] = reg_address >> 24;
			cmdBuf[7] = reg_address >> 16;
			cmdBuf[8] = reg_address >> 8;
			cmdBuf[9] = reg_address;

			for (int i = 0; i < size; i++)
				cmdBuf[i + 10] = buf[i];

			cmdSize[0] = size + 10;

			error = addChecksum(cmdSize, cmdBuf);

			if(error  > 0) return error;

			int	start = 0;
			int	len = cmdSize[0];

			// Splits the frame into pieces of at most 255 bytes; under the 63-byte limit checked
			// above this sends exactly once.
			while(len > 0) {

				int	packetSize;

				if(len > 0xFF)
					packetSize = 0xFF;
				else
					packetSize = len;

				final int[] packet = new int[packetSize];
				System.arraycopy(cmdBuf, start, packet, 0 , packetSize);

				error = busTx(packetSize, packet);

				if(error > 0) return error;

				len -= packetSize;
				start += packetSize;
			}

			// The reply consists of the length byte, two header bytes and the checksum.
			cmdSize[0] = 5;

			error = busRx(cmdSize[0], cmdBuf);
			if (error > 0) return error;

			error = removeChecksum(cmdSize, cmdBuf);
			if (error > 0) return error;
		}

		return error;
	}

	/**
	 * Works like writeRegisters but with a one-byte eeprom_addr, a reg_size and a 2-byte
	 * big-endian reg_addr, allowing at most 52 data bytes (9 + 52 + 2 = 63). A zero size returns 0
	 * without any transfer, whereas writeRegisters treats it as an error.
	 */
	public synchronized long writeEepromValues(final int slave_addr, final int eeprom_addr, final int reg_addr, final int reg_size, final int size, final int[] buf) {
			long error = 0;

			final int[] cmdBuf = new int[255];
			final int[] cmdSize = new int[1];

			final int command = buildCommand(Command_REG_EEPROM_WRITE, 0, slave_addr);

			if(size == 0)
				error = 0;
			else if ((size + 11) > MAIL_BOX_SIZE)
				error = Error.Error_INVALID_DATA_LENGTH;
			else {
				cmdBuf[1] = command >> 8;
				cmdBuf[2] = command;
				cmdBuf[3] = sequence++;
				cmdBuf[4] = size;
				cmdBuf[5] = eeprom_addr;
				cmdBuf[6] = reg_size;
				cmdBuf[7] = reg_addr >> 8;
				cmdBuf[8] = reg_addr;

				for (int i = 0; i < size; i++)
					cmdBuf[i + 9] = buf[i];

				cmdSize[0] = size + 9;

				error = addChecksum(cmdSize, cmdBuf);

				if(error  > 0) return error;

				int	start = 0;
				int	len = cmdSize[0];

				while(len > 0) {

					int	packetSize;

					if(len > 0xFF)
						packetSize = 0xFF;
					else
						packetSize = len;

					final int[] packet = new int[packetSize];
					System.arraycopy(cmdBuf, start, packet, 0 , packetSize);

					error = busTx(packetSize, packet);

					if(error > 0) return error;

					len -= packetSize;
					start += packetSize;
				}

				cmdSize[0] = 5;

				error = busRx(cmdSize[0], cmdBuf);
				if (error > 0) return error;

				error = removeChecksum(cmdSize, cmdBuf);
				if (error > 0) return error;

			}

		return error;
	}

	/**
	 * Sends a 12-byte request with the same header as writeRegisters but no data, then reads size
	 * + 5 bytes and copies the size data bytes starting at index 3 into buf. Of the two length
	 * checks the mailbox one is tighter, so size is limited to 58.
	 */
	public synchronized long readRegisters(final int device_id, final int reg_bank, final int reg_address, final int reg_size, final int size, final int[] buf) {

		long error = 0;
		final int[] cmdBuf = new int[255];
		final int[] cmdSize = new int[1];
		final int command = buildCommand(Command_REG_DEMOD_READ, reg_bank, device_id);

		if(size == 0) {
			error = Error.Error_INVALID_DATA_LENGTH;
		}else if (reg_size > 4) {
			error = Error.Error_PROTOCOL_FORMAT_INVALID;
		}else if ((size + 5) > 0xff) {
			error = Error.Error_INVALID_DATA_LENGTH;
		}else if ((size + 5) > MAIL_BOX_SIZE) {
			error = Error.Error_INVALID_DATA_LENGTH;
		}else {

			cmdBuf[1] = command >> 8;
			cmdBuf[2] = command;
			cmdBuf[3] = sequence++;
			cmdBuf[4] = size;
			cmdBuf[5] = reg_size;
			cmdBuf[6] = (reg_address >> 24) & 0xff;
			cmdBuf[7] = (reg_address >> 16) & 0xff;
			cmdBuf[8] = (reg_address >> 8) & 0xff;
			cmdBuf[9] = reg_address & 0xff;

			cmdSize[0] = 10;

			error = addChecksum(cmdSize, cmdBuf);
			if (error > 0) return error;

			int	start = 0;
			int	len = cmdSize[0];

			while(len > 0) {

				int	packetSize;

				if(len > 0xFF)
					packetSize = 0xFF;
				else
					packetSize = len;

				final int[] packet = new int[packetSize];
				System.arraycopy(cmdBuf, start, packet, 0 , packetSize);

				error = busTx(packetSize, packet);

				if(error > 0) return error;

				len -= packetSize;
				start += packetSize;
			}

			// The expected reply length must be exact, since busRx treats any other count as a
			// read failure.
			cmdSize[0] = size + 5;

			error = busRx(cmdSize[0], cmdBuf);
			if (error > 0) return error;

	        error = removeChecksum(cmdSize, cmdBuf);
			if (error > 0) return error;

	        for (int i = 0; i < size; i++){
	            buf[i] = cmdBuf[i + 3] & 0xff;
	        }
		}

		return error;
	}

	/**
	 * Read counterpart of writeEepromValues: it sends an 11-byte request with the same addressing
	 * and expects a reply of size + 5 bytes. A zero size returns 0 without any transfer and leaves
	 * buf untouched.
	 */
	public synchronized long readEepromValues(final int slave_addr, final int eeprom_addr, final int reg_addr, final int reg_size, final int size, final int[] buf) {

			long error = 0;

			final int[] cmdBuf = new int[255];
			final int[] cmdSize = new int[1];

			final int command = buildCommand(Command_REG_EEPROM_READ, 0, slave_addr);

			if(size == 0)
				error = 0;
			else if ((size + 5) > 0xff)
				error = Error.Error_INVALID_DATA_LENGTH;
			else if ((size + 5) > MAIL_BOX_SIZE)
				error = Error.Error_INVALID_DATA_LENGTH;
			else {

				cmdBuf[1] = command >> 8;
				cmdBuf[2] = command;
				cmdBuf[3] = sequence++;
				cmdBuf[4] = size;
				cmdBuf[5] = eeprom_addr;
				cmdBuf[6] = reg_size;
				cmdBuf[7] = reg_addr >> 8;
				cmdBuf[8] = reg_addr;

				cmdSize[0] = 9;

				error = addChecksum(cmdSize, cmdBuf);
				if(error  > 0) return error;

				int	start = 0;
				int	len = cmdSize[0];

				while(len > 0) {

					int	packetSize;

					if(len > 0xFF)
						packetSize = 0xFF;
					else
						packetSize = len;

					final int[] packet = new int[packetSize];
					System.arraycopy(cmdBuf, start, packet, 0 , packetSize);

					error = busTx(packetSize, packet);

					if(error > 0) return error;

					len -= packetSize;
					start += packetSize;
				}

				cmdSize[0] = size + 5;

				error = busRx(cmdSize[0], cmdBuf);
				if (error > 0) return error;

				error = removeChecksum(cmdSize, cmdBuf);
				if (error > 0) return error;

				for (int i = 0; i < size; i++){
					buf[i] = cmdBuf[i + 3] & 0xff;
				}
			}

		return error;
	}

	/**
	 * Streams buf as frames of 57 data bytes each plus one final shorter frame, each with its own
	 * sequence number; no reply is read. Example: size 130 gives two full frames for bytes 0 to
	 * 113 and a remainder frame for bytes 114 to 129, which is 20 bytes before the checksum and 22
	 * after.
	 */
	public synchronized long loadFirmware(final int size, final int[] buf) {
		long error = 0;
		final int[] cmdBuf = new int[255];
		final int[] cmdSize = new int[1];
		// 57 data bytes + 4 header bytes + 2 checksum bytes fill exactly MAIL_BOX_SIZE.
		final int chunkSize = 57;
		final int loop = size / chunkSize;
		final int remain = size % chunkSize;
		final int command = buildCommand(Command_FW_DOWNLOAD, 0, 0);
		// Declared outside the loop so the remainder frame continues at i * chunkSize.
		int i;

		for (i = 0; i < loop; i++) {

			cmdBuf[1] = command >> 8;
			cmdBuf[2] = command;
			cmdBuf[3] = sequence++;

			for (int j = 0; j < chunkSize; j++)
				cmdBuf[j + 4] = buf[i * chunkSize + j];

			cmdSize[0] = chunkSize + 4;

			error = addChecksum(cmdSize, cmdBuf);
			if(error  > 0) return error;

			int	start = 0;
			// Uses MAIL_BOX_SIZE directly because a full chunk frame is always 63 bytes after the
			// checksum.
			int	len = MAIL_BOX_SIZE;

			while(len > 0) {

				int	packetSize;

				if(len > 0xFF)
					packetSize = 0xFF;
				else
					packetSize = len;

				final int[] packet = new int[packetSize];
				System.arraycopy(cmdBuf, start, packet, 0 , packetSize);

				error = busTx(packetSize, packet);

				if(error > 0) return error;

				len -= packetSize;
				start += packetSize;
			}
		}

		if (remain > 0) {
			cmdBuf[1] = command >> 8;
			cmdBuf[2] = command;
			cmdBuf[3] = sequence++;

			for (int j = 0; j < remain; j++)
				cmdBuf[j + 4] = buf[i * chunkSize + j];

			cmdSize[0] = remain + 4 ;

			error = addChecksum(cmdSize, cmdBuf);
			if(error  > 0) return error;

			int	start = 0;
			int	len = cmdSize[0];

			while(len > 0) {

				int	packetSize;

				if(len > 0xFF)
					packetSize = 0xFF;
				else
					packetSize = len;

				final int[] packet = new int[packetSize];
				System.arraycopy(cmdBuf, start, packet, 0 , packetSize);

				error = busTx(packetSize, packet);

				if(error > 0) return error;

				len -= packetSize;
				start += packetSize;
			}
		}

		return error;
	}

	/**
	 * Sends a header-only 6-byte frame in one transfer. No reply is read, so success only means
	 * the write completed.
	 */
	public synchronized long reboot(final int slave_addr){
		long error = 0;
		final int[] cmdBuf = new int[255];
		final int[] cmdSize = new int[1];
		final int command = buildCommand(Command_REBOOT, 0, slave_addr);

		cmdBuf[1] = command >> 8;
		cmdBuf[2] = command;
		cmdBuf[3] = sequence++;

		cmdSize[0] = 4;

		error = addChecksum(cmdSize, cmdBuf);
		if(error  > 0) return error;

		error = busTx(cmdSize[0], cmdBuf);

		return error;
	}

	/**
	 * Generic exchange in which the payload may hold up to 57 bytes and the reply up to 58. Both
	 * branches build the same header; the empty case just skips copying cmd_buf. A reply of
	 * rsp_size + 5 bytes is always read, and only rsp_size bytes from index 3 are copied into
	 * rsp_buf.
	 */
	public synchronized long sendCommand(final int cmd, final int device, final int mailbox, final int cmd_size, final int[] cmd_buf, final int rsp_size, final int[] rsp_buf) {
		long error = 0;
		final int[] cmdBuf = new int[255];
		final int[] cmdSize = new int[1];

		if ((cmd_size + 6) > MAIL_BOX_SIZE)
			error = Error.Error_INVALID_DATA_LENGTH;
		else if ((rsp_size + 5) > 0xff)
			error = Error.Error_INVALID_DATA_LENGTH;
		else if ((rsp_size + 5) > MAIL_BOX_SIZE)
			error = Error.Error_INVALID_DATA_LENGTH;
		else {
			if (cmd_size == 0) {
				final int command = buildCommand(cmd, mailbox, device);
				cmdBuf[1] = command >> 8;
				cmdBuf[2] = command;
				cmdBuf[3] = sequence++;
				cmdSize[0] = 4;
				error = addChecksum(cmdSize, cmdBuf);
				if(error  > 0) return error;

				int	start = 0;
				int	len = cmdSize[0];

				while(len > 0) {

					int	packetSize;

					if(len > 0xFF)
						packetSize = 0xFF;
					else
						packetSize = len;

					final int[] packet = new int[packetSize];
					System.arraycopy(cmdBuf, start, packet , 0, packetSize);

					error = busTx(packetSize, packet);

					if(error > 0) return error;

					len -= packetSize;
					start += packetSize;
				}

			}else {
				final int command = buildCommand(cmd, mailbox, device);
				cmdBuf[1] = command >> 8;
				cmdBuf[2] = command;
				cmdBuf[3] = sequence++;

				for (int i = 0; i < cmd_size; i++) {
					cmdBuf[i + 4] = cmd_buf[i];
				}

				cmdSize[0] = cmd_size + 4;

				error = addChecksum(cmdSize, cmdBuf);
				if(error  > 0) return error;

				int	start = 0;
				int	len = cmdSize[0];

				while(len > 0) {

					int	packetSize;

					if(len > 0xFF)
						packetSize = 0xFF;
					else
						packetSize = len;

					final int[] packet = new int[packetSize];
					System.arraycopy(cmdBuf, start, packet, 0 , packetSize);

					error = busTx(packetSize, packet);

					if(error > 0) return error;

					len -= packetSize;
					start += packetSize;
				}
			}

			cmdSize[0] = rsp_size + 5;

			error = busRx(cmdSize[0], cmdBuf);

			if (error > 0) return error;

			error = removeChecksum(cmdSize, cmdBuf);
			if (error > 0) return error;

			if (rsp_size > 0)
				for (int i = 0; i < rsp_size; i++){
					rsp_buf[i] = cmdBuf[i + 3] & 0xff;
				}
		}

		return error;
	}

	/**
	 * Sends a 12-byte request with size and pid each as 3 big-endian bytes, so only their low 24
	 * bits are carried; a zero size returns 0 without sending. The read itself is delegated to
	 * busRxData, whose result is returned.
	 */
	public synchronized long receiveData(final int pid, final int size, final int[] buf) {
		long error = 0;
		final int[] cmdBuf = new int[255];
		final int[] cmdSize = new int[1];
		final int command = buildCommand(Command_DATA_READ, 0, 0);

		if(size == 0)
			error = 0;
		else {
			cmdBuf[1] = command >> 8;
			cmdBuf[2] = command;
			cmdBuf[3] = sequence++;
			cmdBuf[4] = (size >> 16) & 0xff;
			cmdBuf[5] = (size >> 8) & 0xff;
			cmdBuf[6] = size & 0xff;
			cmdBuf[7] = (pid >> 16) & 0xff;
			cmdBuf[8] = (pid >> 8) & 0xff;
			cmdBuf[9] = pid & 0xff;

			cmdSize[0] = 10;

			error = addChecksum(cmdSize, cmdBuf);
			if(error  > 0) return error;

			error = busTx(cmdSize[0], cmdBuf);
			if(error  > 0) return error;

			error = busRxData(size, buf);
		}

		return error;
	}


}
