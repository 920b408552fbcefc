// Stand-in for Android's own HttpURLConnection (which Android builds on OkHttp) in the host JVM:
// the JDK's refuses the PATCH method that Profile.makeDefault sends. It hands http: and https:
// URLs to OkHttp's URL factory, the served package that does that work.
package stubs;

import java.net.URL;

import okhttp3.OkHttpClient;
import okhttp3.OkUrlFactory;

public final class AndroidHttp {
    private static boolean installed = false;

    private AndroidHttp() {
    }

    @SuppressWarnings("deprecation")
    public static synchronized void install() {
        if (!installed) {
            URL.setURLStreamHandlerFactory(new OkUrlFactory(new OkHttpClient()));
            installed = true;
        }
    }
}
