/*
 * Runs the channel scan through Robolectric against a tuner model written by the test: a first
 * scan from Welcome, a country chosen in settings, stop and rescan, back during a scan, a switch
 * to a country of the other tuner type with its reboot, and the separate DVB-T and ISDB-T channel
 * tables. Before each test the process state is reset and the model text is written to a temp file
 * whose path goes into the cipl.model system property; after each test the property is cleared and
 * the file deleted. Tests reach their screens through firstScanScreen and home, choose countries
 * with pick and read stored channels from the database with names.
 */
package velrobex.pctv.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.soldalio.cipl.CiplSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/** Choosing the scan country and scanning channels, on a model of this test's own. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    /** Europe (what "Other" scans) has two multiplexes between frequencies that do not lock; France has none. */
    private static final String MODEL = String.join("\n",
            "timing  300 250 100",
            "device  SianoMeronWiFi DVB-T  wifi tuner-ap ready",
            "device  SianoMeronWiFi ISDB-T wifi tuner-ap ready",
            "country 1  DVB-T  Europe",
            "country 2  DVB-T  France",
            "country 10 ISDB-T Brazil",
            "region  1  1 474000,482000,490000,498000,538000 All",
            "region  2  1 474000,490000 All",
            "region  10 1 473143,509143 All",
            "mux     482000 DVB-T  8468 1025 4",
            "mux     538000 DVB-T  8468 1026 2",
            "mux     509143 ISDB-T 1    16   3",
            "service 482000 101 tv Free      MPEG2/720x576/1.778/25/4000 eng - Alpha Alpha TV",
            "service 482000 102 tv Free      H264/720x576/1.778/25/3000  eng - Alpha Beta News",
            "service 538000 201 tv Scrambled MPEG2/720x576/1.778/25/5000 eng - Gamma Gamma Movies",
            "service 509143 301 tv Free      H264/720x480/1.778/30/3000  por - Sol Canal Sol", "");
    /**
     * Holds MODEL for one test; null until setup, so the first endProcess call skips the delete.
     */
    private File mModel;

    /** Each test starts as a new process would, on this test's model. */
    @Before
    public void newProcess() throws Exception {
        // Teardown runs first, so no property or state from before is left when the model is
        // written.
        endProcess();
        mModel = File.createTempFile("scan-model", ".txt");
        Files.writeString(mModel.toPath(), MODEL);
        System.setProperty("cipl.model", mModel.getPath());
    }

    @After
    public void endProcess() throws Exception {
        Phone.newProcess();
        System.clearProperty("cipl.model");
        if (mModel != null) mModel.delete();
    }

    @Test
    public void scanFromWelcomeShowsTheFrequenciesStoresTheChannelsAndListsThemHome() {
        Phone p = firstScanScreen();
        ChannelScanActivity scan = p.top(ChannelScanActivity.class);
        Set<String> seen = new LinkedHashSet<>();
        // Each poll records the bar's progress with the frequency text; Europe lists five
        // frequencies, so the bar moves 20 a step, 474.0 at 20 up to 498.0 at 80, and the fifth,
        // 538.0, is not required.
        p.waitFor(() -> {
            seen.add(((ProgressBar) scan.findViewById(R.id.scan_progress)).getProgress() + " " + text(scan, R.id.channel_info));
            return scan.findViewById(R.id.btn_layout2).getVisibility() == View.VISIBLE;
        });
        // "Other" scans Europe: the bar and the frequency move with each step (the last one gives way to the result)
        assertTrue(seen.toString(), seen.containsAll(List.of("20 Scanning 474.0MHz", "40 Scanning 482.0MHz",
                "60 Scanning 490.0MHz", "80 Scanning 498.0MHz")));
        // Three channels: the two services at 482000 and the scrambled one at 538000, which is
        // stored too.
        assertEquals("3\nchannels found", text(p.top(), R.id.channel_info));
        assertEquals(List.of("Alpha TV", "Beta News", "Gamma Movies"), names("channel_list"));
        assertEquals(3, DataContainer.getScanedChannelCntFromPref(p.app));

        p.click(R.id.done_btn);
        // The third row appears last, so it is waited for; the first two are then checked with
        // their line ends.
        p.waitFor(() -> p.top() instanceof MainActivity && shown(p.top()).contains("3.   Gamma Movies"));
        assertTrue(shown(p.top()).contains("1.   Alpha TV\n") && shown(p.top()).contains("2.   Beta News\n"));
        // Only home is left on the stack once Done is pressed.
        assertEquals(1, p.stack.size());
    }

    @Test
    public void settingsChooseACountryOfTheSameTypeAndAScanWhereNothingLocksStoresNoChannel() {
        Phone p = home();
        MainActivity main = p.top(MainActivity.class);
        p.click(R.id.btn_setting);
        p.click(R.id.scan_layout);
        // The region shown before any choice is "Other".
        assertEquals("Other", text(main, R.id.region_text));

        p.click(R.id.reg_chs_btn);
        pick(p, "France");
        assertEquals("France", text(main, R.id.region_text));
        assertEquals(R.drawable.country_fr, shadowOf(((ImageView) main.findViewById(R.id.flag)).getDrawable()).getCreatedFromResId());
        assertEquals("France", DataContainer.getScanRegionInPref(p.app).countryName);
        // France is DVB-T in the model, the same type as before, so the tuner type stays 1 and no
        // reboot is asked.
        assertEquals(1, DataContainer.getTunerType());

        p.click(R.id.set_scan_btn);
        p.waitFor(() -> p.top() instanceof ChannelScanActivity
                && p.top().findViewById(R.id.btn_layout2).getVisibility() == View.VISIBLE);
        // None found: France lists only 474000 and 490000, and neither has a mux in the model.
        assertEquals("0\nchannels found", text(p.top(), R.id.channel_info));
        assertEquals(List.of(), names("channel_list"));
        assertEquals(0, DataContainer.getScanedChannelCntFromPref(p.app));
    }

    @Test
    public void stopKeepsTheChannelsFoundSoFarAndRescanScansAgain() {
        Phone p = firstScanScreen();
        // Stop pressed while 482.0 MHz is shown still keeps that frequency's two services, but not
        // Gamma Movies at 538000.
        p.waitFor(() -> text(p.top(), R.id.channel_info).equals("Scanning 482.0MHz"));
        p.click(R.id.stop_btn);
        assertEquals("2\nchannels found", text(p.top(), R.id.channel_info));
        assertEquals(List.of("Alpha TV", "Beta News"), names("channel_list"));
        assertEquals(2, DataContainer.getScanedChannelCntFromPref(p.app));

        p.click(R.id.scan_rep_btn);
        // Rescan hides the result buttons again until the new scan ends.
        assertEquals(View.GONE, p.top().findViewById(R.id.btn_layout2).getVisibility());
        p.waitFor(() -> text(p.top(), R.id.channel_info).equals("3\nchannels found"));
        assertEquals(3, names("channel_list").size());
    }

    @Test
    public void backDuringTheScanStoresNothing() {
        Phone p = firstScanScreen();
        ChannelScanActivity scan = p.top(ChannelScanActivity.class);
        p.waitFor(() -> text(scan, R.id.channel_info).equals("Scanning 482.0MHz"));
        scan.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        scan.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        p.waitFor(() -> p.top() instanceof ScanPrepareActivity);
        // The 500 ms pump lets any late write land before the tables and preferences are checked.
        p.pump(500);
        assertEquals(List.of(), names("channel_list"));
        assertEquals(0, DataContainer.getScanedChannelCntFromPref(p.app));
    }

    @Test
    public void aCountryOfTheOtherTypeRestartsTheAppOnThatTypeEvenWhenTappedEarly() {
        Phone p = Phone.onTunerWifi();
        p.start(300);
        p.waitFor(() -> p.top() instanceof WelcomeActivity);
        // the user taps the country button while the screen waits for the tuner to open: nothing to choose yet
        CiplSession session = CiplContainer.getCiplContainerInstance(p.app, CiplContainer.mDefSessionStr).getCiplSession();
        AtomicBoolean tapped = new AtomicBoolean();
        new Thread(() -> {
            for (int i = 0; i < 5000 && !"living".equals(session.getString("origin")); i++) SystemClock.sleep(2);
            new Handler(Looper.getMainLooper()).post(() -> tapped.set(p.top().findViewById(R.id.spinner_btn).performClick()));
        }).start();
        p.click(R.id.next_btn);
        ScanPrepareActivity prep = p.top(ScanPrepareActivity.class);
        // The tap did run, yet no country popup opened.
        assertTrue(tapped.get());
        assertNull(shadowOf(p.app).getLatestPopupWindow());
        p.waitFor(() -> text(prep, R.id.choose_tv).equals("Other"));
        // same type: stored and shown at once
        p.click(R.id.spinner_btn);
        pick(p, "France");
        assertFalse(shadowOf(p.app).getLatestPopupWindow().isShowing());
        assertEquals("France", text(prep, R.id.choose_tv));
        assertEquals("France", DataContainer.getScanRegionInPref(p.app).countryName);
        p.click(R.id.spinner_btn);
        pick(p, "Brazil");
        // Brazil is ISDB-T, the other type, so the choice is not stored at once but raises the
        // reboot prompt.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(p.screenText(), p.screenText().contains("Will reboot tuner and application to support DTV on Brazil"));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        p.waitFor(() -> p.screenText().contains("Tuner Rebooting"));
        // the tuner is opened again on the type just stored (ISDB-T), then reboots on it
        p.waitFor(() -> DataContainer.getTunerType() == 2 && DataContainer.mHasOpenSDKDevices);

        p.network(false); // the tuner reboots: its Wi-Fi drops
        // Two screens on the stack with Welcome in front, and the old prepare screen finishing.
        p.waitFor(() -> p.top() instanceof WelcomeActivity && p.stack.size() == 2);
        assertTrue(prep.isFinishing());
        // The country chosen before the reboot is still stored afterwards.
        assertEquals("Brazil", DataContainer.getScanRegionInPref(p.app).countryName);
        p.click(R.id.next_btn);
        p.waitFor(() -> p.top() instanceof ScanPrepareActivity && text(p.top(), R.id.choose_tv).equals("Brazil"));
    }

    @Test
    public void dvbtAndIsdbtChannelsGoToTheirOwnTables() {
        Phone p = home();
        p.click(R.id.btn_setting);
        p.click(R.id.scan_layout);
        p.click(R.id.reg_chs_btn);
        pick(p, "Brazil");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        p.waitFor(() -> DataContainer.getTunerType() == 2 && DataContainer.mHasOpenSDKDevices);
        p.network(false); // the tuner reboots: its Wi-Fi drops
        // no ISDB-T channels yet: the restarted app asks for a first scan
        p.waitFor(() -> p.top() instanceof WelcomeActivity);
        p.click(R.id.next_btn);
        // the tuner has opened and the screen restored its cache: a restore after Scan would refill the table
        p.waitFor(() -> text(p.top(), R.id.choose_tv).equals("Brazil") && DataContainer.mHasOpenSDKDevices);
        p.click(R.id.scan_btn);
        p.waitFor(() -> text(p.top(), R.id.channel_info).equals("1\nchannels found"));
        p.click(R.id.done_btn);
        // the restarted home's Live tab (the old home's "Tuner Rebooting" dialog went with it)
        p.waitFor(() -> p.top() instanceof MainActivity && shown(p.top()).contains("1.   Canal Sol"));
        // The ISDB-T home lists none of the DVB-T channels, which stay in their own table.
        assertFalse(shown(p.top()).contains("Alpha TV"));
        assertEquals(List.of("Canal Sol"), names("channel_list_isdbt"));
        assertEquals(List.of("Alpha TV", "Beta News", "Gamma Movies"), names("channel_list"));
    }

    /** First start: Welcome, Next, the tuner opens, Scan. */
    private static Phone firstScanScreen() {
        // Each step waits for the screen it needs: Welcome, then the prepare screen showing
        // "Other", then Scan.
        Phone p = Phone.onTunerWifi();
        p.start(300);
        p.waitFor(() -> p.top() instanceof WelcomeActivity);
        p.click(R.id.next_btn);
        p.waitFor(() -> text(p.top(), R.id.choose_tv).equals("Other"));
        p.click(R.id.scan_btn);
        p.top(ChannelScanActivity.class);
        return p;
    }

    /** Then the scan ends, and Done goes home to the channels found. */
    private static Phone home() {
        Phone p = firstScanScreen();
        // The result buttons appear only when the scan ends.
        p.waitFor(() -> p.top().findViewById(R.id.btn_layout2).getVisibility() == View.VISIBLE);
        p.click(R.id.done_btn);
        p.waitFor(() -> p.top() instanceof MainActivity && shown(p.top()).contains("3.   Gamma Movies"));
        return p;
    }

    /** Taps the row of the country in the open country list, checking its name and flag. */
    private static void pick(Phone p, String country) {
        // Rows are built from the adapter with no convert view, so a row is found even if the list
        // has not laid it out.
        PopupWindow pop = shadowOf(p.app).getLatestPopupWindow();
        assertTrue(pop.isShowing());
        ListView list = pop.getContentView().findViewById(R.id.regionlist);
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.region_name)).getText().toString().equals(country)) {
                assertTrue(((ImageView) row.findViewById(R.id.region_flag_id)).getDrawable() != null);
                // Position and id are both i; the 300 ms pump lets the choice apply before the
                // caller checks.
                list.performItemClick(row, i, i);
                p.pump(300);
                return;
            }
        }
        throw new AssertionError(country + " not listed");
    }

    private static List<String> names(String table) {
        List<String> names = new ArrayList<>();
        // A new helper on the application opens the database; rows are ordered by rowid, and try
        // closes both cursor and helper.
        try (MyDatebase db = new MyDatebase(RuntimeEnvironment.getApplication());
                Cursor c = db.getReadableDatabase().rawQuery("select channel_name from " + table + " order by rowid", null)) {
            while (c.moveToNext()) names.add(c.getString(0));
        }
        return names;
    }

    private static String shown(Activity a) {
        StringBuilder sb = new StringBuilder();
        // Starts at the decor view, so every text in the activity's window is gathered.
        Phone.texts(a.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static String text(Activity a, int id) {
        // Returns "" for a null activity, a missing view or one that is not a TextView, so waitFor
        // conditions can poll while screens change.
        View v = a == null ? null : a.findViewById(id);
        return v instanceof TextView ? ((TextView) v).getText().toString() : "";
    }
}
