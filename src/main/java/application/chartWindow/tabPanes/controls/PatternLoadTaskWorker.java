/*
 * Background task that sends every row of each channel's pattern table to the device through the
 * tab pane's add command, reporting progress over the total row count. The constructor counts rows
 * and snapshots each channel's current device patterns with a dump command, so it blocks on device
 * I/O in the calling thread. setProgressDialog must be called before the task runs, since call
 * uses the dialog. If cancelled mid-load, cancelLoad clears each channel on the device and in its
 * table, then reloads the snapshot. Table and dialog changes go through runOnFxThread because call
 * runs off the FX thread.
 */
package application.chartWindow.tabPanes.controls;

import application.chartWindow.tabPanes.PatternEntry;
import application.chartWindow.tabPanes.PatternFileIOProgressDialog;
import application.chartWindow.tabPanes.PatternsTabPane;

import com.quarch.jfxutils.JavaFXUtilities;

import java.util.HashMap;
import java.util.Map;

import javafx.concurrent.Task;
import javafx.scene.control.TableView;

import org.controlsfx.dialog.ProgressDialog;

public final class PatternLoadTaskWorker extends Task<Void> {

    protected PatternsTabPane patternsTabPane;
    protected Map<String, PatternTableControl> patternTables;
    protected PatternFileIOProgressDialog progressDialog;
    /**
     * Denominator for updateProgress, counted once at construction.
     */
    protected int totalNumPatternEntries;
    protected Map<String, String[]> currentPatterns;

    public PatternLoadTaskWorker(PatternsTabPane patternsTabPane,
                                 Map<String, PatternTableControl> patternTables) {
        this.patternsTabPane = patternsTabPane;
        this.patternTables = patternTables;
        // The handler body is empty; cancellation work is done inside call.
        this.setOnCancelled(event -> patternLoadTaskWorkerCancel());

        // -------------------------------------------------------------------------------------------------------------
        // each pattern sample line entry
        totalNumPatternEntries = 0;
        for (Map.Entry<String, PatternTableControl> entry : patternTables.entrySet()) {

            // ---------------------------------------------------------------------------------------------------------
            // count the entries of each channel
            PatternTableControl patternTable = entry.getValue();
            totalNumPatternEntries += patternTable.getTable().getItems().size();
        }

        // -------------------------------------------------------------------------------------------------------------
        // current patterns loaded to the t730 SOM for each channel
        currentPatterns = new HashMap<>();
        for (Map.Entry<String, PatternTableControl> entry : patternTables.entrySet()) {
            String channelID = entry.getKey();

            // ---------------------------------------------------------------------------------------------------------
            // read the current patterns from the t730
            String[] channelPatterns = patternsTabPane.cmdPatternDump(channelID);
            currentPatterns.put(channelID, channelPatterns);
        }
    }

    public int getTotalNumPatternEntries() {
        return totalNumPatternEntries;
    }

    public void setProgressDialog(PatternFileIOProgressDialog progressDialog) {
        this.progressDialog = progressDialog;
    }

    @Override
    protected Void call() throws Exception {

        // -------------------------------------------------------------------------------------------------------------
        // each channel / pattern sample line entry
        int progressCounter = 0;
        for (Map.Entry<String, PatternTableControl> entry : patternTables.entrySet()) {

            // ---------------------------------------------------------------------------------------------------------
            // process each channel
            String channelID = entry.getKey();
            PatternTableControl patternTable = entry.getValue();
            // Dialog text is changed on the FX thread since call runs on a worker thread.
            JavaFXUtilities.runOnFxThread(new Runnable() {
                @Override
                public void run() {
                    ProgressDialog dialog = progressDialog.getDialog();
                    dialog.setContentText("Loading " + channelID + " patterns ...");
                }
            });

            // ---------------------------------------------------------------------------------------------------------
            // each pattern sample line entry
            int numChannelPatternEntries = patternTable.getTable().getItems().size();
            for (int i = 0; i < numChannelPatternEntries; i++) {

                // -----------------------------------------------------------------------------------------------------
                // get pattern line
                PatternEntry pe = patternTable.getTable().getItems().get(i);

                // -----------------------------------------------------------------------------------------------------
                // add the pattern line to the t730
                patternsTabPane.cmdPatternAdd(channelID, pe.asCmdString());

                // -----------------------------------------------------------------------------------------------------
                // total progress
                progressCounter++;
                // Progress counts across channels: with 10, 5 and 5 rows, the 12th row sent
                // reports 12 of 20.
                updateProgress(progressCounter, totalNumPatternEntries);
                // Checked after each row, so the row just sent is already on the device;
                // cancelLoad removes it with the rest.
                if (isCancelled()) {
                    cancelLoad();
                    return null;
                }
            }
        }

        return null;
    }

    private void cancelLoad() {
        // -------------------------------------------------------------------------------------------------------------
        // clear the loaded patterns
        for (Map.Entry<String, PatternTableControl> entry : patternTables.entrySet()) {
            String channelID = entry.getKey();
            // Every channel is cleared on the device and its table emptied before the snapshot is
            // restored.
            PatternTableControl patternTable = entry.getValue();

            // ---------------------------------------------------------------------------------------------------------
            // clear pattern
            patternsTabPane.cmdPatternClear(channelID);

            // ---------------------------------------------------------------------------------------------------------
            // clear table
            JavaFXUtilities.runOnFxThread(() -> patternTable.getTable().getItems().clear());
        }

        // -------------------------------------------------------------------------------------------------------------
        // restore current pattern
        for (Map.Entry<String, String[]> entry : currentPatterns.entrySet()) {
            String channelID = entry.getKey();
            String[] channelPatterns = entry.getValue();

            // ---------------------------------------------------------------------------------------------------------
            // rebuild table
            if (channelPatterns != null && channelPatterns.length > 2) {
                for (int i = 1; i < channelPatterns.length - 1; i++) {

                    // -----------------------------------------------------------------------------------------
                    // add pattern entry to model and table
                    if (!(channelPatterns[i].isEmpty() ||
                            channelPatterns[i].equals(">") ||
                            channelPatterns[i].equals("NO POINTS"))) {
                        PatternEntry pe = new PatternEntry(channelPatterns[i]);
                        pe.setIndex(i - 1);
                        // Snapshot keys match patternTables keys, since both come from the same
                        // map in the constructor.
                        TableView<PatternEntry> tableView = patternTables.get(channelID).getTable();
                        // Each restored row is added to its table on the FX thread and resent to
                        // the device, then the pattern display is refreshed.
                        JavaFXUtilities.runOnFxThread(() -> tableView.getItems().add(pe));

                        // -----------------------------------------------------------------------------------------
                        // load the pattern
                        patternsTabPane.cmdPatternAdd(channelID, pe.asCmdString());
                    }
                }
            }
        }

        // -------------------------------------------------------------------------------------------------------------
        // refresh and update pattern display
        JavaFXUtilities.runOnFxThread(() -> patternsTabPane.getPatternDisplay().updateDisplay());
    }

    /**
     * Runs from the cancelled handler and does nothing; rollback happens in cancelLoad.
     */
    private void patternLoadTaskWorkerCancel() {

    }
}
