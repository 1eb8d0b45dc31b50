/*
 * Requests the stream with the Icy-MetaData header, then walks the audio, parsing each metadata
 * block into artist, title and cover art. read blocks its thread until the stream ends. cancel,
 * called from another thread, aborts the call, and read then returns quietly. Each reader wraps
 * one call and can be read once.
 */
package unnamed;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;
import okio.BufferedSource;

// Reads the ICY (Shoutcast) metadata that a stream sends every icy-metaint bytes.
public class MetadataReader {
    private static final Pattern TITLE = Pattern.compile("StreamTitle='(.*?)';");
    private static final Pattern URL = Pattern.compile("StreamUrl='(.*?)';");

    public static class Metadata {
        /**
         * Artist and title default to "", so comparisons never meet null.
         */
        public String artist = "";
        public String title = "";
        public String coverArt;
    }

    public interface Listener {
        void onMetadata(Metadata metadata);
    }

    private final Call call;

    public MetadataReader(String streamUrl) {
        call = HttpClientProvider.getClient().newCall(new Request.Builder().url(streamUrl).header("Icy-MetaData", "1").build());
    }

    public void cancel() {
        call.cancel();
    }

    // Blocks until the stream ends or cancel() is called, handing on each non-empty block.
    public void read(Listener listener) throws IOException {
        try (Response response = call.execute()) {
            String metaInt = response.header("icy-metaint");
            if (!response.isSuccessful() || metaInt == null) return;
            // The header gives the number of audio bytes between metadata blocks, for example
            // 16000.
            int audioBytes = Integer.parseInt(metaInt.trim());
            BufferedSource source = response.body().source();
            while (true) {
                // The audio bytes are discarded, since this connection exists only for the
                // metadata.
                source.skip(audioBytes);
                // The length byte counts 16-byte units: 0x02 means 32 bytes, at most 255 × 16 =
                // 4080. A 0 means there is no new block.
                int length = (source.readByte() & 0xff) * 16;
                if (length > 0) listener.onMetadata(parse(source.readString(length, StandardCharsets.UTF_8)));
            }
        } catch (IOException e) {
            // Cancelling surfaces as an IOException, which is rethrown only when the call was not
            // cancelled.
            if (!call.isCanceled()) throw e;
        }
    }

    // StreamTitle 'Artist - Title' splits at the first " - "; without one it is all title.
    public static Metadata parse(String block) {
        Metadata metadata = new Metadata();
        Matcher title = TITLE.matcher(block);
        if (title.find()) {
            String value = title.group(1).trim();
            int dash = value.indexOf(" - ");
            metadata.artist = dash < 0 ? "" : value.substring(0, dash).trim();
            // Example: "A - B - C" gives artist "A" and title "B - C"; a block without a title
            // match leaves both fields "".
            metadata.title = dash < 0 ? value : value.substring(dash + 3).trim();
        }
        Matcher url = URL.matcher(block);
        // An empty StreamUrl leaves coverArt null.
        if (url.find() && !url.group(1).isEmpty()) metadata.coverArt = url.group(1);
        return metadata;
    }
}
