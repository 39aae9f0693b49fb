package utils.stats;

/**
 * Points the statistics cache at an opened recording and loads (or builds) its cache. The live caching
 * flag decides whether recordings being written get their cache built when they end.
 */
public class CacheConfig {
    private static boolean liveCaching = false;

    private final String recordingDir;

    public CacheConfig(String recordingDir) {
        this.recordingDir = recordingDir;
    }

    public static boolean isLiveCaching() {
        return liveCaching;
    }

    public static void setIsLiveCaching(boolean isLiveCaching) {
        liveCaching = isLiveCaching;
        CacheStats.getInstance().getStatsTimelineCacheLive().setEnabled(isLiveCaching);
    }

    public void configure() {
        CacheStats cacheStats = CacheStats.getInstance();
        cacheStats.setRecordingDir(recordingDir);
        cacheStats.generateStatsFileFromExistingRecording_Con(false);
    }
}
