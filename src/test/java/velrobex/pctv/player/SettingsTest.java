/*
 * Drives the settings screens through Robolectric: reordering channels in the sort panel by
 * dragging a row's grabber and removing one with a sideways flick, the parental control PIN
 * dialogs with the age and categories they guard, and the device info page where logo taps reveal
 * a debug switch. Each test checks the result where it lands: the sort panel's rows, the home and
 * EPG lists, the app's preferences and the middleware session. Phone.newProcess runs before and
 * after each test from one method that carries both annotations. drag and gesture build touches
 * from raw MotionEvents, and answer fills the PIN dialog in front, choosing its fields by how many
 * PINs it gets.
 */
package velrobex.pctv.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;

import com.soldalio.cipl.CiplSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;


/** Settings: sorting and removing channels, parental control, device info and the debug row. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Both annotations on one method reset the process before and after each test.
     */
    @Before
    @After
    public void newProcess() throws Exception {
        Phone.newProcess();
    }

    // ---- sort and delete channels ----

    @Test
    public void aDroppedRowTakesItsNewPlaceEverywhereAndAFlungRowIsRemoved() throws Exception {
        Phone p = Phone.withChannels();
        p.click(R.id.btn_setting); // the sort panel is the first one shown
        // Alpha TV is dropped on the middle of the third row: the two below it move up one, giving
        // Beta, Gamma, Alpha.
        drag(p, 0, 2, 0);
        assertEquals("Beta News|Gamma Movies|Alpha TV", names(p));
        p.click(R.id.btn_live_tv);
        assertOrder(p.screenText(), "1.   Beta News", "2.   Gamma Movies", "3.   Alpha TV");

        // the next start reads the stored order
        p.top().finish();
        p.pump(200);
        Phone.newProcess();
        p.start(300);
        p.waitFor(() -> p.screenText().contains("Alpha TV"));
        assertOrder(p.screenText(), "1.   Beta News", "2.   Gamma Movies", "3.   Alpha TV");
        p.click(R.id.btn_epg);
        p.waitFor(() -> p.top() instanceof EpgActivityEx && p.screenText().contains("Alpha TV"));
        assertOrder(p.screenText(), "Beta News", "Gamma Movies", "Alpha TV");
        p.top().finish();
        p.pump(200);

        p.click(R.id.btn_setting);
        // A dx as wide as the list, which is 10 or more, gives 20 ms steps, a quick flick; row 1,
        // Gamma Movies, is removed.
        drag(p, 1, 1, listOf(p).getWidth()); // a quick sideways flick on the grabber
        assertEquals("Beta News|Alpha TV", names(p));
        p.click(R.id.btn_live_tv);
        assertFalse(p.screenText(), p.screenText().contains("Gamma Movies"));
        assertOrder(p.screenText(), "1.   Beta News", "2.   Alpha TV");
    }

    @Test
    public void onlyTheGrabberDragsAndADropMovesOneRowKeepingTheOthersOrder() {
        Phone p = Phone.withChannels();
        p.click(R.id.btn_setting);
        p.waitFor(() -> listOf(p).getChildCount() == 3);
        ListView list = listOf(p);
        // A drag that starts on row 2's title, two rows up, must change nothing.
        View title = list.getChildAt(2).findViewById(R.id.title);
        int[] at = new int[2];
        title.getLocationInWindow(at);
        gesture(p.top(), at[0] + 2, at[1] + 2, at[1] - 2 * list.getChildAt(0).getHeight(), 0);
        p.pump(200);
        assertEquals("Alpha TV|Beta News|Gamma Movies", names(p));

        drag(p, 2, 0, 0); // upwards: the two rows above step down one place each
        assertEquals("Gamma Movies|Alpha TV|Beta News", names(p));
        drag(p, 1, 1, 0); // dropped where it was picked up
        // A dx of 4 is under 10, so steps are 200 ms apart; row 0 lands on row 1 as a move.
        drag(p, 0, 1, 4); // slowly a little sideways: a move, not a removal
        assertEquals("Alpha TV|Gamma Movies|Beta News", names(p));
    }

    // ---- parental control (the ISDB-T tuner type) ----

    @Test
    public void aPinGuardsTheAgeAndCategoriesThatReachTheMiddlewareAndCanBeChanged() {
        Phone p = isdbtPhone();
        p.click(R.id.btn_setting);
        p.click(R.id.parental_layout);
        // Two PINs fill the set-up dialog's field and its confirmation.
        answer(p, R.string.str_title_setup_parental_control_password, "1234", "1234"); // the panel follows
        p.click(R.id.radioAge16);
        p.click(R.id.checkBoxViolence);
        p.click(R.id.checkBoxDrugs);
        assertEquals(Integer.valueOf(16), session().getValue("parentalage"));
        // Categories reach the session joined by "|" in an order that is not the tap order:
        // violence was ticked first, yet drugs comes first.
        assertEquals("drugs|violence", session().getString("parentalcontent"));
        assertEquals(16, ParentalSetting.getInstance().getAge(p.app));
        assertTrue(ParentalSetting.getInstance().getBlockViolence(p.app) && ParentalSetting.getInstance().getBlockDrugs(p.app));

        p.click(R.id.reset_password_btn);
        // Three PINs fill the current, new and confirm fields.
        answer(p, R.string.str_title_reset_parental_control_password, "1234", "5678", "5678");
        assertTrue(p.screenText(), p.screenText().contains(p.app.getString(R.string.tips_password_changed_ok)));
        ShadowDialog.getLatestDialog().dismiss();
        p.click(R.id.device_layout);
        p.click(R.id.parental_layout); // every visit asks for the PIN
        answer(p, R.string.str_title_input_parental_control_password, "5678");
        assertTrue(checked(p, R.id.radioAge16) && checked(p, R.id.checkBoxViolence) && checked(p, R.id.checkBoxDrugs));
    }

    @Test
    public void pinDialogsRefuseEmptyUnequalWrongAndUnchangedPins() {
        Phone p = isdbtPhone();
        p.click(R.id.btn_setting);
        p.click(R.id.parental_layout);
        // An empty PIN and two unequal ones are refused one after the other, so no PIN is stored.
        answer(p, R.string.str_title_setup_parental_control_password, "", "");
        answer(p, R.string.str_title_setup_parental_control_password, "1234", "4321");
        assertEquals("", ParentalSetting.getInstance().getPassword(p.app));
        answer(p, R.string.str_title_setup_parental_control_password, "1234", "1234");
        p.click(R.id.device_layout);
        p.click(R.id.parental_layout);
        // A wrong PIN brings the input dialog back, which answer proves by checking its title on
        // the next call.
        answer(p, R.string.str_title_input_parental_control_password, "9999");
        answer(p, R.string.str_title_input_parental_control_password, "1234");
        // Four refused resets: wrong current PIN, empty new one, unequal new ones, and a new one
        // equal to the current.
        for (String[] pins : new String[][] {{"9999", "5678", "5678"}, {"1234", "", ""}, {"1234", "5678", "8765"},
                {"1234", "1234", "1234"}}) {
            p.click(R.id.reset_password_btn);
            answer(p, R.string.str_title_reset_parental_control_password, pins);
            assertTrue(p.screenText(), p.screenText().contains(p.app.getString(R.string.tips_password_changed_fail)));
            ShadowDialog.getLatestDialog().dismiss();
        }
        assertEquals("1234", ParentalSetting.getInstance().getPassword(p.app));
    }

    /** The next start, away from the tuner's Wi-Fi, has the connect screen open the tuner first. */
    @Test
    public void theStoredSettingsReachPanelAndMiddlewareWhenAnotherScreenOpenedTheTuner() throws Exception {
        Phone p = isdbtPhone();
        p.click(R.id.btn_setting);
        p.click(R.id.parental_layout);
        answer(p, R.string.str_title_setup_parental_control_password, "1234", "1234");
        p.click(R.id.radioAge18);
        p.click(R.id.checkBoxSex);
        p.top().finish();
        p.pump(200);

        // The new process starts off the tuner's Wi-Fi, so the connect screen comes first; Wi-Fi
        // and network then come back.
        Phone.newProcess();
        p.wifi(false, Phone.TUNER_SSID, Phone.TUNER_BSSID);
        p.start(300);
        p.top(WifiTunerConnectActivity.class);
        p.wifi(true, Phone.TUNER_SSID, Phone.TUNER_BSSID);
        p.network(true);
        p.waitFor(() -> p.top() instanceof MainActivity && p.screenText().contains("Canal Sol"));
        // The age and category stored in the last run reach the session, though the parental panel
        // was not opened in this run.
        assertEquals(Integer.valueOf(18), session().getValue("parentalage"));
        assertEquals("sex", session().getString("parentalcontent"));
        p.click(R.id.btn_setting);
        p.click(R.id.parental_layout);
        answer(p, R.string.str_title_input_parental_control_password, "1234");
        // Age 0 unchecked as well, so the stored age is the only one selected.
        assertTrue(checked(p, R.id.radioAge18) && !checked(p, R.id.radioAge0) && checked(p, R.id.checkBoxSex));
    }

    // ---- device info and the debug row ----

    @Test
    public void deviceInfoShowsTheVersionAndFiveQuickLogoTapsOpenTheStreamTimeSwitch() throws Exception {
        Phone p = Phone.withChannels();
        p.click(R.id.btn_setting);
        // The default phone is not ISDB-T, so the parental row is absent.
        assertNull(p.top().findViewById(R.id.parental_layout)); // parental control is for ISDB-T only
        p.click(R.id.device_layout);
        assertTrue(p.screenText().contains(p.app.getPackageManager().getPackageInfo(p.app.getPackageName(), 0).versionName));
        View logo = p.top().findViewById(R.id.logo);
        // Four quick taps are one short of five.
        for (int i = 0; i < 4; i++) logo.performClick();
        assertEquals(View.GONE, p.top().findViewById(R.id.debug_layout).getVisibility());
        p.pump(1100); // a pause of more than a second: the count starts again
        // After the pause the count restarts, so this tap is the first; the four after it make
        // five in a row.
        logo.performClick();
        assertEquals(View.GONE, p.top().findViewById(R.id.debug_layout).getVisibility());
        for (int i = 0; i < 4; i++) logo.performClick();
        assertEquals(View.VISIBLE, p.top().findViewById(R.id.divider4).getVisibility());
        assertEquals(View.VISIBLE, p.top().findViewById(R.id.debug_layout).getVisibility());

        p.click(R.id.debug_layout);
        // Each tap toggles the stream-time use in the container and the session's timemode
        // together, 1 then 0.
        p.click(R.id.debug_cb);
        assertEquals(1, CiplContainer.getCiplContainerInstance(p.app, CiplContainer.mDefSessionStr).getUseStreamTime());
        assertEquals(Integer.valueOf(1), session().getValue("timemode"));
        p.click(R.id.debug_cb);
        assertEquals(0, CiplContainer.getCiplContainerInstance(p.app, CiplContainer.mDefSessionStr).getUseStreamTime());
        assertEquals(Integer.valueOf(0), session().getValue("timemode"));
    }

    // ---- the user's hands ----

    /** A phone whose tuner is of the ISDB-T type, with the channels of its scan stored. */
    private static Phone isdbtPhone() {
        // Stored before the phone is built, so the app starts on tuner type 2.
        DataContainer.setTunerModeInPref(RuntimeEnvironment.getApplication(), 2);
        return Phone.withChannels();
    }

    private static ListView listOf(Phone p) {
        return p.top().findViewById(R.id.list);
    }

    /** Presses row from's grabber, moves the finger to the middle of row to (and dx sideways), lifts it. */
    private static void drag(Phone p, int from, int to, int dx) {
        // Waits until both rows exist, since the count must exceed the larger index.
        p.waitFor(() -> listOf(p).getChildCount() > Math.max(from, to));
        ListView list = listOf(p);
        View grab = list.getChildAt(from).findViewById(R.id.sort_ctrl_btn);
        int[] g = new int[2];
        int[] r = new int[2];
        grab.getLocationInWindow(g);
        list.getChildAt(to).getLocationInWindow(r);
        // Starts at the grabber's centre and ends at the vertical middle of row to, both in window
        // coordinates, with dx added sideways.
        gesture(p.top(), g[0] + grab.getWidth() / 2f, g[1] + grab.getHeight() / 2f,
                r[1] + list.getChildAt(to).getHeight() / 2f, dx);
        p.pump(200);
    }

    /** Down at (x, y), five moves over 100 ms (slower with a small dx) to (x + dx, toY), up. */
    private static void gesture(Activity a, float x, float y, float toY, int dx) {
        long t = SystemClock.uptimeMillis();
        // With a dx under 10, zero included, moves come 200 ms apart, ending at t + 1200;
        // otherwise 20 ms apart, ending at t + 120.
        int step = Math.abs(dx) < 10 ? 200 : 20;
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 5; i++) {
            // Each move covers i/5 of the way: y from 100 to 300 gives 140, 180, 220, 260, 300.
            a.dispatchTouchEvent(MotionEvent.obtain(t, t + i * step, MotionEvent.ACTION_MOVE, x + dx * i / 5f, y + (toY - y) * i / 5f, 0));
        }
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 6 * step, MotionEvent.ACTION_UP, x + dx, toY, 0));
    }

    /** The channel names the sort panel shows, in order. */
    private static String names(Phone p) {
        StringBuilder sb = new StringBuilder();
        ListView list = listOf(p);
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder t = new StringBuilder();
            Phone.texts(list.getChildAt(i).findViewById(R.id.title), t);
            // Strips a leading number, dot and spaces, and any newline: "3.   Alpha TV" becomes
            // "Alpha TV".
            sb.append(sb.length() > 0 ? "|" : "").append(t.toString().replaceAll("^\\d+\\.\\s+|\\n", ""));
        }
        return sb.toString();
    }

    private static void assertOrder(String text, String... rows) {
        // Each row's first index must exceed the last one found; starting at -1 lets the first row
        // sit at index 0.
        int at = -1;
        for (String row : rows) {
            int next = text.indexOf(row);
            assertTrue(row + " after " + at + " in\n" + text, next > at);
            at = next;
        }
    }

    /** Fills the fields of the PIN dialog in front, which must bear this title, and presses OK. */
    private static void answer(Phone p, int title, String... pins) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(p.screenText(), d.isShowing() && p.screenText().contains(p.app.getString(title)));
        // One PIN fills the input field, two add its confirmation, and three fill the current, new
        // and confirm fields of the reset dialog.
        int[] ids = pins.length == 1 ? new int[] {R.id.editTextInputPassword}
                : pins.length == 2 ? new int[] {R.id.editTextInputPassword, R.id.editTextConfirmPassword}
                : new int[] {R.id.editTextInputCurrentPassword, R.id.editTextInputNewPassword, R.id.editTextConfirmNewPassword};
        for (int i = 0; i < pins.length; i++) ((EditText) d.findViewById(ids[i])).setText(pins[i]);
        // OK is pressed, then 200 ms pass so the dialog's result can show before the next check.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        p.pump(200);
    }

    private static boolean checked(Phone p, int id) {
        return ((CompoundButton) p.top().findViewById(id)).isChecked();
    }

    /** What the middleware holds for the app's main session. */
    private static CiplSession session() {
        // The session is taken from the default container by the same default session name.
        return CiplContainer.getCiplContainerInstance(RuntimeEnvironment.getApplication(), CiplContainer.mDefSessionStr)
                .getSession(CiplContainer.mDefSessionStr).ciplSession;
    }
}
