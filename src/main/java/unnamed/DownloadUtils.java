/*
 * Fetches a URL's body as a string through the shared client. The call blocks, so callers run it
 * on a background thread.
 */
package unnamed;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;

public class DownloadUtils {
    // The body of a successful GET, or null.
    public static String downloadString(String url) {
        try (Response response = HttpClientProvider.getClient().newCall(new Request.Builder().url(url).build()).execute()) {
            // A response outside the 2xx range gives null instead of its body.
            return response.isSuccessful() ? response.body().string() : null;
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }
    }
}
