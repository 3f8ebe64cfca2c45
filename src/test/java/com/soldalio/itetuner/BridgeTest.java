/*
 * Tests the Bridge against simulated tuner sticks. Each test calls StickRig.attach before init,
 * then checks two things: Bridge's return values and the state the SimStick recorded, such as
 * firmware, registers, filtered PIDs and UART bytes. Some tests skip Bridge and drive the DVB-T or
 * ISDB-T receiver classes directly, so single receiver calls can be checked on their own. close
 * runs DeInit after every test so the next test starts from a closed bridge.
 */
package com.soldalio.itetuner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.Arrays;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import usb.SimStick;
import velrobex.pctv.player.R;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = {ShadowStickConnection.class, ShadowStickRequest.class})
public class BridgeTest {
	private final Bridge bridge = Bridge.getBridge();

	// Opens whatever stick was attached last, using the device filter resource, and reports
	// whether Init succeeded.
	private boolean init() {
		return bridge.Init(StickRig.manager(), StickRig.context(), R.xml.ite_tuner_device_filter);
	}

	// The result is ignored because a test may already have closed the bridge, and a second DeInit
	// returns false (see opensAndClosesBothSticks).
	@After
	public void close() {
		bridge.DeInit();
	}

	@Test
	public void opensAndClosesBothSticks() throws InterruptedException {
		for (int type : new int[]{Bridge.TUNER_TYPE_DVBT, Bridge.TUNER_TYPE_ISDBT}) {
			SimStick stick = StickRig.attach(type);
			assertTrue(init());
			assertEquals(type, bridge.GetDeviceType());
			assertEquals(130, stick.firmwareBytes);
			assertTrue(stick.isRunning());
			assertEquals(0, stick.badFrames);
			// The dump thread is read before DeInit so the test can check afterwards that it
			// ended; join waits at most one second.
			Thread dump = ReflectionHelpers.getField(bridge, "m_DumpThread");
			assertTrue(bridge.DeInit());
			assertFalse(stick.isRunning());     /* rebooted into its boot loader */
			dump.join(1000);
			assertFalse(dump.isAlive());
			assertFalse(bridge.DeInit());
		}
	}

	@Test
	public void tunesWithLockAndSignalQuality() {
		// Each case is tuner type, frequency in kHz, bandwidth in kHz and the expected signal
		// quality: 100 for DVB-T, 78 for ISDB-T.
		int[][] cases = {{Bridge.TUNER_TYPE_DVBT, 642000, 8000, 100}, {Bridge.TUNER_TYPE_ISDBT, 509143, 6000, 78}};
		for (int[] c : cases) {
			SimStick stick = StickRig.attach(c[0]);
			assertTrue(init());
			assertTrue(bridge.Tune(c[1], c[2]));
			assertTrue(bridge.CheckLock());
			assertEquals(c[3], bridge.GetSignalQuality());
			assertFalse(bridge.Tune(1200000, c[2]));    /* outside every band: no channel */
			// A failed tune must also leave the simulated stick unlocked, not just return false.
			assertFalse(stick.isLocked());
		}
	}

	@Test
	public void streamsTheFilteredPids() throws InterruptedException {
		for (int type : new int[]{Bridge.TUNER_TYPE_DVBT, Bridge.TUNER_TYPE_ISDBT}) {
			SimStick stick = StickRig.attach(type);
			assertTrue(init());
			assertTrue(bridge.Tune(642000, 6000));
			assertTrue(bridge.SetPIDFilter(new int[]{0x100, 0x101}));
			assertEquals(Arrays.asList(0x100, 0x101), stick.filteredPids());
			assertTrue(bridge.StartTSData());
			int[] read = new int[3];
			for (int i = 0; i < read.length; i++) {
				// Polls ReadData up to 200 times at 10 ms, about two seconds in all. If it times
				// out, read[i] stays negative and the assertions that follow fail.
				for (int wait = 0; (read[i] = bridge.ReadData()) < 0 && wait < 200; wait++)
					Thread.sleep(10);
				assertEquals(new TreeSet<Integer>(Arrays.asList(0x100, 0x101)), StickRig.pids(read[i]));
			}
			assertArrayEquals(new int[]{1, 2, 3}, read);    /* the first buffer after the start is dropped */
			assertTrue(bridge.StopTSData());
			// After StopTSData the stick holds an empty PID list, not null; null means the filter
			// was never written or is off.
			assertEquals(Arrays.asList(), stick.filteredPids());
			assertTrue(bridge.DeInit());
		}
	}

