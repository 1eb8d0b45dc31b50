/*
 * Supplies one process-wide background executor through a lazily created singleton built under a
 * class lock.
 */
package unnamed;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class AppExecutors {
    private static AppExecutors instance;
    // Cached, because the stream metadata reader holds a thread for as long as a radio plays.
    private final Executor background = Executors.newCachedThreadPool();

    public static synchronized AppExecutors getInstance() {
        if (instance == null) instance = new AppExecutors();
        return instance;
    }

    public Executor backgroundExecutor() {
        return background;
    }
}
