/*
 * Robolectric tests of the programme guide that EpgActivityEx shows from home's EPG button, on a
 * phone with stored channels. Each test opens the guide with openGuide, which waits until a
 * present programme is marked. The tests then read rows of the channel and event ListViews through
 * their child views. A row's state is told from its background resource id, and its text comes
 * from Phone.texts split into lines (time, then name). The DataContainer singleton is checked
 * directly for the current channel, and its formatting methods rebuild expected texts.
 */
package velrobex.pctv.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * The programme guide, from home's EPG button, on the default model: Alpha TV (channel 0) has the same
 * programmes every day, Beta News (channel 1) has them today and tomorrow, one running from 23:00 to 01:00.
 */
@RunWith(RobolectricTestRunner.class)
public class EpgTest {
    /**
     * JUnit creates a new instance for each test, so every test gets its own phone with channels
     * stored.
     */
    private final Phone phone = Phone.withChannels();
    /**
     * The same DataContainer the app uses, read for the current channel and for time formatting.
     */
    private final DataContainer dc = DataContainer.getInstance();

    @Test
    public void guideShowsTheDayOfThePlayingChannelAndWatchNowPlaysIt() {
        EpgActivityEx epg = openGuide();
        ListView channels = epg.findViewById(R.id.channellist);
        ListView events = epg.findViewById(R.id.eventlist);
        // Three channels are listed, and row 0 has the focus background because channel 0 is the
        // one playing.
        assertEquals(3, channels.getCount());
        assertEquals(R.drawable.epgex_channellist_focus, bg(row(channels, 0)));
        // day(0) formats today as the full month name, a line break, then the two-digit day, two
        // spaces and the short weekday, matching the date label.
        assertEquals(day(0), label(epg));
        assertEquals(List.of("Night Music", "Morning Show", "Daytime", "Evening News", "Late Film"), names(events));

        phone.click(R.id.nextday_btn);
        assertEquals(day(1), label(epg));
        // On another day no row has the present-programme background.
        assertEquals(-1, marked(events));
        phone.click(R.id.preday_btn);
        // Two steps back from tomorrow land on yesterday.
        phone.click(R.id.preday_btn);
        assertEquals(day(-1), label(epg));
        // The now button returns to today, where the present programme is marked again.
        phone.click(R.id.ll_now_btn);
        assertEquals(day(0), label(epg));
        int present = marked(events);
        assertTrue(present >= 0);

        DataContainer.EvtInfo e = item(events, present);
        row(events, present).performClick();
        phone.pump(200);
        // The title joins start and end with " - ", then three spaces and the name, all formatted
        // by the same getModifyTime the app uses.
        assertEquals(dc.getModifyTime(e.evtStartTime) + " - " + dc.getModifyTime(e.evtEndTime) + "   " + e.evtName,
                text(R.id.title_txtv));
        assertEquals(e.evtDesc, text(R.id.content_txtv));

        // "watch now": the guide closes and home starts live playback of the current channel
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_play).performClick();
        // Runs the posted work from the click, so the guide finishes and the playback start is
        // recorded.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(epg.isFinishing());
        Intent play = shadowOf(phone.app).getNextStartedActivity();
        assertEquals(PlaybackActivity.class.getName(), play.getComponent().getClassName());
        assertTrue(play.getBooleanExtra("isLive", false));
        // Position 0 is Alpha TV, the channel that was playing.
        assertEquals(0, play.getIntExtra("servicePosition", -1));
    }

    @Test
    public void presentProgrammeIsTheOneMarkedAndOnlyItOffersWatchNow() {
        EpgActivityEx epg = openGuide();
        ListView events = epg.findViewById(R.id.eventlist);
        long now = System.currentTimeMillis();
        int present = marked(events);
        for (int i = 0; i < events.getCount(); i++) {
            DataContainer.EvtInfo e = item(events, i);
            // Start is inclusive and end is exclusive, so exactly the programme covering now is
            // expected to be marked and highlighted.
            boolean on = dc.stringToDate(e.evtStartTime).getTime() <= now && now < dc.stringToDate(e.evtEndTime).getTime();
            assertEquals(e.evtName, on, i == present);
            assertEquals(on ? R.drawable.epgex_eventlist_highlight : R.drawable.epgex_event_listitem_bg, bg(row(events, i)));
        }

        // Any row other than the present one: row 1 when the present programme is row 0.
        int other = present == 0 ? 1 : 0;
        row(events, other).performClick();
        phone.pump(200);
        Dialog details = ShadowDialog.getLatestDialog();
        // For a programme that is not on now, the details dialog hides both the play option and
        // its divider.
        assertEquals(View.GONE, details.findViewById(R.id.ll_play).getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.divider_iv).getVisibility());
        details.dismiss();

        row(events, present).performClick();
        phone.pump(200);
        assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.ll_play).getVisibility());
        assertTrue(phone.screenText().contains(epg.getString(R.string.str_viewitnow)));
    }

    @Test
    public void switchingChannelChangesTheCurrentChannelAndItsProgrammes() {
        EpgActivityEx epg = openGuide();
        ListView channels = epg.findViewById(R.id.channellist);
        ListView events = epg.findViewById(R.id.eventlist);
        assertEquals(0, dc.getCurrChID());
        DataContainer.ChannelInfo beta = (DataContainer.ChannelInfo) channels.getItemAtPosition(1);
        // Selecting row 1 makes Beta News the current channel and moves the focus background to
        // its row.
        pickChannel(channels, 1);
        assertEquals(beta.channelId, dc.getCurrChID());
        assertEquals(1, dc.getPosFromPctvListByChannelId(dc.getCurrChID()));
        assertEquals(R.drawable.epgex_channel_listitem_bg, bg(row(channels, 0)));
        assertEquals(R.drawable.epgex_channellist_focus, bg(row(channels, 1)));
        // The list shows Beta's programmes at once, starting with Overnight.
        assertEquals("Overnight", item(events, 0).evtName);
        assertEquals(beta.channelId, item(events, 0).evtChanId);

        // the tuner's programme update on the new channel: the progress bar, then the refreshed list
        View progress = epg.findViewById(R.id.update_progressbar);
        // Waits up to 3 s for the update's progress bar to appear, then up to 3 s more for it to
        // go away.
        for (int i = 0; i < 30 && progress.getVisibility() != View.VISIBLE; i++) phone.pump(100);
        assertEquals(View.VISIBLE, progress.getVisibility());
        for (int i = 0; i < 30 && progress.getVisibility() == View.VISIBLE; i++) phone.pump(100);
        assertEquals(View.GONE, progress.getVisibility());
        // After the update, Beta News lists four programmes today, one of them marked.
        assertEquals(4, events.getCount());
        assertTrue(marked(events) >= 0);
    }

    @Test
    public void programmeCrossingMidnightShowsOnBothDays() {
        EpgActivityEx epg = openGuide();
        ListView events = epg.findViewById(R.id.eventlist);
        pickChannel(epg.findViewById(R.id.channellist), 1);
        // The "MM/dd " prefix, trailing space included, that a time gets when it falls on a day
        // other than the one shown.
        String today = new SimpleDateFormat("MM/dd ").format(cal(0).getTime());
        String tomorrow = new SimpleDateFormat("MM/dd ").format(cal(1).getTime());

        int last = events.getCount() - 1;
        assertEquals("Midnight Special", item(events, last).evtName);
        // On today's list, the programme crossing midnight carries tomorrow's date only on its end
        // time.
        assertEquals("23:00:00 - " + tomorrow + "01:00:00", rowText(events, last).get(0));

        phone.click(R.id.nextday_btn);
        assertEquals(List.of("Midnight Special", "Overnight", "News Day"), names(events));
        // On tomorrow's list the same programme comes first, and now its start carries today's
        // date.
        assertEquals(today + "23:00:00 - 01:00:00", rowText(events, 0).get(0));
        assertFalse(item(events, 0).isStartTimeInCurDay);
        assertTrue(item(events, 0).isEndTimeInCurDay);

        // the day after has nothing on this channel: an empty list
        phone.click(R.id.nextday_btn);
        // Two days ahead, Beta News has no programmes, so the list is empty.
        assertEquals(0, events.getCount());
    }

    // ---- helpers ----

    private EpgActivityEx openGuide() {
        // Home must already be on top for the EPG button to be clicked.
        phone.top(MainActivity.class);
        phone.click(R.id.btn_epg);
        EpgActivityEx epg = phone.top(EpgActivityEx.class);
        ListView events = epg.findViewById(R.id.eventlist);
        // Pumps up to 3 s until a shown row is marked. It returns either way, and tests that need
        // a marked row assert on it.
        for (int i = 0; i < 30 && marked(events) < 0; i++) phone.pump(100);
        return epg;
    }

    private void pickChannel(ListView channels, int pos) {
        // Uses the row's view, position and id, as a tap would, so the list's item-click listener
        // runs.
        channels.performItemClick(row(channels, pos), pos, channels.getItemIdAtPosition(pos));
        phone.pump(200);
    }

    private static View row(ListView lv, int pos) {
        // Child views are indexed from the first visible position. A row scrolled out of view is
        // null, and the assertion stops the test.
        View v = lv.getChildAt(pos - lv.getFirstVisiblePosition());
        assertNotNull("row " + pos + " not shown", v);
        return v;
    }

    private static int bg(View v) {
        // The resource id the background was created from, so it can be compared with R.drawable
        // ids.
        return shadowOf(v.getBackground()).getCreatedFromResId();
    }

    /** The shown row with the present programme's background, or -1. */
    private static int marked(ListView events) {
        // Only shown rows are checked, so a present programme scrolled out of view reads as -1.
        for (int i = 0; i < events.getChildCount(); i++) {
            if (bg(events.getChildAt(i)) == R.drawable.epgex_eventlist_highlight) return events.getFirstVisiblePosition() + i;
        }
        return -1;
    }

    private static DataContainer.EvtInfo item(ListView events, int pos) {
        return (DataContainer.EvtInfo) events.getItemAtPosition(pos);
    }

    private static List<String> names(ListView events) {
        List<String> out = new ArrayList<>();
        // The second text line of each row is the programme name; the first is its time range.
        for (int i = 0; i < events.getCount(); i++) out.add(rowText(events, i).get(1));
        return out;
    }

    private static List<String> rowText(ListView lv, int pos) {
        StringBuilder sb = new StringBuilder();
        Phone.texts(row(lv, pos), sb);
        // Splitting on line breaks gives one entry per text that Phone.texts collected from the
        // row, in order.
        return List.of(sb.toString().split("\n"));
    }

    private String text(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    private static GregorianCalendar cal(int days) {
        // Now plus the given number of days. Calendar.add carries over into the next or previous
        // month and year.
        GregorianCalendar c = new GregorianCalendar();
        c.add(Calendar.DATE, days);
        return c;
    }

    private static String day(int days) {
        // The same pattern the guide's date label uses, so expected and shown labels can be
        // compared as strings.
        return new SimpleDateFormat("MMMM\ndd  E").format(cal(days).getTime());
    }

    private static String label(EpgActivityEx epg) {
        return ((TextView) epg.findViewById(R.id.date_txtv)).getText().toString();
    }
}