	@Test
	public void initFailsWithoutPermissionOrForAnUnknownStick() {
		// The last argument false attaches the stick without USB permission, so Init must fail.
		StickRig.attach(StickRig.ITE, 0x9135, 0x9135, false);
		assertFalse(init());
		assertEquals(-1, bridge.GetSignalQuality());     /* the type is known, the stick is not open */
		// A stick with unknown ids: Init fails and a later Tune fails because nothing is open.
		StickRig.attach(0x1234, 0x5678, 0x9135, true);
		assertFalse(init());
		assertFalse(bridge.Tune(642000, 8000));
	}

	@Test
	public void pidFilterTakesAtMost32Pids() {
		SimStick stick = StickRig.attach(Bridge.TUNER_TYPE_DVBT);
		assertFalse(bridge.SetPIDFilter(new int[]{0x100}));    /* not open */
		assertTrue(init());
		int[] pids = new int[33];
		for (int i = 0; i < pids.length; i++)
			pids[i] = 0x100 + i;
		// 33 PIDs are rejected before anything reaches the stick, so its filter stays null; 32 is
		// the largest count accepted.
		assertFalse(bridge.SetPIDFilter(pids));
		assertNull(stick.filteredPids());
		assertTrue(bridge.SetPIDFilter(Arrays.copyOf(pids, 32)));
		assertEquals(32, stick.filteredPids().size());
		// With the filter disabled, SetPIDFilter still returns true but writes no list to the
		// stick.
		bridge.SetEnablePidFilter(0);
		assertTrue(bridge.SetPIDFilter(Arrays.copyOf(pids, 2)));
		assertNull(stick.filteredPids());     /* the filter is off: the whole stream passes */
	}

	@Test
	public void isdbtSwitchesToOneSegmentForExactlyOneOneSegPid() {
		SimStick stick = StickRig.attach(Bridge.TUNER_TYPE_ISDBT);
		assertTrue(init());
		// 0x1FC8 with another PID sets register 0x01E7 to 1; 0x1FC8 with 0x1FC9 leaves it at 0.
		assertTrue(bridge.SetPIDFilter(new int[]{0x1FC8, 0x100}));
		assertEquals(1, stick.register(8, 0x01E7));
		assertTrue(bridge.SetPIDFilter(new int[]{0x1FC8, 0x1FC9}));
		assertEquals(0, stick.register(8, 0x01E7));
		// Setting 0x1FC8 alone switches mode. The switch only shows after DeInit and a new Init,
		// when the register reads 1 again.
		assertTrue(bridge.SetPIDFilter(new int[]{0x1FC8}));
		assertTrue(bridge.DeInit());
		assertTrue(init());     /* the stick rebooted into full-segment mode */
		assertTrue(bridge.SetPIDFilter(new int[]{0x1FC8}));
		assertEquals(1, stick.register(8, 0x01E7));
	}

	@Test
	public void dvbtLoadsEachFirmwareSegmentFromItsOffset() {
		SimStick stick = StickRig.attach(Bridge.TUNER_TYPE_DVBT);
		com.elroren.Receiver receiver = new com.elroren.Receiver(StickRig.manager());
		/* two download segments, then a command segment: register write 0x5A to 0x1234 */
		int[] codes = {0x11, 0x12, 0x13, 0x21, 0x22, 0x23, 0x00, 0x01, 1, 2, 0x00, 0x00, 0x12, 0x34, 0x5A};
		com.jallalin.Type.Segment[] segments = {new com.jallalin.Type.Segment(0, 3),
				new com.jallalin.Type.Segment(0, 3), new com.jallalin.Type.Segment(2, 9)};
		assertEquals(0, receiver.loadFirmware(codes, segments, new int[]{3}));
		assertEquals(Arrays.asList(0x11, 0x12, 0x13, 0x21, 0x22, 0x23), stick.firmware);
		assertEquals(0x5A, stick.register(0, 0x1234));
		assertTrue(stick.isRunning());
	}

	@Test
	public void dvbtRatesAHierarchicalSignalWithoutARequiredCn() {
		SimStick stick = StickRig.attach(Bridge.TUNER_TYPE_DVBT);
		assertTrue(init());
		/* 16QAM, alpha 1, HP: the table has no column for it, so the SNR alone rates it */
		stick.broadcast(0xF903, 1);
		stick.broadcast(0xF902, 1);
		assertTrue(bridge.Tune(642000, 8000));
		assertEquals(100, bridge.GetSignalQuality());
	}

	/** The DVB-T receiver of a stick that Bridge.Init opened. */
	private com.elroren.Receiver dvbtReceiver() {
		StickRig.attach(Bridge.TUNER_TYPE_DVBT);
		assertTrue(init());
		// Returns the receiver that Init stored in Bridge's static handle, so tests can call its
		// methods directly.
		return ReflectionHelpers.getStaticField(Bridge.class, "m_TunerHandle");
	}

