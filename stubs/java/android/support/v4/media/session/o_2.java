// Stand-in for the media-player library: the data-source factory over an HTTP factory.
package android.support.v4.media.session;

import android.content.Context;

import http.HttpSourceFactory;

import java.io.IOException;
import java.net.HttpURLConnection;

public final class o_2 {
    private final HttpSourceFactory httpFactory;

    public o_2(Context context, HttpSourceFactory httpFactory) {
        this.httpFactory = httpFactory;
    }

    public HttpURLConnection open(String url) throws IOException {
        return httpFactory.open(url);
    }
}
