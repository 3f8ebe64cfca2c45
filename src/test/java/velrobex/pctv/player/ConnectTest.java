/*
 * Robolectric tests that walk the app through start, permissions, the Wi-Fi tuner connection,
 * offline mode, tuner loss and exit by driving a Phone helper. Phone holds the activity stack
 * (index 0 at the bottom), records intents sent outside the app in external, advances time with
 * pump and waitFor, and sets Wi-Fi and network state. newProcess runs before and after every test,
 * so no test inherits another's screens or listeners. model() points the middleware at an edited
 * copy of the model file through the cipl.model property, which newProcess clears. expectExit
 * swaps in a SecurityManager so that System.exit(0) throws Exit and the test can go on.
 */
package velrobex.pctv.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Permission;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

/** Start, permissions, the Wi-Fi tuner connection, offline mode, tuner loss and exit. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

    /** Each test starts as a new process would: no middleware manager yet, no StateManager listeners. */
    @Before
    @After
    public void newProcess() throws Exception {
        // Running this after each test as well as before it means state a test leaves behind is
        // gone before the next test starts.
        Phone.newProcess();
        // Drops the edited-model path that model() may have set, so later tests run on the
        // unedited model file.
        System.clearProperty("cipl.model");
    }

    @Test
    public void backOnHomeExitsAndTheNextStartListsTheStoredChannels() throws Exception {
        // A phone whose channels are already stored, with home on top.
        Phone p = Phone.withChannels();
        MainActivity main = p.top(MainActivity.class);
        expectExit(() -> main.onKeyDown(KeyEvent.KEYCODE_BACK, BACK));
        // exitApp ran ClearCache (scan and channel table stored, source closed) before System.exit
        assertFalse(DataContainer.mHasOpenSDKDevices);
        // the process ends there, its screens with it; then the launcher starts a new one
        for (int i = p.stack.size() - 1; i >= 0; i--) {
            // Removing index i leaves the stack with size i, so the condition holds only on the
            // first pass. Only the top screen is paused and stopped before it is destroyed; the
            // screens below it are destroyed directly, from the top down.
            ActivityController<? extends Activity> c = p.stack.remove(i);
            (i == p.stack.size() ? c.pause().stop() : c).destroy();
        }
        // The launcher's new process: shared state is reset again before the app starts over on
        // the same phone.
        newProcess();
        p.start(500);
        // The wait also holds while the no-program-data string still comes right before a line
        // starting "1.", so it ends only once the first row shows guide data.
        p.waitFor(() -> p.top() instanceof MainActivity && p.screenText().contains("Beta News")
                && !p.screenText().contains(p.app.getString(R.string.str_no_program_data) + "\n1."));
        String live = p.screenText();
        // Both channel names must be on the live screen. The next check uses (?s) so that . also
        // matches line breaks, and matches() over the whole text succeeds if any one of the five
        // names appears.
        assertTrue(live, live.contains("Alpha TV") && live.contains("Gamma Movies"));
        // the present programme of Alpha TV comes from the scan restored in the middleware
        assertTrue(live, live.matches("(?s).*(Night Music|Morning Show|Daytime|Evening News|Late Film).*"));
    }

    @Test
    public void deniedPermissionsShowTheSettingsWayAndGrantingThereCloses() {
        // A fresh phone with no stored channels and no permissions granted, so start ends on the
        // permission screen.
        Phone p = new Phone();
        p.wifi(true, Phone.TUNER_SSID, Phone.TUNER_BSSID);
        p.start(1000);
        PermissionManagerActivity perm = p.top(PermissionManagerActivity.class);
        // Denying the requests is what makes the explanation text and the settings button visible.
        p.answerPermissions(false);
        assertEquals(View.VISIBLE, perm.findViewById(R.id.tv_permissions_info).getVisibility());
        assertEquals(View.VISIBLE, perm.findViewById(R.id.settings_btn).getVisibility());

        p.click(R.id.settings_btn);
        // The settings button leaves the app, so its intent is the newest entry in external.
        Intent settings = p.external.get(p.external.size() - 1);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + p.app.getPackageName(), settings.getDataString());
        // A cancelled result while the permissions are still missing leaves the screen open.
        shadowOf(perm).receiveResult(settings, Activity.RESULT_CANCELED, null);
        p.pump(200);
        assertFalse(perm.isFinishing());

        // The permissions the screen last asked for are granted directly. The same cancelled
        // result then finishes it, so the screen rechecks the grants on return instead of relying
        // on the result code.
        shadowOf(p.app).grantPermissions(shadowOf(perm).getLastRequestedPermission().requestedPermissions);
        shadowOf(perm).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertTrue(perm.isFinishing());
        p.pump(200);
        WelcomeActivity welcome = p.top(WelcomeActivity.class);
        // Back on Welcome leaves the app
        expectExit(() -> welcome.onKeyDown(KeyEvent.KEYCODE_BACK, BACK));
    }

    @Test
    public void backOnThePermissionScreenAsksAndConfirmSendsTheExitBroadcast() {
        Phone p = new Phone();
        p.wifi(true, Phone.TUNER_SSID, Phone.TUNER_BSSID);
        p.start(1000);
        PermissionManagerActivity perm = p.top(PermissionManagerActivity.class);
        // The screen under the permission screen. It is checked at the end to show that the exit
        // finished it as well.
        Activity welcome = p.stack.get(1).get();
        perm.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
        p.pump(200);
        assertTrue(p.screenText().contains(p.app.getString(R.string.str_dtv_exit_question)));
        AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button only closes the question. The stack of three and the unfinished
        // screen show that nothing else changed.
        dlg.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        p.pump(200);
        assertFalse(dlg.isShowing());
        assertTrue(p.stack.size() == 3 && !perm.isFinishing());

        perm.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
        p.pump(200);
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        // The pump inside the block lets the confirm click's posted work reach System.exit while
        // the exit is still being intercepted.
        expectExit(() -> {
            exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            p.pump(200);
        });
        // MainActivity.exitApp: SysApplication.exit finished the screens it keeps
        assertTrue(names(p), welcome.isFinishing());
    }

    @Test
    public void tunerLossBringsTheConnectScreenWhoseStepsLeadBackHome() {
        Phone p = Phone.withChannels();
        p.top(MainActivity.class);
        // Dropping both Wi-Fi and the network is what brings the connect screen over home.
        p.wifi(false, Phone.TUNER_SSID, Phone.TUNER_BSSID);
        p.network(false);
        WifiTunerConnectActivity c = p.top(WifiTunerConnectActivity.class);
        assertEquals(p.app.getString(R.string.str_disabled), text(c, R.id.tvRow1_status));
        assertEquals(p.app.getString(R.string.str_waiting), text(c, R.id.tvRow2_status));

        p.click(R.id.tvRow1_operation);
        assertTrue(((WifiManager) p.app.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled());
        // Each broadcast Wi-Fi state updates row 1 in turn: disabled, then enabling, then enabled.
        wifiState(p, WifiManager.WIFI_STATE_ENABLING);
        assertEquals(p.app.getString(R.string.str_enabling), text(c, R.id.tvRow1_status));
        wifiState(p, WifiManager.WIFI_STATE_ENABLED);
        assertEquals(p.app.getString(R.string.str_enabled), text(c, R.id.tvRow1_status));
        assertEquals(p.app.getString(R.string.str_wifi_not_avaiable), text(c, R.id.tvRow2_status));

        p.click(R.id.tvWifiSettingPage);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, p.external.get(p.external.size() - 1).getAction());

        // On a network that is not the tuner's, row 2 shows the quoted SSID and row 4 keeps
        // waiting.
        p.wifi(true, "HomeNet", "11:22:33:44:55:66");
        p.network(true);
        assertTrue(text(c, R.id.tvRow2_status).startsWith("\"HomeNet\" ("));
        assertEquals(p.app.getString(R.string.str_waiting), text(c, R.id.tvRow4_status));
        // An SSID that is not the tuner's gets the illegal-tuner status in row 2.
        p.wifi(true, "Meron_1_Other", "AA:BB:CC:11:22:33");
        p.network(true);
        assertEquals(p.app.getString(R.string.str_wifituner_illegal), text(c, R.id.tvRow2_status));

        // Only the tuner's own SSID and BSSID move row 4 to checking, then OK. After that home
        // comes back and the connect screen finishes.
        p.wifi(true, Phone.TUNER_SSID, Phone.TUNER_BSSID);
        p.network(true);
        assertEquals(p.app.getString(R.string.str_checking), text(c, R.id.tvRow4_status));
        p.waitFor(() -> text(c, R.id.tvRow4_status).equals(p.app.getString(R.string.str_ok)));
        p.waitFor(() -> p.top() instanceof MainActivity && p.screenText().contains("Gamma Movies"));
        assertTrue(c.isFinishing());
    }

    @Test
    public void aTunerThatCannotBeOpenedShowsTheErrorAndItsHelp() throws Exception {
        // Each model line starting with "device" has " ready" replaced by " absent". The property
        // is set before the phone is built, so the middleware lists the tuner but it cannot be
        // opened.
        model(lines -> lines.map(l -> l.startsWith("device") ? l.replace(" ready", " absent") : l));
        Phone p = Phone.onTunerWifi();
        p.start(1000);
        p.click(R.id.next_btn);
        // ScanPrepareActivity's open fails: the connect screen opens the tuner again and fails too
        p.waitFor(() -> p.top() instanceof WifiTunerConnectActivity
                && text(p.top(), R.id.tvRow4_status).equals(p.app.getString(R.string.str_wifituner_inner_error)));
        WifiTunerConnectActivity c = p.top(WifiTunerConnectActivity.class);
        // The offline-mode link stays available after the open fails.
        assertEquals(View.VISIBLE, c.findViewById(R.id.tvOfflineMode).getVisibility());
        // The row 4 operation opens the help text for this error.
        p.click(R.id.tvRow4_operation);
        assertTrue(p.screenText(), p.screenText().contains(p.app.getString(R.string.str_wifituner_info_msg2)));
    }

    @Test
    public void offlineModeShowsOnlyRecordingsAndEndsWhenTheTunerIsBack() {
        Phone p = Phone.onTunerWifi();
        p.start(1000);
        p.click(R.id.next_btn);
        // Gives the scan preparation screen time to open the tuner before the Wi-Fi drops.
        p.pump(700);
        p.top(ScanPrepareActivity.class);
        p.wifi(false, Phone.TUNER_SSID, Phone.TUNER_BSSID);
        p.network(false);
        p.top(WifiTunerConnectActivity.class);

        p.click(R.id.tvOfflineMode);
        p.pump(300);
        MainActivity main = p.top(MainActivity.class);
        // Choosing offline mode leaves home as the only screen.
        assertEquals(1, p.stack.size());
        assertFalse(main.findViewById(R.id.btn_live_tv).isEnabled());
        assertFalse(main.findViewById(R.id.btn_epg).isEnabled());
        // Sorting, scanning and parental settings are hidden in offline mode; recordings stay
        // visible.
        for (int id : new int[] {R.id.sort_layout, R.id.scan_layout, R.id.parental_layout})
            assertEquals(View.GONE, main.findViewById(id).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.page_record).getVisibility());

        // the user leaves (in offline mode that brings the connect screen), joins the tuner's Wi-Fi and comes
        // back: the connect screen opens the tuner and relaunches the app, which leaves offline mode for good
        p.stack.get(0).pause().stop();
        // Rejoining the tuner's Wi-Fi, with home stopped, is what lets the connect screen reopen
        // the tuner.
        p.wifi(true, Phone.TUNER_SSID, Phone.TUNER_BSSID);
        SysApplication app = (SysApplication) p.app;
        // no connect screen left to relaunch it again: the new home (first run, so Welcome on it) stays
        p.waitFor(() -> !app.localMode() && names(p).equals("MainActivity WelcomeActivity "));
        Activity home = p.stack.get(0).get();
        // The home screen is a new MainActivity, and live TV is enabled on it again.
        assertTrue(home != main && home.findViewById(R.id.btn_live_tv).isEnabled());
    }

    @Test
    public void wifiDropDuringTheScanStopsItAndOpensTheConnectScreen() {
        Phone p = new Phone();
        p.wifi(true, Phone.TUNER_SSID, Phone.TUNER_BSSID);
        p.start(1000);
        p.answerPermissions(true);
        p.top(WelcomeActivity.class);
        p.click(R.id.next_btn);
        p.pump(700);
        // Starting a real scan, so the Wi-Fi drop happens while it is running.
        p.click(R.id.scan_btn);
        ChannelScanActivity scan = p.top(ChannelScanActivity.class);
        p.wifi(false, Phone.TUNER_SSID, Phone.TUNER_BSSID);
        p.network(false);
        p.top(WifiTunerConnectActivity.class);
        assertTrue(scan.isFinishing());
        // The stopped scan stores no channel count.
        assertEquals(0, DataContainer.getScanedChannelCntFromPref(p.app));
    }

    @Test
    public void tunerActivityWaitsForTheTunerOpensAndClosesItAndFinishes() {
        Phone p = Phone.onTunerWifi();
        p.wifi(false, Phone.TUNER_SSID, Phone.TUNER_BSSID);
        // Launched without the tuner's Wi-Fi, the screen keeps waiting for the tuner.
        p.launch(new Intent(p.app, TunerActivity.class));
        p.pump(300);
        TunerActivity t = p.top(TunerActivity.class);
        p.click(R.id.btnWifiSetting);
        assertEquals("android.settings.WIFI_SETTINGS", p.external.get(p.external.size() - 1).getAction());
        // Over a second of polling without the tuner does not finish the screen.
        p.pump(1200);
        assertFalse(t.isFinishing());
        p.wifi(true, Phone.TUNER_SSID, Phone.TUNER_BSSID);
        // When the tuner's Wi-Fi returns, the screen opens the tuner and finishes. With no screens
        // left, the stack is empty.
        p.waitFor(() -> p.stack.isEmpty());
        // The device flag is clear again, so the tuner was closed after it was opened.
        assertFalse(DataContainer.mHasOpenSDKDevices);

        // its local-mode text: offline mode and the screen closes
        p.wifi(false, Phone.TUNER_SSID, Phone.TUNER_BSSID);
        p.launch(new Intent(p.app, TunerActivity.class));
        p.pump(200);
        View local = p.top().findViewById(R.id.local_mode_text);
        // A bare ACTION_DOWN at (1, 1) is enough for the local-mode text to react.
        local.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(((SysApplication) p.app).localMode() && p.top().isFinishing());
    }

    @Test
    public void tunerActivityKeepsPollingWhileNoDeviceOfItsTypeIsListed() throws Exception {
        // the middleware lists only the ISDB-T tuner, the app is on DVB-T
        model(lines -> lines.filter(l -> !(l.startsWith("device") && l.contains(" DVB-T "))));
        Phone p = Phone.onTunerWifi();
        p.launch(new Intent(p.app, TunerActivity.class));
        // About 1.5 s of polling while only the other tuner type is listed, during which the
        // screen stays open.
        p.pump(1500);
        TunerActivity t = p.top(TunerActivity.class);
        // the stored type becomes the listed one: a later check opens that tuner and the screen closes
        DataContainer.setTunerModeInPref(p.app, 2);
        p.waitFor(() -> p.stack.isEmpty());
        assertTrue(t.isFinishing());
    }

    @Test
    public void aTunerOpenedWhileWifiSettingsCoverTheConnectScreenRelaunchesTheAppOnlyOnReturn() {
        Phone p = Phone.onTunerWifi();
        p.wifi(false, Phone.TUNER_SSID, Phone.TUNER_BSSID);
        p.launch(new Intent(p.app, WifiTunerConnectActivity.class));
        p.pump(300);
        WifiTunerConnectActivity c = p.top(WifiTunerConnectActivity.class);
        // the settings page covers the screen; the user joins the tuner's access point there
        p.click(R.id.tvWifiSettingPage);
        // Stopping the only screen stands for the Wi-Fi settings page covering it.
        p.stack.get(0).pause().stop();
        p.wifi(true, Phone.TUNER_SSID, Phone.TUNER_BSSID);
        p.network(true);
        p.waitFor(() -> text(c, R.id.tvRow4_status).equals(p.app.getString(R.string.str_ok)));
        // Even after the OK status and a 3.5 s wait, nothing is relaunched while the screen is
        // stopped.
        p.pump(3500);
        assertEquals("WifiTunerConnectActivity ", names(p));
        // back from the settings: the screen opens the tuner again and relaunches the app
        p.stack.get(0).restart().resume();
        p.waitFor(() -> names(p).startsWith("WifiTunerConnectActivity MainActivity "));
    }

    @Test
    public void aScanStartedWithoutTheTunerOpensOneConnectScreen() {
        Phone p = Phone.onTunerWifi();
        p.start(1000);
        p.top(WelcomeActivity.class);
        p.wifi(false, Phone.TUNER_SSID, Phone.TUNER_BSSID);
        // Starting a scan directly while the tuner is unreachable.
        p.launch(new Intent(p.app, ChannelScanActivity.class));
        p.pump(500);
        p.top(WifiTunerConnectActivity.class);
        // offline mode closes the connect screen and Welcome: home in offline mode
        p.click(R.id.tvOfflineMode);
        p.pump(300);
        // The first argument puts the top screen into the failure message.
        assertTrue(String.valueOf(p.top()), p.top() instanceof MainActivity && ((SysApplication) p.app).localMode());
    }

    /** Runs the middleware on the stand-in's model with its lines edited. */
    private static void model(UnaryOperator<Stream<String>> edit) throws Exception {
        // A temporary file that the JVM removes when it exits, so each edit gets its own copy.
        Path model = Files.createTempFile("model", ".txt");
        model.toFile().deleteOnExit();
        // Reads every line of the model file, passes them to edit as a stream and writes the lines
        // it returns.
        Files.write(model, edit.apply(Files.readAllLines(Paths.get("stubs/cipl-model.txt")).stream()).toList());
        // The property names the edited file as the model the middleware reads.
        System.setProperty("cipl.model", model.toString());
    }

    /**
     * One shared key-down event for Back, passed to onKeyDown along with its key code.
     */
    private static final KeyEvent BACK = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

    private static void wifiState(Phone p, int state) {
        // The broadcast stands for the system's Wi-Fi state change. The pump that follows lets
        // receivers update the screen before the caller asserts.
        p.app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, state));
        p.pump(200);
    }

    private static String names(Phone p) {
        // Simple class names from the bottom of the stack up, each followed by a space, e.g.
        // "MainActivity WelcomeActivity ".
        StringBuilder sb = new StringBuilder();
        for (ActivityController<? extends Activity> c : p.stack) sb.append(c.get().getClass().getSimpleName()).append(' ');
        return sb.toString();
    }

    private static String text(Activity a, int id) {
        // Works only for a view that is a TextView.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Thrown in place of ending the JVM when the app calls System.exit. */
    static final class Exit extends SecurityException {}

    /** Runs r, which must end in System.exit(0), held back: the process would end there. */
    private static void expectExit(Runnable r) {
        // Kept so that the finally block can put back whatever manager was installed before.
        SecurityManager old = System.getSecurityManager();
        // The replacement allows every permission check, so only exit is intercepted.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission perm) {}

            @Override public void checkPermission(Permission perm, Object context) {}

            @Override public void checkExit(int status) {
                // Throwing here stops System.exit(0) before the JVM ends. The exception unwinds
                // through the app's code back to the catch below.
                if (status == 0) throw new Exit();
            }
        });
        try {
            r.run();
            // Reached only if r returns normally. The AssertionError from fail is not an Exit, so
            // it propagates.
            fail("System.exit was not reached");
        } catch (Exit expected) {
        } finally {
            // Restored even when r throws something else, so later code and tests run without the
            // intercepting manager.
            System.setSecurityManager(old);
        }
    }
}
