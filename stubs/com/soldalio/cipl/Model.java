// Stand-in for the vendor's tuner middleware (com.soldalio.cipl): it simulates the Wi-Fi tuner and
// its broadcast from a text model. This class reads the model (stubs/cipl-model.txt, or the file
// named by the system property cipl.model) and answers the broadcast's questions from it: which
// frequency locks, which services a multiplex carries, which programmes a service has on a day.
package com.soldalio.cipl;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

class Model {
    static class Device {
        final String name, standard, link, addr;
        final boolean ready;

        Device(String[] a) {
            name = a[0];
            standard = a[1];
            link = a[2];
            addr = a[3];
            ready = a[4].equals("ready");
        }
    }

    static class Country {
        final int id;
        final String standard, name;

        Country(String[] a) {
            id = Integer.parseInt(a[0]);
            standard = a[1];
            name = a[2];
        }
    }

    static class Region {
        int country, id;
        int[] freqs;
        String name;
    }

    static class Mux {
        int freq, onid, tsid, level;
        String standard;
    }

    /** A service; its text form "freq onid tsid sid type ca video audio subtitle provider name" is the scan-file line. */
    static class Service {
        int freq, onid, tsid, sid;
        String type, ca, video, provider, name;
        String[] audio, subtitle;

        String line() {
            return freq + " " + onid + " " + tsid + " " + sid + " " + type + " " + ca + " " + video + " "
                    + list(audio) + " " + list(subtitle) + " " + provider + " " + name;
        }

        static Service parse(String line) {
            String[] t = line.trim().split("\\s+", 11);
            Service s = new Service();
            s.freq = Integer.parseInt(t[0]);
            s.onid = Integer.parseInt(t[1]);
            s.tsid = Integer.parseInt(t[2]);
            s.sid = Integer.parseInt(t[3]);
            s.type = t[4];
            s.ca = t[5];
            s.video = t[6];
            s.audio = t[7].equals("-") ? new String[0] : t[7].split(",");
            s.subtitle = t[8].equals("-") ? new String[0] : t[8].split(",");
            s.provider = t[9];
            s.name = t[10];
            return s;
        }

        /** The video field "codec/WxH/aspect/fps/kbps" as [codec, w, h, aspect, fps, kbps]. */
        String[] videoParts() {
            String[] v = video.split("/");
            String[] wh = v[1].split("x");
            return new String[] {v[0], wh[0], wh[1], v[2], v[3], v[4]};
        }

        private static String list(String[] a) {
            return a.length == 0 ? "-" : String.join(",", a);
        }
    }

    /** A programme rule: on day offset {@code day} from the model's first day, or every day when day is null. */
    static class Event {
        int sid, startMin, durMin, age;
        Integer day;
        String content, name, desc;
    }

    /** A programme placed in time. */
    static class Airing {
        Event ev;
        long start, end;
    }

    final List<Device> devices = new ArrayList<>();
    final List<Country> countries = new ArrayList<>();
    final List<Region> regions = new ArrayList<>();
    final List<Mux> muxes = new ArrayList<>();
    final List<Service> services = new ArrayList<>();
    final List<Event> events = new ArrayList<>();
    int openMs = 300, scanMs = 150, tuneMs = 100;
    /** Local midnight of the day the model was read: day offset 0. */
    final long day0;

    Model(long now) {
        day0 = midnight(now);
    }

    static Model load(long now) {
        Model m = new Model(now);
        String path = System.getProperty("cipl.model", "stubs/cipl-model.txt");
        try {
            for (String raw : Files.readAllLines(new File(path).toPath(), StandardCharsets.UTF_8)) {
                String line = raw.replaceFirst("#.*", "").trim();
                try {
                    if (!line.isEmpty()) {
                        m.add(line);
                    }
                } catch (RuntimeException e) {
                    System.err.println("cipl: bad model line: " + line + ": " + e);
                }
            }
        } catch (Exception e) {
            System.err.println("cipl: cannot read model " + path + ": " + e);
        }
        return m;
    }

