package archive;

import dataSource.DataStreamView;

/**
 * Loading progress of a recording read through a data stream view.
 */
public class DSViewArchiveLoadingProgressDialog extends ArchiveLoadingProgressDialog {
    private final DataStreamView dataStreamView;

    public DSViewArchiveLoadingProgressDialog(DataStreamView dataStreamView) {
        super("Reading the recording data...");
        this.dataStreamView = dataStreamView;
    }

    @Override
    protected double percentageComplete() {
        return dataStreamView.getPercentageComplete();
    }
}
