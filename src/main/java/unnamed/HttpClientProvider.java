/*
 * Builds one OkHttpClient on first use and hands the same client to every caller, so all requests
 * share its connection pool.
 */
package unnamed;

import android.text.TextUtils;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

public class HttpClientProvider {
    private static OkHttpClient client;

    public static synchronized OkHttpClient getClient() {
        if (client == null) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            // Off by default. "station.host=host:port" sends every request to that server, with
            // path and query kept, so runs and tests can use the stand-in station.
            String station = System.getProperty("station.host");
            if (!TextUtils.isEmpty(station)) {
                HttpUrl target = HttpUrl.get("http://" + station);
                builder.addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                        .url(chain.request().url().newBuilder().scheme("http").host(target.host()).port(target.port()).build())
                        .build()));
            }
            client = builder.build();
        }
        return client;
    }
}
