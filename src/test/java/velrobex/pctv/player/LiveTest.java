/*
 * Robolectric tests drive the Live TV screens on a simulated phone that Phone.withChannels has
 * already taken through a channel scan, and check what the screens show and which settings are
 * stored. play opens a channel by tapping its row in the Live tab. It then gives the playback
 * screen a surface, as the window system would. The tests then work the control bar, its menu
 * dialogs, touches and Back through the private helpers at the bottom. bar(a) finds the control
 * bar as an attached popup window among the window manager's views, and null means hidden. Delays
 * matter because Phone.pump advances both the real clock and the looper clock, and the app's
 * timers, such as the bar hiding after 5 s, run on them.
 */
package velrobex.pctv.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/** Live TV: the channel list with what is on now and watching a channel. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class LiveTest {
    /**
     * Two hh:mm:ss times joined by " - ", then one or two spaces and a programme title that starts
     * with a non-space character; for example "22:00:00 - 00:00:00  Movie Day" matches.
     */
    private static final String NOW = "\\d\\d:\\d\\d:\\d\\d - \\d\\d:\\d\\d:\\d\\d  ?\\S.*";

    @Test
    public void liveTabListsChannelsWithWhatIsOnNow() {
        Phone phone = Phone.withChannels();
        ListView list = phone.top(MainActivity.class).findViewById(R.id.channellist);
        // getChildCount counts only rows that are laid out, so all three scanned channels must fit
        // on the 540dp-high screen set in @Config.
        assertEquals(3, list.getChildCount());
        String[] names = {"1.   Alpha TV", "2.   Beta News", "3.   Gamma Movies"};
        for (int i = 0; i < 3; i++) {
            // text() joins every visible TextView under the title, so the number, the dot, the
            // three spaces and the name must all sit in one view for this to match.
            assertEquals(names[i], text(list.getChildAt(i), R.id.title));
            // The row's text is the failure message, so a mismatch shows what was on screen.
            assertTrue(text(list.getChildAt(i), R.id.channel_info), text(list.getChildAt(i), R.id.channel_info).matches(NOW));
        }
        // The third channel's current programme ends at midnight and is "Movie Day";
        // blockedProgrammeAsksForThePin relies on this programme being rated 18.
        assertTrue(text(list.getChildAt(2), R.id.channel_info).endsWith("00:00:00  Movie Day"));
    }

    @Test
    public void theSortPanelAndLiveTvOpenedAgainKeepWhatIsOnNow() {
        Phone phone = Phone.withChannels();
        phone.click(R.id.btn_setting); // the sort panel is the first one shown
        assertWhatIsOnNow(phone.top().findViewById(R.id.list));
        // Leaving for the recordings tab and coming back rebuilds the Live TV list, so the now-on
        // text must be filled again.
        phone.click(R.id.btn_record);
        phone.click(R.id.btn_live_tv);
        assertWhatIsOnNow(phone.top().findViewById(R.id.channellist));
    }

    /**
     * Expects exactly three laid-out rows, each matching NOW.
     */
    private static void assertWhatIsOnNow(ListView list) {
        assertEquals(3, list.getChildCount());
        for (int i = 0; i < 3; i++) {
            assertTrue(text(list.getChildAt(i), R.id.channel_info), text(list.getChildAt(i), R.id.channel_info).matches(NOW));
        }
    }

    @Test
    public void watchChannelWithItsControlBar() {
        Phone phone = Phone.withChannels();
        PlaybackActivity a = play(phone, 0);
        View bar = bar(phone, a);
        assertEquals("Alpha TV", text(bar, R.id.text_tc_chan_title));
        assertTrue(text(bar, R.id.text_tc_chan_info).matches(NOW));
        // bgRes compares the resource the background was created from; Alpha TV shows level 4,
        // while Gamma Movies shows ic_sig2 in the swipe test.
        assertEquals(R.drawable.ic_sig4, bgRes(bar.findViewById(R.id.img_tc_single)));

        // audio track: the service's two tracks; the one chosen is checked next time
        AlertDialog d = menu(phone, a, R.id.text_ctrl_setup_mts);
        assertEquals("deu", d.getListView().getItemAtPosition(0));
        assertEquals("eng", d.getListView().getItemAtPosition(1));
        // Position 1 is "eng", the second track.
        d.getListView().performItemClick(null, 1, 1);
        // Opening the menu again shows the choice checked, so it was kept after the first dialog
        // closed.
        assertEquals(1, menu(phone, a, R.id.text_ctrl_setup_mts).getListView().getCheckedItemPosition());
        // Closes the reopened dialog so it does not stay over the bar for the next steps.
        ShadowDialog.getLatestDialog().dismiss();
        // decoder: hardware is stored and playback restarts; display mode: letterbox (the default) to stretch, stored
        menu(phone, a, R.id.text_ctrl_setup_hw_decoder).getListView().performItemClick(null, 1, 1);
        // Gives the restarted playback time to come back before the stored decoder mode is read.
        phone.pump(800);
        assertEquals(1, DataContainer.getDecoderModeInPref(a));
        bar(phone, a).findViewById(R.id.btn_tc_disp).performClick();
        // The default of 1 means a missing key would fail, so reading 0 shows the stretch mode was
        // written.
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(a).getInt("aspect_ratio_mode", 1));

        // the slide-out channel list; the bar hides after 5 s, a tap brings it back (list closed), the next hides it
        bar(phone, a).findViewById(R.id.list_ctrl_bar).performClick();
        assertEquals(View.VISIBLE, bar(a).findViewById(R.id.list_ctrl_container_ex).getVisibility());
        // Four seconds is still inside the bar's 5 s timeout, so the bar must still be there.
        phone.pump(4000);
        assertNotNull(bar(a));
        phone.waitFor(() -> bar(a) == null);
        // With the bar hidden the tap goes to the activity, which shows the bar again.
        tap(phone, a);
        assertEquals(View.GONE, bar(a).findViewById(R.id.list_ctrl_container_ex).getVisibility());
        // This tap lands on the bar's own window, which hides it.
        tap(phone, a);
        assertNull(bar(a));
        bar(phone, a).findViewById(R.id.list_ctrl_bar).performClick();
        ((ListView) bar(a).findViewById(R.id.list_ctrl_channels)).getChildAt(1).performClick();
        // 1200 ms covers the pick's start delay and the player's restart on the new channel.
        phone.pump(1200);
        assertEquals("Beta News", text(bar(phone, a), R.id.text_tc_chan_title));
        // Row 1, the second channel, gives channel id 1 here.
        assertEquals(1, DataContainer.getInstance().getCurrChID());

        // screen off: the surface shrinks and the resume view shows; after the resume a tap on it plays again
        SurfaceView sv = a.findViewById(R.id.surface_view);
        a.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        phone.pump(200);
        // A width of 0 is how the surface is shrunk while the screen is off.
        assertEquals(0, sv.getLayoutParams().width);
        // Stop and then surface destruction, followed by restart, resume and a new surface: this
        // is the order the system uses for screen off and on.
        phone.stack.get(phone.stack.size() - 1).pause().stop();
        Phone.surface(a, false);
        phone.stack.get(phone.stack.size() - 1).restart().resume();
        Phone.surface(a, true);
        phone.pump(300);
        // background_view is the resume view that waits for the tap.
        assertEquals(View.VISIBLE, a.findViewById(R.id.background_view).getVisibility());
        a.findViewById(R.id.background_view).performClick();
        phone.pump(800);
        assertTrue("laid out for the video again", sv.getLayoutParams().width > 0);

        // Back closes the bar first, then playback
        bar(phone, a);
        // The first Back only hides the bar; the second finishes playback, and Phone.pump pops the
        // finished activity.
        back(phone, a);
        assertNull(bar(a));
        back(phone, a);
        // top(Class) throws if the Live tab's MainActivity is not in front again.
        phone.top(MainActivity.class);
    }

    @Test
    public void swipeWrapsAtBothEndsAndOnlyScrambledIsEncrypted() {
        Phone phone = Phone.withChannels();
        PlaybackActivity a = play(phone, 0);
        TextView prompt = a.findViewById(R.id.video_not_support);
        assertEquals(View.GONE, prompt.getVisibility());
        // x from 100 to 600 moves right, which selects the previous channel and wraps from the
        // first channel to the third.
        fling(phone, a, 100, 600); // right: previous, from the first to the last
        assertEquals("Gamma Movies", title(phone, a));
        assertEquals(View.VISIBLE, prompt.getVisibility());
        assertEquals(a.getString(R.string.str_encrypted_channel), prompt.getText().toString());
        // bar(a) needs no tap here because title() has already shown the bar.
        assertEquals(R.drawable.ic_sig2, bgRes(bar(a).findViewById(R.id.img_tc_single)));
        fling(phone, a, 600, 100); // left: next, from the last to the first
        assertEquals("Alpha TV", title(phone, a));
        assertEquals(View.GONE, prompt.getVisibility());
        fling(phone, a, 600, 100);
        assertEquals("Beta News", title(phone, a));
        assertEquals(View.GONE, prompt.getVisibility());
    }

    @Test
    public void blockedProgrammeAsksForThePin() {
        Phone phone = Phone.withChannels();
        // stored as the parental settings do, and sent to the middleware as they do
        ParentalSetting.getInstance().setPassword(phone.app, "1234");
        ParentalSetting.getInstance().setAge(phone.app, 18);
        // Sets the age on the middleware session so the player's rating check sees 18.
        CiplContainer.getCiplContainerInstance(phone.app, CiplContainer.mDefSessionStr).getCiplSession()
                .setValue("parentalage", 18);
        PlaybackActivity a = play(phone, 0);
        phone.pump(500);
        // pinDialog() is null unless the latest dialog is showing with a password field.
        assertNull("nothing on Alpha TV is rated 18", pinDialog());
        fling(phone, a, 100, 600); // Gamma Movies: "Movie Day", rated 18
        phone.waitFor(() -> pinDialog() != null);
        // dismissed with Back, it asks again when the programme is back on
        pinDialog().cancel();
        // Away to the first channel and back to Gamma Movies, which must raise the prompt again.
        fling(phone, a, 600, 100);
        fling(phone, a, 100, 600);
        phone.waitFor(() -> pinDialog() != null);
        AlertDialog d = pinDialog();
        ((EditText) d.findViewById(R.id.editTextInputPassword)).setText("0000");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        phone.pump(500);
        d = pinDialog();
        // "0000" is not the stored "1234", so a dialog with the password field must still be
        // showing.
        assertNotNull("a wrong PIN asks again", d);
        ((EditText) d.findViewById(R.id.editTextInputPassword)).setText("1234");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        phone.pump(800);
        assertNull(pinDialog());
        // The correct PIN records the unblock in ParentalSetting.
        assertTrue(ParentalSetting.getInstance().getUnblock(a));
    }

    @Test
    public void aChannelPickedJustBeforeLeavingPlaysOnReturn() throws InterruptedException {
        Phone phone = Phone.withChannels();
        PlaybackActivity a = play(phone, 0);
        bar(phone, a).findViewById(R.id.list_ctrl_bar).performClick();
        // 300 ms keeps the pick clicked below short of its 500 ms start.
        phone.pump(300);
        ((ListView) bar(a).findViewById(R.id.list_ctrl_channels)).getChildAt(1).performClick();
        // the user leaves before the pick starts (500 ms): the surface goes, and only this thread can make it again;
        // a guard gives it back from another after 10 s, so a player that holds this thread fails instead of hanging
        phone.stack.get(phone.stack.size() - 1).pause().stop();
        Phone.surface(a, false);
        // Set only if the guard's sleep ran out, which means the main thread was still blocked
        // after 10 s.
        AtomicBoolean held = new AtomicBoolean();
        Thread guard = new Thread(() -> {
            try {
                Thread.sleep(10000);
            } catch (InterruptedException e) {
                // Interrupted by the test once pump returns; the surface is then left alone.
                return;
            }
            held.set(true);
            // Calls the surface callbacks from the guard thread so a player waiting for a surface
            // can go on.
            Phone.surface(a, true);
        });
        guard.start();
        // 1000 ms lets the 500 ms pick fire while there is no surface.
        phone.pump(1000);
        guard.interrupt();
        // Joins so that held is read only after the guard has ended.
        guard.join();
        assertFalse("the player held the main thread while it had no surface", held.get());
        phone.stack.get(phone.stack.size() - 1).restart().resume();
        Phone.surface(a, true);
        // After the surface returns, the pick must finish on the second channel.
        phone.pump(1000);
        assertEquals("Beta News", title(phone, a));
        assertEquals(1, DataContainer.getInstance().getCurrChID());
    }

    @Test
    public void subtitleAndMuteAreStoredAcrossPlaybacks() {
        Phone phone = Phone.withChannels();
        PlaybackActivity a = play(phone, 0);
        AlertDialog d = menu(phone, a, R.id.text_ctrl_setup_subtitle);
        // Entry 0 is "Off"; each later entry is one subtitle track.
        assertEquals("Off", d.getListView().getItemAtPosition(0));
        assertEquals("deu", d.getListView().getItemAtPosition(1));
        d.getListView().performItemClick(null, 1, 1);
        // The stored value is the list position minus one: entry 1 is stored as 0, and "Off" as
        // -1, as checked at the end.
        assertEquals(0, DataContainer.getDefaultDVBTSubtitleInPref(a));
        bar(phone, a).findViewById(R.id.btn_tc_sound).performClick();
        assertEquals(1, DataContainer.getMuteInPref(a));
        // Two Backs close the bar and then the playback screen, so the next play starts a new
        // activity.
        back(phone, a);
        back(phone, a);

        a = play(phone, 0);
        ImageView sub2 = a.findViewById(R.id.subtitle_tvc);
        // A subtitle bitmap showing on the new screen proves the stored subtitle choice was
        // applied.
        phone.waitFor(() -> shown(sub2) != null);
        bar(phone, a);
        phone.pump(300);
        assertEquals("shown muted", R.drawable.btn_mute, bgRes(bar(a).findViewById(R.id.btn_tc_sound)));
        // The stored mute also reaches the middleware session as 1.
        assertEquals(Integer.valueOf(1), CiplContainer.getCiplContainerInstance(phone.app, CiplContainer.mDefSessionStr)
                .getCiplSession().getValue("mute"));
        bar(a).findViewById(R.id.btn_tc_sound).performClick();
        assertEquals(0, DataContainer.getMuteInPref(a));
        d = menu(phone, a, R.id.text_ctrl_setup_subtitle);
        assertEquals(1, d.getListView().getCheckedItemPosition());
        d.getListView().performItemClick(null, 0, 0);
        phone.pump(300);
        assertEquals(-1, DataContainer.getDefaultDVBTSubtitleInPref(a));
        phone.pump(2200);
        // Once "Off" is chosen, the subtitle bitmap is gone within 2.5 s.
        assertNull(shown(sub2));
    }

    // ---- the host's part ----

    /** Taps row pos of the Live tab and gives the new screen its surface, as the window system does. */
    private static PlaybackActivity play(Phone phone, int pos) {
        // Fails unless the Live tab's MainActivity is in front.
        ListView list = phone.top(MainActivity.class).findViewById(R.id.channellist);
        list.getChildAt(pos).performClick();
        // Phone.pump launches the started intent, so the playback screen is on top after this.
        phone.pump(200);
        PlaybackActivity a = phone.top(PlaybackActivity.class);
        Phone.surface(a, true);
        // Gives playback time to start on the new surface.
        phone.pump(800);
        return a;
    }

    /**
     * Views added through the window manager, the bar's popup among them.
     */
    private static List<View> windows(PlaybackActivity a) {
        return ((ShadowWindowManagerImpl) Shadow.extract(a.getWindowManager())).getViews();
    }

    /** The control bar's window, shown by a tap if it is hidden. */
    private static View bar(Phone phone, PlaybackActivity a) {
        if (bar(a) == null) tap(phone, a);
        return bar(a);
    }

    /** The control bar's window, or null while it is hidden. */
    private static View bar(PlaybackActivity a) {
        for (View v : windows(a)) {
            // A popup's root view class is nested in PopupWindow, so its name contains that text;
            // a listed view that is no longer attached counts as hidden.
            if (v.getClass().getName().contains("PopupWindow") && v.isAttachedToWindow()) return v;
        }
        return null;
    }

    private static void touch(Phone phone, PlaybackActivity a, float x0, float x1) {
        // Read once before the gesture, so every event goes to the same target even if the first
        // one hides the bar.
        View bar = bar(a);
        long t = SystemClock.uptimeMillis();
        List<MotionEvent> evs = new ArrayList<>();
        // Every event sits at y = 300; only x changes.
        evs.add(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, 300, 0));
        // A swipe gets four moves 10 ms apart: 100 to 600 gives x = 225, 350, 475 and 600. A tap
        // (x0 == x1) gets no moves, only down and up 50 ms apart.
        for (int i = 1; i <= 4 && x1 != x0; i++) {
            evs.add(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 4, 300, 0));
        }
        evs.add(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x1, 300, 0));
        for (MotionEvent e : evs) {
            if (bar != null) bar.dispatchTouchEvent(e); // the bar's window lies over the video
            else a.dispatchTouchEvent(e);
        }
        phone.pump(400);
    }

    private static void tap(Phone phone, PlaybackActivity a) {
        // x = 400 is the same point for press and release, so this is a tap and not a fling.
        touch(phone, a, 400, 400);
    }

    private static void fling(Phone phone, PlaybackActivity a, float x0, float x1) {
        touch(phone, a, x0, x1);
        // The extra second lets the channel change finish before titles are read.
        phone.pump(1000);
    }

    private static String title(Phone phone, PlaybackActivity a) {
        // Shows the bar first if it is hidden.
        return text(bar(phone, a), R.id.text_tc_chan_title);
    }

    /** Opens the bar's menu and taps one of its entries; returns the dialog it shows. */
    private static AlertDialog menu(Phone phone, PlaybackActivity a, int id) {
        // The menu entries live in the bar's window, so both clicks go through it.
        bar(phone, a).findViewById(R.id.btn_tc_pop_menu).performClick();
        bar(a).findViewById(id).performClick();
        phone.pump(200);
        // The cast expects the entry to have opened an AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static AlertDialog pinDialog() {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // Any other dialog, or a dismissed one, gives null.
        return d != null && d.isShowing() && d.findViewById(R.id.editTextInputPassword) != null ? d : null;
    }

    private static void back(Phone phone, PlaybackActivity a) {
        // Calls onKeyDown directly, the same way a hardware Back press reaches the activity.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        phone.pump(300);
    }

    private static String text(View root, int id) {
        StringBuilder sb = new StringBuilder();
        // An id of 0 reads the root itself; trim drops the newline that Phone.texts adds after the
        // last text.
        Phone.texts(id == 0 ? root : root.findViewById(id), sb);
        return sb.toString().trim();
    }

    /** The subtitle bitmap on show, or null. */
    private static android.graphics.Bitmap shown(ImageView v) {
        // Null when the view holds no bitmap drawable, for example after the subtitle is cleared.
        return v.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) v.getDrawable()).getBitmap() : null;
    }

    private static int bgRes(View v) {
        return shadowOf(v.getBackground()).getCreatedFromResId();
    }
}