	@Test
	public void dvbtReadsEepromBytesAbove0x7F() {
		com.elroren.Receiver receiver = dvbtReceiver();
		int[] ids = new int[4];
		assertEquals(0, receiver.readEepromValues(0, 0x00, ids.length, ids));
		assertArrayEquals(new int[]{0x8D, 0x04, 0x35, 0x91}, ids);     /* 048d:9135, low byte first */
	}

	@Test
	public void dvbtReportsTheDatagramLength() {
		com.elroren.Receiver receiver = dvbtReceiver();
		int[] length = new int[1];
		boolean[] valid = new boolean[1];
		assertEquals(0, receiver.getDataLength(length, valid));
		// A tuned, open DVB-T stick must report a 2048-byte datagram and flag it valid.
		assertEquals(2048, length[0]);
		assertTrue(valid[0]);
	}

	/** An ISDB-T receiver on the attached stick, driven without Bridge.Init, so the stick stays in its boot loader. */
	private static com.jallalin.Receiver isdbtReceiver() {
		return new com.jallalin.Receiver(StickRig.manager(), StickRig.context(), R.xml.ite_tuner_device_filter);
	}

	@Test
	public void isdbtLoadsEachFirmwareSegmentFromItsOwnOffset() {
		SimStick stick = StickRig.attach(Bridge.TUNER_TYPE_ISDBT);
		/* code, a command segment (command word 0x0001: write 0x5A to LINK register 0xDDAB), more code */
		int[] command = {0x00, 0x01, 1, 2, 0, 0, 0xDD, 0xAB, 0x5A};
		// 60 + 9 + 70 = 139 values, each equal to its index, with the command copied over indices
		// 60 to 68. The 130 expected firmware values skip those nine, so the third segment must
		// start reading at index 69.
		int[] codes = new int[60 + command.length + 70];
		for (int i = 0; i < codes.length; i++)
			codes[i] = i;
		System.arraycopy(command, 0, codes, 60, command.length);
		com.jallalin.Type.Segment[] segments = {new com.jallalin.Type.Segment(0, 60),
				new com.jallalin.Type.Segment(2, command.length), new com.jallalin.Type.Segment(0, 70)};
		assertEquals(0, isdbtReceiver().loadFirmware(codes, segments, new int[]{3}));
		int[] code = new int[60 + 70];
		System.arraycopy(codes, 0, code, 0, 60);
		System.arraycopy(codes, 60 + command.length, code, 60, 70);
		assertEquals(Arrays.toString(code), stick.firmware.toString());
		assertEquals(0x5A, stick.register(0, 0xDDAB));
		assertTrue(stick.isRunning());
	}

	@Test
	public void isdbtReadsEepromBytesUnsignedAndReportsItsErrorStatus() {
		StickRig.attach(Bridge.TUNER_TYPE_ISDBT);
		com.jallalin.Receiver receiver = isdbtReceiver();
		int[] ids = new int[4];
		assertEquals(0, receiver.readEepromValues(0, 0x00, ids.length, ids));
		assertArrayEquals(new int[]{0x8D, 0x04, 0x75, 0x91}, ids);     /* 048d:9175, low byte first */
		// Offset 0xFE plus four bytes reads past the EEPROM's end. The stick's refusal code comes
		// back combined with 0x01000000.
		assertEquals(0x01000000 | SimStick.REFUSED, receiver.readEepromValues(0, 0xFE, ids.length, ids));    /* past the end */
	}

	@Test
	public void isdbtUartMovesMoreThanOneCommandEachWay() {
		SimStick stick = StickRig.attach(Bridge.TUNER_TYPE_ISDBT);
		com.jallalin.Receiver receiver = isdbtReceiver();
		int[] line = new int[45];
		for (int i = 0; i < line.length; i++)
			line[i] = 0x41 + i;
		stick.uartReceive(line);
		int[] length = {40};
		// 45 bytes wait in the stick and 40 are requested, so exactly 40 come back and 5 stay
		// queued.
		int[] read = new int[40];
		assertEquals(0, receiver.getUARTData(0, length, read));
		assertEquals(40, length[0]);
		assertArrayEquals(Arrays.copyOf(line, 40), read);
		assertEquals(5, stick.register(8, 0x01CB));     /* the rest waits for the next read */
		// copyOf pads the 45 letters with five zeros to 50 bytes, more than one read took. The
		// stick must record all 50 from a single sentUARTData call.
		int[] message = Arrays.copyOf(line, 50);
		assertEquals(0, receiver.sentUARTData(0, message.length, message));
		assertEquals(Arrays.toString(message), stick.uartSent.toString());
	}
}
