/*
 * Stand-in for libVLC's org.videolan.libvlc.LibVLC (the native VLC engine instance). It loads
 * nothing: it keeps the context and the options it was built with until release().
 */
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class LibVLC {
    private Context context;
    private List<String> options;

    public LibVLC(Context context, List<String> options) {
        this.context = context;
        this.options = options == null ? new ArrayList<String>() : new ArrayList<>(options);
    }

    public void release() {
        context = null;
        options = null;
    }
}
