package velrobex.pctv.player;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part of a phone, for the start and the tests: puts Robolectric in the state of a phone on the
 * tuner's Wi-Fi, starts each activity the app asks for, brings back the one below when the top finishes,
 * and runs the main looper in step with the middleware stand-in's own thread.
 */
final class Phone {
    static final String TUNER_SSID = "Meron_1_TV";
    static final String TUNER_BSSID = "3C:6A:9D:12:34:56";

    final Application app = RuntimeEnvironment.getApplication();
    final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** Intents for screens outside the app (system settings pages). */
    final List<Intent> external = new ArrayList<>();

    /** Each phone starts as a new process of the app would. */
    Phone() {
        try {
            newProcess();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A phone on the tuner's access point, whose user has granted every permission the app asks for. */
    static Phone onTunerWifi() {
        Phone phone = new Phone();
        phone.wifi(true, TUNER_SSID, TUNER_BSSID);
        try {
            shadowOf(phone.app).grantPermissions(phone.app.getPackageManager().getPackageInfo(
                    phone.app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        return phone;
    }

    /** Answers the permission dialog of the activity in front as a user would: all granted, or all denied. */
    void answerPermissions(boolean grant) {
        Activity a = top();
        ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
        int[] results = new int[req.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) shadowOf(app).grantPermissions(req.requestedPermissions);
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, results);
        pump(300);
    }

    /** Wi-Fi on and connected to ssid/bssid, or off. */
    void wifi(boolean on, String ssid, String bssid) {
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wm.setWifiEnabled(on);
        WifiInfo info = ShadowWifiInfo.newInstance();
        ScanResult ap = new ScanResult();
        ap.SSID = ssid;
        ap.BSSID = bssid;
        if (on) {
            shadowOf(info).setSSID(ssid);
            shadowOf(info).setBSSID(bssid);
            shadowOf(info).setNetworkId(1);
        }
        shadowOf(wm).setConnectionInfo(info);
        shadowOf(wm).setScanResults(on ? List.of(ap) : Collections.emptyList());
        NetworkInfo ni = ShadowNetworkInfo.newInstance(
                on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(on ? ni : null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ni);
    }

    /** Sends the launcher intent and runs the phone for ms milliseconds. */
    Activity start(long ms) {
        launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        pump(ms);
        return top();
    }

    void launch(Intent intent) {
        if (intent.getComponent() == null || !intent.getComponent().getClassName().startsWith("velrobex.")) {
            external.add(intent);
            return;
        }
        Class<? extends Activity> cls;
        try {
            cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = 0; i < stack.size(); i++) {
                if (stack.get(i).get().getClass() == cls) {
                    while (stack.size() > i) {
                        ActivityController<? extends Activity> c = stack.remove(stack.size() - 1);
                        c.get().finish();
                        pause(c).stop().destroy();
                    }
                    break;
                }
            }
        }
        ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (below != null && !below.get().isFinishing()) pause(below);
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
        stack.add(c);
        c.setup();
        if (below != null && !below.get().isFinishing()) below.stop();
    }

    /** Runs the main looper for ms milliseconds of both clocks, following the app's screen changes. */
    void pump(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (!follow()) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            }
        } while (System.currentTimeMillis() < end);
    }

    private boolean follow() {
        boolean changed = false;
        // getNextStartedActivity gives the most recent first: launch them in the order they were started
        List<Intent> started = new ArrayList<>();
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) started.add(0, next);
        for (Intent intent : started) {
            launch(intent);
            changed = true;
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            if (!c.get().isFinishing()) continue;
            boolean wasTop = i == stack.size() - 1;
            if (wasTop) pause(c);
            c.stop().destroy();
            stack.remove(i);
            if (wasTop && !stack.isEmpty()) stack.get(stack.size() - 1).restart().resume();
            changed = true;
        }
        return changed;
    }

    /** Pauses c unless it is paused already: the system pauses a screen once until it resumes. */
    private static ActivityController<? extends Activity> pause(ActivityController<? extends Activity> c) {
        if (ReflectionHelpers.<Boolean>getField(c.get(), "mResumed")) c.pause();
        return c;
    }

    Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    @SuppressWarnings("unchecked")
    <T extends Activity> T top(Class<T> cls) {
        Activity a = top();
        if (!cls.isInstance(a)) throw new AssertionError("expected " + cls.getSimpleName() + " on top, got " + a);
        return (T) a;
    }

    /** The texts shown on the screen in front: a showing dialog, else the top activity. */
    String screenText() {
        StringBuilder sb = new StringBuilder();
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) texts(d.getWindow().getDecorView(), sb);
        else if (top() != null) texts(top().getWindow().getDecorView(), sb);
        return sb.toString();
    }

    static void texts(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) texts(g.getChildAt(i), sb);
        }
    }

    /** A first start that scans channels as a user would: Welcome, Next, Scan, then Done back home. */
    static Phone withChannels() {
        Phone phone = onTunerWifi();
        phone.start(1500);
        phone.click(R.id.next_btn);
        phone.pump(1500);
        phone.click(R.id.scan_btn);
        for (int i = 0; i < 100 && phone.top().findViewById(R.id.btn_layout2).getVisibility() != View.VISIBLE; i++) {
            phone.pump(100);
        }
        phone.click(R.id.done_btn);
        phone.pump(1500);
        return phone;
    }

    /** Clicks the view with this id on the top activity and runs the phone a little. */
    void click(int id) {
        View v = top().findViewById(id);
        if (v == null) throw new AssertionError("no view " + id + " on " + top());
        v.performClick();
        pump(300);
    }

    /** Runs the phone until done holds, for 15 s at most, and fails with the screen in front if it never does. */
    void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++) pump(100);
        assertTrue("timed out on " + top() + ":\n" + screenText(), done.getAsBoolean());
    }

    /** The system's broadcast of the Wi-Fi network connecting or dropping. */
    void network(boolean connected) {
        Intent i = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        i.putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(i);
        pump(300);
    }

    /** The window system's callbacks on the screen's SurfaceView: created and changed, or destroyed. */
    static void surface(Activity a, boolean created) {
        SurfaceView sv = a.findViewById(R.id.surface_view);
        ShadowSurfaceView.FakeSurfaceHolder fake = ((ShadowSurfaceView) Shadow.extract(sv)).getFakeSurfaceHolder();
        Surface s = new Surface(new SurfaceTexture(0));
        SurfaceHolder h = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
                new Class<?>[] {SurfaceHolder.class}, (p, m, args) -> m.getName().equals("getSurface") ? s : m.invoke(fake, args));
        for (SurfaceHolder.Callback cb : new ArrayList<>(fake.getCallbacks())) {
            if (created) {
                cb.surfaceCreated(h);
                cb.surfaceChanged(h, PixelFormat.RGBA_8888, 960, 540);
            } else {
                cb.surfaceDestroyed(h);
            }
        }
    }

    /** Leaves the app's statics as a new process would find them: no middleware manager, no StateManager listeners. */
    static void newProcess() throws ReflectiveOperationException {
        java.lang.reflect.Field f = CiplContainer.class.getDeclaredField("mCiplContainer");
        f.setAccessible(true);
        CiplContainer c = (CiplContainer) f.get(null);
        if (c != null) c.getCiplMgr().destroyManager();
        f.set(null, null);
        java.lang.reflect.Constructor<StateManager> k = StateManager.class.getDeclaredConstructor();
        k.setAccessible(true);
        StateManager.m_Instance = k.newInstance();
        DataContainer.mHasOpenSDKDevices = false;
    }
}
