package com.soldalio.itetuner;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import java.nio.ByteBuffer;
import java.util.TreeSet;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import usb.SimStick;

/**
 * Attaches simulated sticks to Robolectric's UsbManager (used with the shadows
 * ShadowStickConnection and ShadowStickRequest), and reads the TS buffers Bridge hands to its
 * native library, as that library would.
 */
class StickRig {
	static final int ITE = 0x048d;

	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	static UsbManager manager() {
		return context().getSystemService(UsbManager.class);
	}

	/** Attaches an ITE stick of this Bridge tuner type (048d:9135 DVB-T, 048d:9175 ISDB-T). */
	static SimStick attach(int tunerType) {
		int id = tunerType == Bridge.TUNER_TYPE_DVBT ? 0x9135 : 0x9175;
		return attach(ITE, id, id, true);
	}

	/**
	 * Attaches a stick, in place of any attached device, on interface 0 with the endpoints Cmd
	 * takes by position: replies, commands, TS.
	 */
	static SimStick attach(int vendorId, int productId, int chipId, boolean permission) {
		SimStick stick = new SimStick("/dev/bus/usb/001/" + productId, vendorId, productId, chipId, 1);
		UsbInterface intf = new UsbInterface(0, 0, "ite", 0xff, 0, 0);
		intf.setEndpoints(new Parcelable[]{
				new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
				new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
				new UsbEndpoint(0x84, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)});
		UsbConfiguration configuration = new UsbConfiguration(1, "c", 0x80, 250);
		configuration.setInterfaces(new Parcelable[]{intf});
		UsbDevice device = new UsbDevice.Builder(stick.deviceName, vendorId, productId, 0, 0, 0, "ITE", "stick",
				"1.0", new UsbConfiguration[]{configuration}, "1", false, false, false, false, false)
				.build(new IUsbSerialReader.Stub() {
					public String getSerial(String packageName) {
						return "1";
					}
				});
		for (UsbDevice attached : manager().getDeviceList().values())
			shadowOf(manager()).removeUsbDevice(attached);
		shadowOf(manager()).addOrUpdateUsbDevice(device, permission);
		SimStick.attach(stick);
		return stick;
	}

	/** The PIDs of the 188-byte packets in TS buffer index, as the native library would read them. */
	static TreeSet<Integer> pids(int index) {
		ByteBuffer[] buffers = ReflectionHelpers.getField(Bridge.getBridge(), "m_DataBuffer");
		ByteBuffer buffer = buffers[index].duplicate();
		TreeSet<Integer> pids = new TreeSet<Integer>();
		for (int at = 0; at + 188 <= buffer.position(); at += 188)
			if (buffer.get(at) == 0x47)
				pids.add(((buffer.get(at + 1) & 0x1F) << 8) | (buffer.get(at + 2) & 0xFF));
		return pids;
	}
}
