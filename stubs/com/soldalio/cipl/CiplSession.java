// Stand-in for the vendor's tuner middleware (com.soldalio.cipl): it simulates the Wi-Fi tuner and
// its broadcast from a text model (see Model). A session: a source (the tuner device or an MPEG-TS
// file), its service table, the tuned service, playback, recording, snapshots and the parental
// rule. Its state lives in the manager under the session's name, so any number of these wrappers
// may exist for one name, even before the manager has created it.
package com.soldalio.cipl;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class CiplSession {
    /** Recordings carry no real video, so they are written at a small fixed rate: 50 packets a second. */
    static final int REC_RATE = 188 * 50;
    static final int PID_PMT = 0x1000, PID_VIDEO = 0x100, PID_META = 0x1FF0;
    static final String SCAN_FILE = "cipl-scan.txt";
    private static final CiplError OK = CiplError.CI_SOK;

    static class State {
        final String name;
        int refs;
        String origin = "none"; // "living" (the device), "file" or "none"
        Model.Device device;
        String filePath, cachePath, recDir;
        final List<Model.Service> table = new ArrayList<>();
        final Map<String, Integer> ints = new HashMap<>();
        final Map<String, String> strings = new HashMap<>();
        Object surface;
        boolean opening, scanning, playing, paused, eofSent, blocked, subShown;
        int openGen, scanGen, tuneGen, selected = -1, caudio, csubtitle = -1, recCc;
        long duration, tunedAt, posBase, posSince, recStart, recWritten;
        long presentStart = -1, lastStreamTime, lastSubtitle;
        OutputStream rec;

        State(String name) {
            this.name = name;
        }

        Model.Service tuned() {
            return selected >= 0 && selected < table.size() ? table.get(selected) : null;
        }
    }

    private final String mName;
    private final Cipl mMgr;

    public CiplSession(String name, Cipl mgr, char escCh) {
        mName = name;
        mMgr = mgr;
    }

    /** The state the manager holds for this name, or a detached empty one when it holds none. */
    private State st() {
        State s = mMgr.state(mName);
        return s != null ? s : new State(mName);
    }

    private Model model() {
        return mMgr.mModel;
    }

    private void send(String... head) {
        mMgr.post(mName, 0, head);
    }

    /** Sends after delayMs unless the service was re-tuned (or the source closed) meanwhile. */
    private void sendTuned(int gen, long delayMs, String... head) {
        mMgr.later(delayMs, () -> {
            State s = st();
            synchronized (s) {
                if (gen != s.tuneGen) {
                    return;
                }
            }
            send(head);
        });
    }

    private static String fmt(long t) {
        return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(t));
    }

    // ---- source ----

    /** kind "device" with the "show device" row, or "file" with a (quoted) path; InitialEnd follows. */
    public CiplError openSource(String kind, String url) {
        State s = st();
        String u = url == null ? "" : url.trim().replaceAll("^\"|\"$", "");
        synchronized (s) {
            Model.Device dev = null;
            if (s.refs == 0) {
                return CiplError.CI_ENOTREADY;
            } else if ("device".equals(kind)) {
                try {
                    dev = model().devices.get(Integer.parseInt(u));
                } catch (RuntimeException e) {
                    return CiplError.CI_EINVALIDARG;
                }
            } else if (!"file".equals(kind)) {
                return CiplError.CI_EINVALIDARG;
            }
            reset(s);
            s.origin = dev != null ? "living" : "file";
            s.device = dev;
            s.filePath = u;
            s.opening = true;
            final int gen = ++s.openGen;
            final Model.Device d = dev;
            mMgr.later(dev != null ? model().openMs : 50, () -> finishOpen(gen, d));
        }
        return OK;
    }

    /** The simulated link comes up (for a device the model calls ready) or the file is read. */
    private void finishOpen(int gen, Model.Device dev) {
        State s = st();
        boolean ok;
        synchronized (s) {
            if (gen != s.openGen) {
                return;
            }
            ok = dev != null ? dev.ready : readFile(s);
            s.opening = false;
            if (!ok) {
                s.origin = "none";
                s.device = null;
            }
            s.notifyAll();
        }
        send("CIPL_TVC_InitialEnd", ok ? "0" : "1");
    }

    public CiplError closeSource() {
        State s = st();
        synchronized (s) {
            if (s.origin.equals("none") && !s.opening) {
                return OK;
            }
            reset(s);
            if (s.origin.equals("file")) {
                s.table.clear();
            }
            s.openGen++;
            s.opening = false;
            s.origin = "none";
            s.device = null;
            s.notifyAll();
        }
        send("CIPL_TVC_DeinitialEnd", "0");
        return OK;
    }

    /** Blocks until the open in progress has ended, at most 5 s. */
    public CiplError waitFor(String what) {
        State s = st();
        long end = System.currentTimeMillis() + 5000;
        synchronized (s) {
            try {
                for (long left; s.opening && (left = end - System.currentTimeMillis()) > 0; ) {
                    s.wait(left);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return s.opening ? CiplError.CI_ENOTREADY : s.origin.equals("none") ? CiplError.CI_EFAIL : OK;
        }
    }

    /** Stops whatever runs on the source: scan, recording, playback; nothing is tuned. */
    private void reset(State s) {
        s.scanGen++;
        s.scanning = false;
        untune(s, -1);
    }

    private void untune(State s, int selected) {
        stopRecording(s);
        subtitleOff(s);
        s.playing = s.paused = s.blocked = false;
        s.posBase = 0;
        s.selected = selected;
        s.presentStart = -1;
        s.tuneGen++;
    }

    static void release(State s) {
        synchronized (s) {
            stopRecording(s);
            s.openGen++;
            s.scanGen++;
            s.tuneGen++;
            s.opening = false;
            s.notifyAll();
        }
    }

    // ---- commands and the service table ----

    public String[] execute(String cmd) {
        return mMgr.execute(mName, cmd);
    }

    /** "startscan region <country> <region>", "restorescan <path>", "thumbnail bmp <ms>". */
    String[] command(String cmd) {
        String[] w = cmd.split("\\s+");
        CiplError e = CiplError.CI_EINVALIDARG;
        if (w.length == 4 && w[0].equals("startscan") && w[1].equals("region")) {
            e = startScan(w[2], w[3]);
        } else if (w[0].equals("restorescan") && w.length > 1) {
            e = restoreScan(cmd.substring(cmd.indexOf(' ') + 1).trim().replaceAll("^\"|\"$", ""));
        } else if (w.length == 3 && w[0].equals("thumbnail") && w[1].equals("bmp")) {
            e = thumbnail(w[2]);
        }
        return new String[] {e.errname(), ""};
    }

    /** Clears the table and steps through the region's frequencies, one every scanMs. */
    private CiplError startScan(String country, String region) {
        State s = st();
        synchronized (s) {
            if (!s.origin.equals("living") || s.opening) {
                return CiplError.CI_ENOTREADY;
            }
            for (Model.Region r : model().regions) {
                if (String.valueOf(r.country).equals(country) && String.valueOf(r.id).equals(region)) {
                    reset(s);
                    s.table.clear();
                    s.scanning = true;
                    int gen = s.scanGen;
                    for (int i = 0; i < r.freqs.length; i++) {
                        final int k = i;
                        mMgr.later((long) model().scanMs * (i + 1), () -> scanStep(gen, r, k));
                    }
                    return OK;
                }
            }
            return CiplError.CI_ENOTFOUND;
        }
    }

    /** Tunes the k-th frequency: a multiplex of the device's standard there locks and gives its services. */
    private void scanStep(int gen, Model.Region r, int k) {
        State s = st();
        synchronized (s) {
            if (gen != s.scanGen || s.device == null) {
                return;
            }
            Model.Mux x = model().mux(r.freqs[k], s.device.standard);
            for (Model.Service v : model().services) {
                if (x != null && v.freq == x.freq && v.onid == x.onid && v.tsid == x.tsid && !s.table.contains(v)) {
                    s.table.add(v);
                }
            }
            mMgr.post(mName, 0, new String[] {"CIPL_TVC_ScanProgress", x != null ? "0" : "1"},
                    new String[] {String.valueOf((k + 1) * 100 / r.freqs.length), String.valueOf(r.freqs[k])});
            if (k == r.freqs.length - 1) {
                s.scanning = false;
                send("CIPL_TVC_ScanEnd", "0");
            }
        }
    }

    /** Ends a running scan; the services found so far stay. */
    public CiplError stopScan() {
        State s = st();
        synchronized (s) {
            if (!s.scanning) {
                return CiplError.CI_ENOTREADY;
            }
            s.scanGen++;
            s.scanning = false;
        }
        send("CIPL_TVC_ScanEnd", "0");
        return OK;
    }

    public CiplError setCachePath(String dir) {
        return with(s -> s.cachePath = dir);
    }

    /** Writes the service table, in order, to cipl-scan.txt in the cache path. */
    public CiplError storeScan() {
        State s = st();
        synchronized (s) {
            if (s.cachePath == null) {
                return CiplError.CI_ENOTREADY;
            }
            List<String> lines = new ArrayList<>();
            for (Model.Service v : s.table) {
                lines.add(v.line());
            }
            try {
                new File(s.cachePath).mkdirs();
                Files.write(new File(s.cachePath, SCAN_FILE).toPath(), lines, StandardCharsets.UTF_8);
            } catch (IOException e) {
                return CiplError.CI_EFAIL;
            }
        }
        return OK;
    }

    /** Loads the table storeScan wrote; the path is its directory or the file itself. */
    private CiplError restoreScan(String path) {
        File f = new File(path);
        f = f.isDirectory() ? new File(f, SCAN_FILE) : f;
        List<Model.Service> list = new ArrayList<>();
        try {
            for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
                if (!line.trim().isEmpty()) {
                    list.add(Model.Service.parse(line));
                }
            }
        } catch (IOException | RuntimeException e) {
            return CiplError.CI_ENOTFOUND;
        }
        State s = st();
        synchronized (s) {
            untune(s, -1);
            s.table.clear();
            s.table.addAll(list);
        }
        return OK;
    }

    /**
     * "country" [id, name, standard]; "region <country>" [id, name, frequencies]; "service <i>"
     * [i, name, type, sid, onid/tsid/kHz/sid, provider, Free|Scrambled]; "programpresent <i>" and
     * "programex <i> <yyyy/MM/dd or yyyy-M-d>" [name, description, start, end, age, content];
     * "audio" and "subtitle" [label] of the tuned service. Null for an unknown table or service.
     */
    public CSplitBlob show(String what) {
        String[] w = what == null ? new String[] {""} : what.trim().split("\\s+");
        List<String[]> rows = new ArrayList<>();
        State s = st();
        Model m = model();
        synchronized (s) {
            Model.Service v = null, tuned = s.tuned();
            if (w[0].matches("service|programpresent|programex")) {
                try {
                    v = s.table.get(Integer.parseInt(w[1]));
                } catch (RuntimeException e) {
                    return null;
                }
            }
            switch (w[0]) {
                case "country":
                    for (Model.Country c : m.countries) {
                        rows.add(new String[] {String.valueOf(c.id), c.name, c.standard});
                    }
                    break;
                case "region":
                    for (Model.Region r : m.regions) {
                        if (w.length > 1 && String.valueOf(r.country).equals(w[1])) {
                            rows.add(new String[] {String.valueOf(r.id), r.name, String.valueOf(r.freqs.length)});
                        }
                    }
                    break;
                case "service":
                    rows.add(new String[] {w[1], v.name, v.type, String.valueOf(v.sid),
                            v.onid + "/" + v.tsid + "/" + v.freq + "/" + v.sid, v.provider, v.ca});
                    break;
                case "programpresent":
                case "programex":
                    long from = System.currentTimeMillis(), to = from + 1;
                    if (w[0].equals("programex")) {
                        try {
                            from = new SimpleDateFormat(w[2].contains("/") ? "yyyy/MM/dd" : "yyyy-M-d").parse(w[2]).getTime();
                        } catch (ParseException | RuntimeException e) {
                            return null;
                        }
                        to = Model.midnight(from + 90000000L);
                    }
                    for (Model.Airing a : m.airings(v.sid, from, to)) {
                        rows.add(new String[] {a.ev.name, a.ev.desc, fmt(a.start), fmt(a.end), String.valueOf(a.ev.age), a.ev.content});
                    }
                    break;
                case "audio":
                case "subtitle":
                    if (tuned == null && w[0].equals("audio")) {
                        return null;
                    }
                    for (String t : tuned == null ? new String[0] : w[0].equals("audio") ? tuned.audio : tuned.subtitle) {
                        rows.add(new String[] {t});
                    }
                    break;
                default:
                    return null;
            }
        }
        return new CSplitBlob(CSplitBlob.build(mMgr.mEsc, rows), mMgr.mEsc);
    }

    // ---- tuning and playback ----

    /**
     * "service": an index of the table tunes it (-1 stops and untunes, -2 switches the tuner off);
     * "audio": a track; "subtitle": a track or -1 for none.
     */
    public CiplError select(String what, int index) {
        State s = st();
        synchronized (s) {
            Model.Service tuned = s.tuned();
            if ("service".equals(what)) {
                return tune(s, index);
            } else if ("audio".equals(what) && tuned != null && index >= 0 && index < tuned.audio.length) {
                s.caudio = index;
            } else if ("subtitle".equals(what) && tuned != null && index >= -1 && index < tuned.subtitle.length) {
                s.csubtitle = index;
                s.lastSubtitle = 0;
                if (index < 0) {
                    subtitleOff(s);
                }
            } else {
                return tuned == null ? CiplError.CI_ENOTREADY : CiplError.CI_EINVALIDARG;
            }
        }
        return OK;
    }

    private CiplError tune(State s, int index) {
        if (index < 0) {
            boolean on = !s.origin.equals("none");
            untune(s, index == -2 ? -2 : -1);
            return index == -1 || on ? OK : CiplError.CI_ENOTREADY;
        }
        if (s.origin.equals("none") || s.opening || index >= s.table.size()) {
            return s.opening || s.origin.equals("none") ? CiplError.CI_ENOTREADY : CiplError.CI_EINVALIDARG;
        }
        Model.Service v = s.table.get(index);
        Model.Mux x = s.device != null ? model().mux(v.freq, s.device.standard) : null;
        if (s.device != null && x == null) {
            return CiplError.CI_EFAIL; // nothing on air there for this tuner
        }
        boolean playing = s.playing;
        untune(s, index);
        s.playing = playing;
        s.caudio = 0;
        s.csubtitle = -1;
        s.lastStreamTime = 0;
        long now = System.currentTimeMillis();
        int t = model().tuneMs, n = model().airings(v.sid, Model.midnight(now), Model.midnight(now + 90000000L)).size();
        s.posSince = now;
        s.tunedAt = now + t;
        send("CIPL_TVC_ServiceChanging", "0");
        sendTuned(s.tuneGen, t, "CIPL_TVC_ServiceChanged", "0");
        sendTuned(s.tuneGen, t, "CIPL_TVC_SignalChanged", "0", String.valueOf(x != null ? x.level : 4));
        sendTuned(s.tuneGen, t + 500, "CIPL_PGD_ProgramUpdate", String.valueOf(n), String.valueOf(s.table.size()));
        if (playing) {
            videoChanged(s);
        }
        return OK;
    }

    /** The picture's size once tuned; a scrambled service gives none. */
    private void videoChanged(State s) {
        Model.Service v = s.tuned();
        if (v.ca.equalsIgnoreCase("Free")) {
            String[] p = v.videoParts();
            sendTuned(s.tuneGen, s.tunedAt - System.currentTimeMillis() + 5, "CIPL_MPL_VideoSrcChanged", p[1], p[2]);
        }
    }

    /** Starts the tuned service, or a file's first programme. */
    public CiplError play() {
        State s = st();
        synchronized (s) {
            if (s.selected < 0 && s.origin.equals("file")) {
                tune(s, 0);
            }
            if (s.tuned() == null) {
                return CiplError.CI_ENOTREADY;
            }
            s.playing = true;
            s.paused = s.eofSent = false;
            s.posSince = System.currentTimeMillis();
            videoChanged(s);
        }
        return OK;
    }

    public CiplError stop() {
        State s = st();
        synchronized (s) {
            subtitleOff(s);
            s.playing = s.paused = s.blocked = false;
            s.posBase = 0;
        }
        return OK;
    }

    public CiplError pause() {
        return pause(true);
    }

    public CiplError resume() {
        return pause(false);
    }

    /** Freezes or restarts the file clock. */
    private CiplError pause(boolean on) {
        State s = st();
        synchronized (s) {
            if (!s.playing || s.paused == on) {
                return CiplError.CI_ENOTREADY;
            }
            s.posBase = position(s);
            s.posSince = System.currentTimeMillis();
            s.paused = on;
        }
        return OK;
    }

    /** Milliseconds into the file: it advances with wall time while playing. */
    private static int position(State s) {
        if (!s.origin.equals("file")) {
            return 0;
        }
        long p = s.posBase + (s.playing && !s.paused ? System.currentTimeMillis() - s.posSince : 0);
        return (int) Math.min(p, s.duration);
    }

    // ---- values ----

    /** "position" seeks a file (ms); every other name is stored (mute, timemode, parentalage, ...). */
    public CiplError setValue(String name, int v) {
        State s = st();
        synchronized (s) {
            if (!"position".equals(name)) {
                s.ints.put(name, v);
            } else if (s.origin.equals("file")) {
                s.posBase = Math.max(0, Math.min(v, s.duration));
                s.posSince = System.currentTimeMillis();
                s.eofSent = false;
            } else {
                return CiplError.CI_ENOTREADY;
            }
        }
        return OK;
    }

    /** Computed: nservice, caudio, csubtitle, position and duration (ms), recordspace (MB); else stored. */
    public Integer getValue(String name) {
        State s = st();
        synchronized (s) {
            switch (name) {
                case "nservice":
                    return s.table.size();
                case "caudio":
                    return s.caudio;
                case "csubtitle":
                    return s.csubtitle;
                case "position":
                    return position(s);
                case "duration":
                    return s.origin.equals("file") ? (int) s.duration : 0;
                case "recordspace":
                    File d = new File(s.recDir != null ? s.recDir : s.cachePath != null ? s.cachePath : ".").getAbsoluteFile();
                    while (!d.exists() && d.getParentFile() != null) {
                        d = d.getParentFile();
                    }
                    return (int) (d.getUsableSpace() >> 20);
                default:
                    return s.ints.get(name);
            }
        }
    }

    /** Stored; "parentalcontent" is "drugs|violence|sex" (any of them) or "none". */
    public CiplError setString(String name, String v) {
        return with(s -> s.strings.put(name, v));
    }

    /** "origin": living, file or none; "videoinfo": 8 rows (codec, format, decoder, w, h, aspect, fps, kbps). */
    public String getString(String name) {
        State s = st();
        synchronized (s) {
            if ("origin".equals(name)) {
                return s.origin;
            } else if (!"videoinfo".equals(name)) {
                return s.strings.get(name);
            } else if (s.tuned() == null) {
                return "";
            }
            String[] p = s.tuned().videoParts();
            List<String[]> rows = new ArrayList<>();
            for (String r : new String[] {p[0], "video/" + p[0].toLowerCase(),
                    Integer.valueOf(2).equals(s.ints.get("videocodecmode")) ? "hardware" : "software", p[1], p[2], p[3], p[4], p[5]}) {
                rows.add(new String[] {r});
            }
            return CSplitBlob.build(mMgr.mEsc, rows);
        }
    }

    public CiplError setSurface(Object surface) {
        return with(s -> s.surface = surface);
    }

    private CiplError with(Consumer<State> c) {
        State s = st();
        synchronized (s) {
            c.accept(s);
        }
        return OK;
    }

    // ---- the simulation's clock ----

    /** Every 200 ms: recording, file end, programme changes, parental rule, stream time, subtitles. */
    void tick() {
        State s = st();
        long now = System.currentTimeMillis();
        synchronized (s) {
            writeRecording(s, now);
            Model.Service v = s.tuned();
            if (v == null || now < s.tunedAt) {
                return;
            }
            if (s.origin.equals("file") && s.playing && !s.paused && !s.eofSent && position(s) >= s.duration) {
                s.eofSent = true;
                pause(true);
                send("CIPL_MPL_CurrFileEOF", "0");
            }
            if (s.origin.equals("living")) {
                Model.Airing a = model().present(v.sid, now);
                long start = a == null ? 0 : a.start;
                if (s.presentStart >= 0 && start != s.presentStart) {
                    send("CIPL_PGD_ProgramUpdate", "1", String.valueOf(s.table.size()));
                }
                s.presentStart = start;
                boolean block = s.playing && a != null && blocks(s, a.ev);
                if (block != s.blocked) {
                    s.blocked = block;
                    send(block ? "CIPL_TVC_ParentalBlock" : "CIPL_TVC_ParentalPass", "0");
                }
                if (Integer.valueOf(1).equals(s.ints.get("timemode")) && now - s.lastStreamTime >= 5000) {
                    s.lastStreamTime = now;
                    mMgr.post(mName, 0, new String[] {"CIPL_TVC_StreamTimeGet", "0"}, new String[] {fmt(now)});
                }
            }
            if (s.playing && s.csubtitle >= 0 && now - s.lastSubtitle >= 2000) {
                // a page of the selected track: a plain bar whose colour tells the track
                s.lastSubtitle = now;
                s.subShown = true;
                int[] argb = new int[160 * 24];
                Arrays.fill(argb, 0xC0000000 | (0xFFFFFF >> (s.csubtitle % 3 * 8)));
                mMgr.subtitle(argb, 160, 24, true);
            }
        }
    }

    /** Blocked when an age is set and the programme's rating reaches it, or its content is barred. */
    private static boolean blocks(State s, Model.Event e) {
        Integer age = s.ints.get("parentalage");
        List<String> barred = Arrays.asList(String.valueOf(s.strings.get("parentalcontent")).split("\\|"));
        for (String c : e.content.split(",")) {
            if (!c.equals("none") && barred.contains(c)) {
                return true;
            }
        }
        return age != null && age > 0 && e.age >= age;
    }

    private void subtitleOff(State s) {
        if (s.subShown) {
            s.subShown = false;
            mMgr.subtitle(null, 0, 0, false);
        }
    }

    // ---- recording and files ----

    /** Records the tuned service into dir as MPEG-TS; CIPL_MRE_CreateNewFile names each file. */
    public CiplError start(String what, String dir) {
        State s = st();
        synchronized (s) {
            if (!"record".equals(what) || dir == null) {
                return CiplError.CI_EINVALIDARG;
            } else if (!s.origin.equals("living") || s.tuned() == null || s.rec != null) {
                return CiplError.CI_ENOTREADY;
            }
            s.recDir = dir;
            return newRecording(s, System.currentTimeMillis()) ? OK : CiplError.CI_EFAIL;
        }
    }

    public CiplError stop(String what) {
        State s = st();
        synchronized (s) {
            if (!"record".equals(what) || s.rec == null) {
                return CiplError.CI_ENOTREADY;
            }
            writeRecording(s, System.currentTimeMillis());
            stopRecording(s);
        }
        return OK;
    }

    private static void stopRecording(State s) {
        try {
            if (s.rec != null) {
                s.rec.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        s.rec = null;
    }

    /** A new file: PAT, PMT and the service's line (PID 0x1FF0), then video packets in real time. */
    private boolean newRecording(State s, long now) {
        stopRecording(s);
        Model.Service v = s.tuned();
        new File(s.recDir).mkdirs();
        String base = v.name.replaceAll("[^A-Za-z0-9]+", "_") + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date(now));
        File f = new File(s.recDir, base + ".ts");
        for (int i = 1; f.exists(); i++) {
            f = new File(s.recDir, base + "_" + i + ".ts");
        }
        byte[] meta = ("CIPL " + REC_RATE + " " + v.line() + "\n").getBytes(StandardCharsets.UTF_8);
        try {
            s.rec = new FileOutputStream(f);
            s.rec.write(packet(0, 0, section(0x00, v.tsid, v.sid >> 8, v.sid, 0xE0 | PID_PMT >> 8, PID_PMT), 0));
            s.rec.write(packet(PID_PMT, 0, section(0x02, v.sid, 0xE0 | PID_VIDEO >> 8, PID_VIDEO, 0xF0, 0,
                    v.video.startsWith("H264") ? 0x1B : 0x02, 0xE0 | PID_VIDEO >> 8, PID_VIDEO, 0xF0, 0), 0));
            for (int off = 0; off < meta.length; off += 184) {
                s.rec.write(packet(PID_META, off / 184, meta, off));
            }
        } catch (IOException e) {
            stopRecording(s);
            return false;
        }
        s.recWritten = 188L * (2 + (meta.length + 183) / 184);
        s.recStart = now;
        mMgr.post(mName, 0, new String[] {"CIPL_MRE_CreateNewFile", "0"}, new String[] {f.getPath()});
        return true;
    }

    /**
     * Catches the file up with wall time; at the size limit (recordfilelimit, in MB, or in units of
     * -Dcipl.recordunit bytes) a new file starts.
     */
    private void writeRecording(State s, long now) {
        if (s.rec == null) {
            return;
        }
        byte[] payload = new byte[184];
        Arrays.fill(payload, (byte) s.tuned().sid);
        try {
            for (long target = (now - s.recStart) * REC_RATE / 1000; s.recWritten < target; s.recWritten += 188) {
                s.rec.write(packet(PID_VIDEO, s.recCc++, payload, 0));
            }
        } catch (IOException e) {
            stopRecording(s);
            return;
        }
        Integer limit = s.ints.get("recordfilelimit");
        if (limit != null && limit > 0 && s.recWritten >= limit * Long.getLong("cipl.recordunit", 1 << 20)) {
            newRecording(s, now);
        }
    }

    private static byte[] packet(int pid, int cc, byte[] data, int off) {
        byte[] p = new byte[188];
        Arrays.fill(p, (byte) 0xFF);
        p[0] = 0x47;
        p[1] = (byte) ((off == 0 ? 0x40 : 0) | pid >> 8);
        p[2] = (byte) pid;
        p[3] = (byte) (0x10 | cc & 15);
        System.arraycopy(data, off, p, 4, Math.min(184, data.length - off));
        return p;
    }

    /** A PSI section (after a zero pointer field) with the given body bytes and its CRC-32. */
    private static byte[] section(int table, int ext, int... body) {
        int len = 5 + body.length + 4;
        byte[] b = new byte[4 + len];
        int[] head = {0, table, 0xB0 | len >> 8, len, ext >> 8, ext, 0xC1, 0, 0};
        for (int i = 0; i < head.length + body.length; i++) {
            b[i] = (byte) (i < head.length ? head[i] : body[i - head.length]);
        }
        int crc = -1;
        for (int i = 1; i < b.length - 4; i++) {
            crc ^= (b[i] & 0xFF) << 24;
            for (int k = 0; k < 8; k++) {
                crc = crc < 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
            }
        }
        for (int k = 0; k < 4; k++) {
            b[b.length - 4 + k] = (byte) (crc >> (24 - 8 * k));
        }
        return b;
    }

    /**
     * Reads a file source: it must be MPEG-TS (sync byte 0x47 every 188 bytes). A recording names
     * its service and rate; another TS gets one programme named after the file, at 4 Mbit/s.
     */
    private boolean readFile(State s) {
        File f = new File(s.filePath);
        byte[] head = new byte[(int) Math.min(f.length(), 188 * 64)];
        try (DataInputStream in = new DataInputStream(new FileInputStream(f))) {
            in.readFully(head);
        } catch (IOException e) {
            return false;
        }
        StringBuilder meta = new StringBuilder();
        for (int p = 0; p < head.length; p += 188) {
            if (head[p] != 0x47 || p + 188 > head.length) {
                return false;
            }
            if (((head[p + 1] & 0x1F) << 8 | head[p + 2] & 0xFF) == PID_META) {
                meta.append(new String(head, p + 4, 184, StandardCharsets.UTF_8));
            }
        }
        int rate = 500000;
        Model.Service v;
        try {
            String[] m = meta.substring(0, meta.indexOf("\n")).split(" ", 3);
            rate = Integer.parseInt(m[1]);
            v = Model.Service.parse(m[2]);
        } catch (RuntimeException e) {
            v = Model.Service.parse("0 0 0 1 tv Free MPEG2/720x576/1.778/25/4000 und - file " + f.getName());
        }
        s.table.clear();
        s.table.add(v);
        s.duration = f.length() * 1000 / rate;
        return head.length > 0;
    }

    // ---- pictures ----

    /** Writes a BMP of what is tuned and sends CIPL_MSS_FileSaveEnd with its path. */
    public CiplError snapshot(String fmt, String dir) {
        State s = st();
        File f = new File(String.valueOf(dir), "snap_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS").format(new Date()) + ".bmp");
        synchronized (s) {
            if (!"bmp".equals(fmt) || dir == null) {
                return CiplError.CI_EINVALIDARG;
            } else if (s.tuned() == null) {
                return CiplError.CI_ENOTREADY;
            }
            f.getParentFile().mkdirs();
            if (!writeBmp(f, s.tuned(), position(s))) {
                return CiplError.CI_EFAIL;
            }
        }
        mMgr.post(mName, 0, new String[] {"CIPL_MSS_FileSaveEnd", "0"}, new String[] {f.getPath()});
        return OK;
    }

    /** "thumbnail bmp <ms>": a BMP of the source's service at that point, in the temp dir. */
    private CiplError thumbnail(String at) {
        State s = st();
        File f = null;
        synchronized (s) {
            if (s.tuned() != null && !s.opening) {
                String base = s.filePath != null ? new File(s.filePath).getName() : s.name;
                f = new File(System.getProperty("java.io.tmpdir"), base.replaceAll("\\.[^.]*$", "") + "_tn.bmp");
                f = writeBmp(f, s.tuned(), at.matches("\\d{1,9}") ? Integer.parseInt(at) : 0) ? f : null;
            }
        }
        if (f == null) {
            send("CIPL_MSS_ThumbnailCancel", "1");
            return CiplError.CI_ENOTREADY;
        }
        mMgr.post(mName, 0, new String[] {"CIPL_MSS_ThumbnailEnd", "0"}, new String[] {f.getPath()});
        return OK;
    }

    /** A 160x90 24-bit BMP: colour bars turned by the service id, with a dark band placed by the time in the stream. */
    private static boolean writeBmp(File f, Model.Service v, int ms) {
        int w = 160, h = 90, stride = w * 3;
        byte[] b = new byte[54 + stride * h];
        int[] hdr = {0x4D42, 2, b.length, 4, 0, 4, 54, 4, 40, 4, w, 4, h, 4, 1, 2, 24, 2}; // value, size
        for (int i = 0, o = 0; i < hdr.length; o += hdr[i + 1], i += 2) {
            for (int k = 0; k < hdr[i + 1]; k++) {
                b[o + k] = (byte) (hdr[i] >> (8 * k));
            }
        }
        int band = (ms / 1000) % h;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int bar = (x * 7 / w + v.sid) % 7 + 1, lum = Math.abs(y - band) < 4 ? 0x40 : 0xC0, o = 54 + y * stride + x * 3;
                b[o] = (byte) ((bar & 1) * lum);
                b[o + 1] = (byte) ((bar >> 2 & 1) * lum);
                b[o + 2] = (byte) ((bar >> 1 & 1) * lum);
            }
        }
        try (OutputStream out = new FileOutputStream(f)) {
            out.write(b);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
