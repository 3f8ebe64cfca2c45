// Stand-in for the vendor's tuner middleware (com.soldalio.cipl): it simulates the Wi-Fi tuner and
// its broadcast from a text model (see Model). The manager: the device table, the sessions by name,
// the event callback, and one thread of its own that runs the simulation's timers and delivers
// every event after the call that caused it has returned.
package com.soldalio.cipl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class Cipl {
    private final Map<String, CiplSession.State> mSessions = new HashMap<>();
    private final Map<String, String> mEnv = new HashMap<>();
    private String mCurrent = null;
    private volatile CiplCallback mCallback = null;
    private ScheduledExecutorService mExec = null;
    volatile char mEsc = 0x1A;
    volatile Model mModel = new Model(System.currentTimeMillis());

    public CiplError loadLibrary(String libDir) {
        return CiplError.CI_SOK;
    }

    public CiplError freeLibrary() {
        return CiplError.CI_SOK;
    }

    /** Reads the model and starts the simulation thread. */
    public synchronized CiplError createManager() {
        mModel = Model.load(System.currentTimeMillis());
        if (mExec == null) {
            mExec = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "cipl-sim");
                t.setDaemon(true);
                return t;
            });
            mExec.scheduleAtFixedRate(this::tick, 200, 200, TimeUnit.MILLISECONDS);
        }
        return CiplError.CI_SOK;
    }

    public CiplError destroyManager() {
        List<String> names;
        synchronized (this) {
            names = new ArrayList<>(mSessions.keySet());
        }
        for (String name : names) {
            new CiplSession(name, this, mEsc).closeSource();
        }
        synchronized (this) {
            mSessions.clear();
            if (mExec != null) {
                // a destroyed manager sends none of the events still pending
                mExec.shutdownNow();
                mExec = null;
            }
        }
        return CiplError.CI_SOK;
    }

    public synchronized CiplError setMgrEnv(String key, String val) {
        mEnv.put(key, val);
        return CiplError.CI_SOK;
    }

    public synchronized String getMgrEnv(String key) {
        return mEnv.get(key);
    }

    public CiplError openManager(int flags, char escCh) {
        mEsc = escCh;
        return CiplError.CI_SOK;
    }

    public CiplError setEventCallback(CiplCallback cb) {
        mCallback = cb;
        return CiplError.CI_SOK;
    }

    /**
     * Creating a name that exists gives it a fresh state and counts one more owner, so that an
     * owner's late destroySession does not take the session from the one that re-created it.
     */
    public CiplError createSession(String name, int flags) {
        CiplSession.State old;
        synchronized (this) {
            if (mExec == null || name == null) {
                return CiplError.CI_ENOTREADY;
            }
            old = mSessions.get(name);
            CiplSession.State s = new CiplSession.State(name);
            s.refs = old == null ? 1 : old.refs + 1;
            mSessions.put(name, s);
        }
        if (old != null) {
            CiplSession.release(old);
        }
        return CiplError.CI_SOK;
    }

    public CiplError destroySession(String name) {
        CiplSession.State s;
        synchronized (this) {
            s = mSessions.get(name);
            if (s == null) {
                return CiplError.CI_ENOTFOUND;
            }
            if (--s.refs > 0) {
                return CiplError.CI_SOK;
            }
            mSessions.remove(name);
        }
        CiplSession.release(s);
        return CiplError.CI_SOK;
    }

    /**
     * Manager commands ("select session", "wait device manager", "show device") and the session
     * commands of the named session, or of the selected one when the name is null. Returns
     * {errname, result blob}.
     */
    public String[] execute(String session, String cmd) {
        String c = cmd == null ? "" : cmd.trim();
        if (c.startsWith("select session ")) {
            String name = c.substring(15).trim();
            synchronized (this) {
                if (!mSessions.containsKey(name)) {
                    return new String[] {CiplError.CI_ENOTFOUND.errname(), ""};
                }
                mCurrent = name;
            }
            return new String[] {CiplError.CI_SOK.errname(), ""};
        }
        if (c.equals("wait device manager")) {
            // the device table is read with the model in createManager, so it is known here
            return new String[] {(mExec != null ? CiplError.CI_SOK : CiplError.CI_ENOTREADY).errname(), ""};
        }
        if (c.equals("show device")) {
            List<String[]> rows = new ArrayList<>();
            for (Model.Device d : mModel.devices) {
                rows.add(new String[] {String.valueOf(rows.size()), d.name, d.link, d.addr, d.standard,
                        d.ready ? "ready" : "absent"});
            }
            return new String[] {CiplError.CI_SOK.errname(), CSplitBlob.build(mEsc, rows)};
        }
        String name = session != null ? session : mCurrent;
        if (name == null || state(name) == null) {
            return new String[] {CiplError.CI_ENOTFOUND.errname(), ""};
        }
        return new CiplSession(name, this, mEsc).command(c);
    }

    synchronized CiplSession.State state(String name) {
        return mSessions.get(name);
    }

    /** Sends an event [session, {head}, {payload rows} or ""] from the simulation thread. */
    void post(String session, long delayMs, String[] head, String[]... payload) {
        final String[] ev = {session, CSplitBlob.build(mEsc, Arrays.<String[]>asList(head)),
                payload.length == 0 ? "" : CSplitBlob.build(mEsc, Arrays.asList(payload))};
        later(delayMs, () -> {
            CiplCallback cb = mCallback;
            if (cb != null) {
                cb.eventCallback(ev);
            }
        });
    }

    void subtitle(final int[] argb, final int w, final int h, final boolean display) {
        later(0, () -> {
            CiplCallback cb = mCallback;
            if (cb != null) {
                cb.subtitleCallback(argb, w, h, 1, display);
            }
        });
    }

    /** Runs r on the simulation thread, at least 20 ms from now so the calling method has returned. */
    void later(long delayMs, Runnable r) {
        ScheduledExecutorService exec;
        synchronized (this) {
            exec = mExec;
        }
        if (exec == null) {
            return;
        }
        try {
            exec.schedule(() -> {
                try {
                    r.run();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }, Math.max(20, delayMs), TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException e) {
            // the manager was destroyed
        }
    }

    private void tick() {
        List<String> names;
        synchronized (this) {
            names = new ArrayList<>(mSessions.keySet());
        }
        for (String name : names) {
            try {
                new CiplSession(name, this, mEsc).tick();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }
}
