package archive;

import utils.stats.CacheStats;

/**
 * Loading progress while the timeline cache of a recording is being built: done once the cache is ready.
 */
public class TLCacheArchiveLoadingProgressDialog extends ArchiveLoadingProgressDialog {

    public TLCacheArchiveLoadingProgressDialog() {
        super("Building the timeline cache...");
    }

    @Override
    protected double percentageComplete() {
        return CacheStats.getInstance().isInitialised() ? 100.0 : 0.0;
    }
}
