/*
 * Starts the app through the Phone helper, expects WelcomeActivity in front, and checks that its
 * screen text includes "Next".
 */
package velrobex.pctv.player;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void firstStartWithNoChannelsShowsWelcome() {
        Phone phone = Phone.onTunerWifi();
        phone.start(1500);
        phone.top(WelcomeActivity.class);
        // A substring check, so "Next" anywhere in the screen's text passes.
        assertTrue(phone.screenText().contains("Next"));
    }
}
