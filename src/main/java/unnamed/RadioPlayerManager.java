/*
 * Keeps one process-wide playback state, reached through getInstance: the radio queue, the current
 * radio, the latest stream metadata, and the prepared and playing flags. The setters only store
 * what they are given, except setCurrentRadio. It accepts only a radio the queue holds, so
 * setQueue must come first. release puts every field back to the values of a fresh instance.
 */
package unnamed;

import com.net.aha.model.RadioModel;

import java.util.ArrayList;

public class RadioPlayerManager {
    private static RadioPlayerManager instance;
    private ArrayList<RadioModel> queue;
    private RadioModel currentRadio;
    private MetadataReader.Metadata metadata;
    private boolean prepared;
    private boolean playing;

    /**
     * Synchronized so callers on different threads share one instance, which is never replaced;
     * release resets its fields instead.
     */
    public static synchronized RadioPlayerManager getInstance() {
        if (instance == null) instance = new RadioPlayerManager();
        return instance;
    }

    public ArrayList<RadioModel> getQueue() {
        return queue;
    }

    public void setQueue(ArrayList<RadioModel> queue) {
        this.queue = queue;
    }

    public RadioModel getCurrentRadio() {
        return currentRadio;
    }

    // Only a radio of the queue can become the current one.
    public boolean setCurrentRadio(RadioModel radio) {
        if (radio == null || queue == null || !queue.contains(radio)) return false;
        currentRadio = radio;
        return true;
    }

    public MetadataReader.Metadata getMetadata() {
        return metadata;
    }

    public void setMetadata(MetadataReader.Metadata metadata) {
        this.metadata = metadata;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public void setPrepared(boolean prepared) {
        this.prepared = prepared;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public void release() {
        queue = null;
        currentRadio = null;
        metadata = null;
        prepared = false;
        playing = false;
    }
}