    private void add(String line) {
        String[] t = line.split("\\s+", 2);
        String rest = t.length > 1 ? t[1] : "";
        String[] a = rest.split("\\s+", 8);
        switch (t[0]) {
            case "timing":
                openMs = Integer.parseInt(a[0]);
                scanMs = Integer.parseInt(a[1]);
                tuneMs = Integer.parseInt(a[2]);
                break;
            case "device":
                devices.add(new Device(a));
                break;
            case "country":
                countries.add(new Country(rest.split("\\s+", 3)));
                break;
            case "region": {
                a = rest.split("\\s+", 4);
                Region r = new Region();
                r.country = Integer.parseInt(a[0]);
                r.id = Integer.parseInt(a[1]);
                String[] f = a[2].split(",");
                r.freqs = new int[f.length];
                for (int i = 0; i < f.length; i++) {
                    r.freqs[i] = Integer.parseInt(f[i]);
                }
                r.name = a[3];
                regions.add(r);
                break;
            }
            case "mux": {
                Mux x = new Mux();
                x.freq = Integer.parseInt(a[0]);
                x.standard = a[1];
                x.onid = Integer.parseInt(a[2]);
                x.tsid = Integer.parseInt(a[3]);
                x.level = Integer.parseInt(a[4]);
                muxes.add(x);
                break;
            }
            case "service": {
                // service <freq> <sid> ...: the multiplex on that frequency gives onid and tsid
                a = rest.split("\\s+", 2);
                Mux x = null;
                for (Mux y : muxes) {
                    if (y.freq == Integer.parseInt(a[0])) {
                        x = y;
                    }
                }
                services.add(Service.parse(x.freq + " " + x.onid + " " + x.tsid + " " + a[1]));
                break;
            }
            case "event": {
                a = rest.split("\\s+", 7);
                Event e = new Event();
                e.sid = Integer.parseInt(a[0]);
                e.day = a[1].equals("*") ? null : Integer.valueOf(a[1]);
                String[] hm = a[2].split(":");
                e.startMin = Integer.parseInt(hm[0]) * 60 + Integer.parseInt(hm[1]);
                e.durMin = Integer.parseInt(a[3]);
                e.age = Integer.parseInt(a[4]);
                e.content = a[5];
                String[] nd = a[6].split("\\|", 2);
                e.name = nd[0].trim();
                e.desc = nd.length > 1 ? nd[1].trim() : "";
                events.add(e);
                break;
            }
            default:
                throw new IllegalArgumentException("unknown kind");
        }
    }

    /** The multiplex of that standard on that frequency, or null: nothing there locks. */
    Mux mux(int freq, String standard) {
        for (Mux x : muxes) {
            if (x.freq == freq && x.standard.equals(standard) && x.level > 0) {
                return x;
            }
        }
        return null;
    }

    /** The programmes of a service overlapping [from, to), by start time. */
    List<Airing> airings(int sid, long from, long to) {
        List<Airing> out = new ArrayList<>();
        // a day's programme can run into the next day, so look one day back
        for (long day = midnight(midnight(from) - 1); day < to; day = midnight(day + 90000000L)) {
            int offset = Math.round((day - day0) / 86400000f);
            for (Event e : events) {
                if (e.sid != sid || (e.day != null && e.day != offset)) {
                    continue;
                }
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(day);
                c.add(Calendar.MINUTE, e.startMin);
                Airing a = new Airing();
                a.ev = e;
                a.start = c.getTimeInMillis();
                c.add(Calendar.MINUTE, e.durMin);
                a.end = c.getTimeInMillis();
                if (a.end > from && a.start < to) {
                    out.add(a);
                }
            }
        }
        out.sort((x, y) -> Long.compare(x.start, y.start));
        return out;
    }

    Airing present(int sid, long now) {
        List<Airing> a = airings(sid, now, now + 1);
        return a.isEmpty() ? null : a.get(0);
    }

    static long midnight(long t) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(t);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }
}
