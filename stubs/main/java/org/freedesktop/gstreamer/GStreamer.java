// Stand-in for GStreamer's Android glue (org.freedesktop.gstreamer.GStreamer from the
// gstreamer_android native library), which is not served by any registry. The native engine that
// would use it is absent too, so init only checks that it is given a Context and does nothing else.
package org.freedesktop.gstreamer;

import android.content.Context;

public final class GStreamer {
    private GStreamer() {
    }

    public static void init(Context context) throws Exception {
        if (context == null) {
            throw new IllegalArgumentException("GStreamer.init needs a Context");
        }
    }
}
