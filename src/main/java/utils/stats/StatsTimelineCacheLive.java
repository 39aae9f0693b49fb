package utils.stats;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * The cache of a recording being written: initialise() names its directory, writeHeaders() starts an
 * empty stats/bins.txt, and stop() (when the recording ends) bins the finished recording's data into it
 * through CacheStats, so that the recording opens with its cache in place.
 */
public class StatsTimelineCacheLive {
    private boolean enabled = false;
    private boolean running = false;
    private int binSize = 1000;
    private String recordingDir = null;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setBinSize(int binSize) {
        this.binSize = Math.max(1, binSize);
    }

    public void initialise(String recordingDir) {
        this.recordingDir = recordingDir;
    }

    public void start() {
        running = true;
    }

    public void stop() {
        if (!running)
            return;
        running = false;
        if (recordingDir == null)
            return;
        CacheStats cacheStats = CacheStats.getInstance();
        cacheStats.setRecordingDir(recordingDir);
        cacheStats.setBinSize(binSize);
        cacheStats.generateStatsFileFromExistingRecording_Con(true);
    }

    /**
     * Drops the cache files of the recording (they are rebuilt on stop()).
     */
    public void clear() {
        if (recordingDir != null)
            new File(new File(recordingDir, CacheStats.STATS_DIR), CacheStats.BINS_FILE).delete();
    }

    public void writeHeaders() throws IOException {
        if (recordingDir == null)
            return;
        File statsDir = new File(recordingDir, CacheStats.STATS_DIR);
        if (!statsDir.isDirectory() && !statsDir.mkdirs())
            throw new IOException("Unable to create " + statsDir);
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(new File(statsDir, CacheStats.BINS_FILE)))) {
            writer.write("group\tchannel\tfirst\tlast\tcount\tmin\tmax\tsum\tsumSqs\tintegral");
            writer.newLine();
        }
    }
}
