/*
 * Stand-in for org.videolan.vlc.util.VLCOptions (a singleton of the VLC app that builds the
 * option list handed to LibVLC). Only getLibOptions() is called.
 */
package org.videolan.vlc.util;

import java.util.ArrayList;

public final class VLCOptions {
    public static final VLCOptions INSTANCE = new VLCOptions();

    private VLCOptions() {
    }

    /** A new list each call: camera streams are read over RTSP on TCP. */
    public ArrayList<String> getLibOptions() {
        ArrayList<String> options = new ArrayList<>();
        options.add("--rtsp-tcp");
        return options;
    }
}
