// Stand-in for the vendor's tuner middleware (com.soldalio.cipl): it simulates the Wi-Fi tuner and
// its broadcast from a text model (see Model). The sink the manager calls from its own thread.
package com.soldalio.cipl;

public interface CiplCallback {
    /** [0] session name, [1] event blob (row 0: event name, status or values), [2] payload blob or text. */
    void eventCallback(String[] eventArray);

    /** An ARGB bitmap of exactly width*height ints (type 1); display false clears it. */
    void subtitleCallback(int[] buffer, int width, int height, int type, boolean display);

    void videoFrameCallback(String sessionName, long[] timestamps, int width, int height, int[] buffer);
}
