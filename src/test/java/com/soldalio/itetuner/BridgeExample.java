package com.soldalio.itetuner;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import velrobex.pctv.player.R;

/**
 * The USB tuner library's example (README, "USB tuner library"): opens a simulated DVB-T stick and
 * a simulated ISDB-T stick in turn, tunes, reads lock and signal quality, sets PIDs, reads a few
 * TS buffers and closes, printing each result. Run: mvn -q test -Dtest=BridgeExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = {ShadowStickConnection.class, ShadowStickRequest.class})
public class BridgeExample {

	@Test
	public void run() throws InterruptedException {
		Bridge bridge = Bridge.getBridge();
		int[][] sticks = {{Bridge.TUNER_TYPE_DVBT, 642000, 8000}, {Bridge.TUNER_TYPE_ISDBT, 509143, 6000}};
		for (int[] stick : sticks) {
			StickRig.attach(stick[0]);
			System.out.println(stick[0] == Bridge.TUNER_TYPE_DVBT ? "DVB-T stick 048d:9135" : "ISDB-T stick 048d:9175");
			System.out.println("  CheckDevice: " + bridge.CheckDevice(StickRig.manager()) + ", type " + bridge.GetDeviceType());
			System.out.println("  Init: " + bridge.Init(StickRig.manager(), StickRig.context(), R.xml.ite_tuner_device_filter));
			System.out.println("  Tune " + stick[1] + " kHz, " + stick[2] + " kHz wide: " + bridge.Tune(stick[1], stick[2]));
			System.out.println("  CheckLock: " + bridge.CheckLock());
			System.out.println("  GetSignalQuality: " + bridge.GetSignalQuality());
			System.out.println("  SetPIDFilter 0x100, 0x101: " + bridge.SetPIDFilter(new int[]{0x100, 0x101}));
			System.out.println("  StartTSData: " + bridge.StartTSData());
			for (int i = 0; i < 3; i++) {
				int index;
				for (int wait = 0; (index = bridge.ReadData()) < 0 && wait < 200; wait++)
					Thread.sleep(10);
				StringBuilder pids = new StringBuilder();
				for (int pid : StickRig.pids(index))
					pids.append(String.format(" 0x%X", pid));
				System.out.println("  ReadData: buffer " + index + ", 80 packets of PIDs" + pids);
			}
			System.out.println("  StopTSData: " + bridge.StopTSData());
			System.out.println("  DeInit: " + bridge.DeInit());
		}
	}
}
