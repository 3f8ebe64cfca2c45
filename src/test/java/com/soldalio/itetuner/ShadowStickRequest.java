package com.soldalio.itetuner;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

import usb.SimStick;

/**
 * Queues a UsbRequest on the simulated stick of its connection, which fills its buffer; the
 * request comes back through UsbDeviceConnection.requestWait. Robolectric's own shadow hands all
 * data to the last request set up.
 */
@Implements(UsbRequest.class)
public class ShadowStickRequest {
	@RealObject private UsbRequest request;
	private SimStick stick;

	@Implementation
	protected boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint) {
		stick = ((ShadowStickConnection) Shadow.extract(connection)).stick();
		return stick != null;
	}

	@Implementation
	protected boolean queue(ByteBuffer buffer, int length) {
		stick.queue(request, buffer, length);
		return true;
	}

	@Implementation
	protected boolean cancel() {
		stick.cancel(request);
		return true;
	}

	@Implementation
	protected void close() {
	}
}
