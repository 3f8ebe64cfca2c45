/*
 * Drives the app through Robolectric to check recordings end to end: recording live channels with
 * snapshots, splitting a file at the record limit, building thumbnails for the record grid, waking
 * a waiting thumbnail loader, playing recordings offline and deleting them. Each test builds its
 * phone with Phone.withChannels, steps the UI by clicking views and dispatching touch events, then
 * checks the record, thumbnail cache and snapshot directories and the recordings database reached
 * through DataContainer. Setup and teardown both reset process-wide state, so no test sees
 * another's recordings. Private helpers open the player, read its private fields by reflection and
 * read view texts.
 */
package velrobex.pctv.player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/** Recordings: record and snapshot, browse with thumbnails, play, delete, also in offline mode. */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    /**
     * Fetched again in every setup, after the reset, so it is never an instance left from an
     * earlier test.
     */
    DataContainer dc;
    /**
     * JUnit builds a new instance for each test, so this is null until the test assigns it;
     * teardown checks for that.
     */
    Phone phone;

    /**
     * Runs before each test and again from leave: Phone.newProcess first, then the private static
     * saved-record list is emptied by reflection, and only after that is the instance fetched.
     */
    @Before
    public void newProcess() throws ReflectiveOperationException {
        Phone.newProcess();
        java.lang.reflect.Field f = DataContainer.class.getDeclaredField("mSavedRecords");
        // The field is private, so access must be opened; a missing field throws and fails setup
        // rather than leaving old records behind.
        f.setAccessible(true);
        ((List<?>) f.get(null)).clear();
        dc = DataContainer.getInstance();
    }

    /**
     * Runs after each test; the last entry of the phone's stack is taken as the screen in front,
     * and the null and empty checks let a test that never built a phone still end cleanly.
     */
    @After
    public void leave() throws ReflectiveOperationException {
        // the screen in front pauses (home stops its thumbnail loader), then the statics go
        if (phone != null && !phone.stack.isEmpty()) phone.stack.get(phone.stack.size() - 1).pause();
        newProcess();
    }

    /**
     * Records channel 0 with a snapshot, swipes to channel 1 through the confirm dialog, records
     * channel 1, then checks both saved entries.
     */
    @Test
    public void recordsTwoChannelsWithTheirProgrammesAndTakesASnapshot() {
        phone = Phone.withChannels();
        ListView channels = phone.top().findViewById(R.id.channellist);
        // The programme lines are read before playback starts, because each saved description must
        // be the tail of its channel's line after two spaces.
        String now0 = text(channels.getChildAt(0), R.id.channel_info), now1 = text(channels.getChildAt(1), R.id.channel_info);
        PlaybackActivity pa = open(channels.getChildAt(0));
        View flag = pa.findViewById(R.id.living_recording_flag);
        bar(pa, R.id.btn_tc_rec_play_pause).performClick();
        assertEquals(View.VISIBLE, flag.getVisibility());
        assertEquals(pa.getString(R.string.str_start_recording), ShadowToast.getTextOfLatestToast());
        // One file in the thumbnail cache marks the first recording's snapshot; the later wait for
        // two marks the second recording's.
        phone.waitFor(() -> count(dc.getTNCacheDir()) == 1);
        bar(pa, R.id.btn_tc_snap).performClick();
        // The snapshot toast ends with the snapshot directory's path.
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(dc.getSnapDir()));
        phone.waitFor(() -> count(dc.getSnapDir()) == 1);
        // the app times a recording by the wall clock that pump runs by, and the waits above can be
        // short: at least 1.2 s of it alone keeps the duration in the range checked below
        phone.pump(1200);

        // a swipe to the next channel asks first; OK stops and saves the recording
        touch(pa, 700, 200);
        // getLatestDialog returns the dialog the leftward swipe opened; its message must be the
        // quit-recording prompt.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(pa.getString(R.string.str_confirm_quit_record), shadowOf(ask).getMessage());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Channel 1 in front after OK means the swipe moved forward by one; playing accepts state
        // 0 or 3.
        phone.waitFor(() -> dc.getCurrChID() == 1 && playing(pa));
        assertEquals(View.GONE, flag.getVisibility());
        bar(pa, R.id.btn_tc_rec_play_pause).performClick();
        phone.waitFor(() -> count(dc.getTNCacheDir()) == 2);
        phone.pump(1200);
        bar(pa, R.id.btn_tc_rec_play_pause).performClick();
        // Stopping the second recording toasts the record directory instead.
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(dc.getRecordDir()));

        // The list runs newest first: index 0 is the channel 1 recording started last, which is
        // why now and name are in reverse channel order.
        List<DataContainer.RecordFileInfo> recs = dc.updateRecordFilePctv();
        assertEquals(2, recs.size());
        String[] now = {now1, now0}, name = {"Beta_News_", "Alpha_TV_"};
        for (int i = 0; i < 2; i++) {
            DataContainer.RecordFileInfo r = recs.get(i);
            File ts = new File(r.filePath);
            // Each file name starts with its channel name with underscores for spaces and a
            // trailing underscore, e.g. Alpha_TV_, and its length is a nonzero multiple of 188.
            assertTrue(r.filePath, ts.getName().startsWith(name[i]) && ts.length() > 0 && ts.length() % 188 == 0);
            assertTrue(now[i].endsWith("  " + r.description));
            // durTime is mm:ss; with at least 1.2 s of pumped time it must read 00:01 to 00:03.
            assertTrue(r.durTime, r.durTime.matches("00:0[1-3]"));
            // its thumbnail is the snapshot taken for it, not the user's
            assertTrue(r.thumbnailPath.startsWith(dc.getTNCacheDir()) && new File(r.thumbnailPath).isFile());
        }
    }

    /**
     * A recording stopped straight after it starts leaves a file in the record directory but no
     * database row.
     */
    @Test
    public void aRecordingStoppedBeforeItsSnapshotArrivesIsNotSaved() {
        phone = Phone.withChannels();
        PlaybackActivity pa = open(((ListView) phone.top().findViewById(R.id.channellist)).getChildAt(0));
        bar(pa, R.id.btn_tc_rec_play_pause).performClick();
        bar(pa, R.id.btn_tc_rec_play_pause).performClick();
        // The 500 ms pump lets late work run before the directory and database are checked.
        phone.pump(500);
        File[] ts = new File(dc.getRecordDir()).listFiles();
        assertEquals(1, ts.length);
        assertFalse(DataContainer.containsInDB(db(), ts[0].getAbsolutePath()));
    }

    @Test
    public void aFileSplitAtTheRecordLimitGivesTwoEntries() {
        phone = Phone.withChannels();
        PlaybackActivity pa = open(((ListView) phone.top().findViewById(R.id.channellist)).getChildAt(0));
        // the app's limit of 4096 counted in units of 5 bytes: a new file about every 2 s
        System.setProperty("cipl.recordunit", "5");
        // The property is cleared in finally, so a failed step cannot leave the small unit to
        // later tests.
        try {
            bar(pa, R.id.btn_tc_rec_play_pause).performClick();
            // Two files in the thumbnail cache during one recording, then 300 ms more, before it
            // is stopped.
            phone.waitFor(() -> count(dc.getTNCacheDir()) == 2);
            phone.pump(300);
            bar(pa, R.id.btn_tc_rec_play_pause).performClick();
        } finally {
            System.clearProperty("cipl.recordunit");
        }
        List<DataContainer.RecordFileInfo> recs = dc.updateRecordFilePctv();
        assertEquals(2, recs.size());
        for (DataContainer.RecordFileInfo r : recs) {
            assertTrue(DataContainer.containsInDB(db(), r.filePath));
            assertFalse(r.description.isEmpty());
        }
        // Index 1 is the earlier file, closed at the limit: at least 4096 * 5 = 20480 bytes, and
        // below 22480 since the test allows up to 2000 bytes past the limit.
        long first = new File(recs.get(1).filePath).length();
        assertTrue(first + " bytes", first >= 4096 * 5 && first < 4096 * 5 + 2000);
    }

    /**
     * With the snapshot deleted, the first grid visit builds a thumbnail from the file and stores
     * it in the database; the second visit shows it without building again.
     */
    @Test
    public void browseMakesAMissingThumbnailFromTheFileOnceThenReadsItFromTheDatabase() {
        phone = Phone.withChannels();
        String path = recordOne(1000);
        String name = dc.updateRecordFilePctv().get(0).description;
        // the recording's snapshot is gone: the thumbnail pipeline makes one from the file
        for (File f : new File(dc.getTNCacheDir()).listFiles()) assertTrue(f.delete());
        phone.click(R.id.btn_record);
        GridView grid = phone.top().findViewById(R.id.grid_content);
        phone.waitFor(() -> thumb(grid) != null);
        assertEquals(name, text(grid.getChildAt(0), R.id.file_name));
        // 1000 ms recorded after the snapshot reads 00:01 or 00:02.
        assertTrue(text(grid.getChildAt(0), R.id.during_time).matches("00:0[1-2]"));
        assertTrue(DataContainer.containsTNBlobInDB(db(), path));
        // the middleware's picture was read and removed; the recording keeps its name
        assertFalse(new File(System.getProperty("java.io.tmpdir"), new File(path).getName().replace(".ts", "_tn.bmp")).exists());
        assertEquals(name, dc.updateRecordFilePctv().get(0).description);

        // Leaving for Live and coming back reloads the grid: the picture is there with no wait,
        // and a single "bitmat" log line shows it was not built twice.
        phone.click(R.id.btn_live_tv);
        phone.click(R.id.btn_record);
        assertNotNull(thumb(grid));
        assertEquals(1, ShadowLog.getLogsForTag("ThumbnailTask").stream().filter(l -> l.msg.startsWith("bitmat")).count());
    }

    @Test
    public void leavingTheRecordPageWakesALoaderWaitingForAThumbnail() throws Exception {
        phone = Phone.withChannels();
        MainActivity main = phone.top(MainActivity.class);
        phone.click(R.id.btn_record);
        File ts = new File(dc.getRecordDir(), "waiting.ts");
        // An empty file, so the thumbnail request cannot be answered while the record page is
        // open.
        assertTrue(ts.createNewFile());
        // a loader thread asks for the file's thumbnail and waits for it, as the grid's loader task does
        ImageLoader.ThumbnailTask task = new ImageLoader(null, main).new ThumbnailTask(ts.getPath(), 0);
        Thread loader = new Thread(() -> ImageLoader.getThumbnailInfoBySDK(main, ts.getPath(), task));
        loader.start();
        // Polls every 10 ms, at most 3000 times (30 s), until the thread parks in WAITING; the
        // assert after it fails if it never does.
        for (int i = 0; i < 3000 && loader.getState() != Thread.State.WAITING; i++) Thread.sleep(10);
        assertEquals(Thread.State.WAITING, loader.getState());
        phone.click(R.id.btn_live_tv);
        loader.join(30000);
        // isAlive is read before interrupt, so it is leaving the record page, not the interrupt,
        // that must have ended the wait.
        boolean waiting = loader.isAlive();
        loader.interrupt();
        assertFalse("the loader still waits", waiting);
    }

    /**
     * Offline, the record tab lists a real recording and a file that cannot be opened: the bad one
     * closes the player, the good one plays, pauses and seeks.
     */
    @Test
    public void offlineTheRecordTabPlaysARecordingWithPauseAndSeekToItsEnd() throws Exception {
        phone = Phone.withChannels();
        recordOne(3000);
        File bad = new File(dc.getRecordDir(), "copied.ts");
        try (FileOutputStream out = new FileOutputStream(bad)) {
            out.write("not a transport stream".getBytes());
        }
        // Dated a minute ahead so it sorts first and becomes grid position 0.
        bad.setLastModified(System.currentTimeMillis() + 60000);
        // Wi-Fi off together with a DISCONNECTED network-state broadcast; the offline-mode link is
        // tapped afterwards.
        phone.wifi(false, Phone.TUNER_SSID, Phone.TUNER_BSSID);
        phone.app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.DISCONNECTED)));
        phone.pump(300);
        phone.click(R.id.tvOfflineMode);
        MainActivity main = phone.top(MainActivity.class);
        assertEquals(View.VISIBLE, main.findViewById(R.id.page_record).getVisibility());
        GridView grid = main.findViewById(R.id.grid_content);
        // Two items: the recording and the copied file.
        assertEquals(2, grid.getCount());

        // a file that cannot be opened closes the player
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        // open(null) taps nothing: it gives the player a surface and waits for playing or
        // finishing; here it finishes and home comes back.
        open(null);
        phone.waitFor(() -> phone.top() == main);

        phone.pump(500);
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        PlaybackActivity pa = open(null);
        // Equal x0 and x1 make a tap on the player before the bar's times are read.
        touch(pa, 400, 400);
        phone.pump(300);
        // About 3 s recorded: elapsed reads 00:00 or 00:01 soon after the start, remaining carries
        // a leading minus and reads 00:01 to 00:03.
        assertTrue(text(bar(pa, R.id.text_pb_time_prog), 0).matches("00:0[0-1]"));
        assertTrue(text(bar(pa, R.id.text_pb_time_duration), 0).matches("-00:0[1-3]"));
        bar(pa, R.id.btn_tc_rec_play_pause).performClick();
        phone.pump(300);
        // Elapsed is read 300 ms after the pause and must be unchanged one second later.
        String paused = text(bar(pa, R.id.text_pb_time_prog), 0);
        phone.pump(1000);
        assertEquals(paused, text(bar(pa, R.id.text_pb_time_prog), 0));
        bar(pa, R.id.btn_tc_rec_play_pause).performClick();
        SeekBar seek = (SeekBar) bar(pa, R.id.pb_sb_progress);
        // The seek is driven as a user's drag would be: start tracking, set progress 900, report
        // it as from the user, stop tracking.
        SeekBar.OnSeekBarChangeListener l = shadowOf(seek).getOnSeekBarChangeListener();
        l.onStartTrackingTouch(seek);
        seek.setProgress(900);
        l.onProgressChanged(seek, 900, true);
        l.onStopTrackingTouch(seek);
        // Remaining reads -00:00 afterwards, home returns, and the app stays in local mode.
        assertEquals("-00:00", text(bar(pa, R.id.text_pb_time_duration), 0));
        phone.waitFor(() -> phone.top() == main);
        assertTrue(((SysApplication) phone.app).localMode());
    }

    @Test
    public void deleteRemovesTheFileItsThumbnailAndItsRow() {
        phone = Phone.withChannels();
        String path = recordOne(1000);
        // The thumbnail path is read first, because deleting removes the row that holds it.
        String tn = DataContainer.getTNPathFromDb(db(), path);
        phone.click(R.id.btn_record);
        GridView grid = phone.top().findViewById(R.id.grid_content);
        phone.waitFor(() -> thumb(grid) != null);
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // The prompt quotes the name shown in the cell, followed by a space inside the quotes.
        assertEquals("Delete \"" + text(grid.getChildAt(0), R.id.file_name) + " \"?", shadowOf(ask).getMessage());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        phone.waitFor(() -> grid.getCount() == 0);
        assertFalse(new File(path).exists());
        assertFalse(new File(tn).exists());
        assertFalse(DataContainer.containsInDB(db(), path));
    }

    /** Records channel 0 for about ms after its snapshot and goes back home; the recording's path. */
    private String recordOne(long ms) {
        // Waits for the snapshot before timing ms, so the recording is one that is saved; the
        // return is index 0, the newest.
        PlaybackActivity pa = open(((ListView) phone.top().findViewById(R.id.channellist)).getChildAt(0));
        bar(pa, R.id.btn_tc_rec_play_pause).performClick();
        phone.waitFor(() -> count(dc.getTNCacheDir()) == 1);
        phone.pump(ms);
        bar(pa, R.id.btn_tc_rec_play_pause).performClick();
        bar(pa, R.id.btn_tc_return).performClick();
        phone.pump(300);
        return dc.updateRecordFilePctv().get(0).filePath;
    }

    /** Taps the row (if any), then plays the host's part: the player's surface is created and sized. */
    private PlaybackActivity open(View row) {
        // With row null only the host's part runs, for a player started another way, such as a
        // grid item click.
        if (row != null) row.performClick();
        phone.pump(200);
        PlaybackActivity pa = phone.top(PlaybackActivity.class);
        Phone.surface(pa, true);
        // Waits for either outcome, so a player that closes itself on a bad file still returns.
        phone.waitFor(() -> pa.isFinishing() || playing(pa));
        return pa;
    }

    /**
     * Reads a private field of the player by reflection; any reflection failure becomes an
     * AssertionError and fails the test.
     */
    private static Object field(PlaybackActivity pa, String name) {
        try {
            java.lang.reflect.Field f = PlaybackActivity.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(pa);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Playing a file (state 0) or live (state 3). */
    private static boolean playing(PlaybackActivity pa) {
        // The field must hold a boxed int; the cast and unboxing fail on anything else.
        int state = (Integer) field(pa, "mPlayState");
        return state == 0 || state == 3;
    }

    /** A view of the player's control bar. */
    private static View bar(PlaybackActivity pa, int id) {
        // Bar views are found through the player's control object, not the activity's own view
        // tree.
        return ((PlaybackControl) field(pa, "mPbControl")).findViewFromId(id);
    }

    /** A finger on the screen from x0 to x1 in 50 ms: a swipe, or a tap where they are equal. */
    private static void touch(Activity a, float x0, float x1) {
        // All events share down time t; four moves 10 ms apart spread x evenly, e.g. from 700 to
        // 200 they pass 575, 450, 325 and 200, then the up comes at t + 50 at x1, with y fixed at
        // 300.
        long t = SystemClock.uptimeMillis();
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, 300, 0));
        for (int i = 1; i <= 4; i++) {
            a.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 4, 300, 0));
        }
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x1, 300, 0));
    }

    private SQLiteDatabase db() {
        // openRecoredFileDB is used as it stands for every database check.
        return dc.openRecoredFileDB();
    }

    /** The picture in the first cell. */
    private static Bitmap thumb(GridView grid) {
        // Null while the grid has no cells; otherwise the cell's image drawable is cast to
        // BitmapDrawable.
        return grid.getChildCount() == 0 ? null
                : ((BitmapDrawable) ((ImageView) grid.getChildAt(0).findViewById(R.id.iv_thumbnail)).getDrawable()).getBitmap();
    }

    private static int count(String dir) {
        // Counts every entry in the directory, files and subdirectories alike.
        return new File(dir).list().length;
    }

    private static String text(View v, int id) {
        // id 0 means v is itself the TextView, as with the control bar's time views.
        return ((TextView) (id == 0 ? v : v.findViewById(id))).getText().toString();
    }
}
