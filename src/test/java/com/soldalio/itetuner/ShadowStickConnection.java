package com.soldalio.itetuner;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import usb.SimStick;

/**
 * Connects a UsbDeviceConnection to the simulated stick of its device: bulk transfers by endpoint
 * direction, and requestWait hands back the stick's oldest completed TS request (null after 5 ms
 * without one). Robolectric's own shadow returns no data on IN transfers.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowStickConnection {
	@RealObject private UsbDeviceConnection connection;

	SimStick stick() {
		UsbDevice device = ReflectionHelpers.getField(connection, "mDevice");
		return SimStick.named(device.getDeviceName());
	}

	@Implementation
	protected boolean claimInterface(UsbInterface intf, boolean force) {
		return true;
	}

	@Implementation
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
		return stick().bulkTransfer(endpoint.getDirection() == UsbConstants.USB_DIR_IN, buffer, length);
	}

	@Implementation
	protected UsbRequest requestWait() {
		try {
			return (UsbRequest) stick().requestWait(5);
		} catch (InterruptedException e) {
			return null;
		}
	}
}
