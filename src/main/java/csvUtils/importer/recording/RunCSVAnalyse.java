/*
 * Runnable that scans the CSV file for per-channel minimum and maximum values on the calling
 * thread. It stores them in the shared CSVConfig, then tells CSVToRecording on the FX thread that
 * analysis is done.
 */
package csvUtils.importer.recording;

import com.quarch.jfxutils.JavaFXUtilities;

public class RunCSVAnalyse implements Runnable {

    private final CSVRecordingImporter csvImporter;
    private final CSVToRecording csvToRecording;

    public RunCSVAnalyse(CSVRecordingImporter csvImporter, CSVToRecording csvToRecording) {
        this.csvImporter = csvImporter;
        this.csvToRecording = csvToRecording;
    }

    @Override
    public void run() {
        var analyseCSVFile = new AnalyseCSVFile(csvImporter, csvToRecording.csvConfig.csvFile);
        // The flag is false during the scan and set true only after the min/max values are stored,
        // so true means the results are in place.
        csvToRecording.analyseComplete.set(false);
        csvToRecording.csvConfig.channelMinMaxValues = analyseCSVFile.channelMinMaxValues();
        csvToRecording.analyseComplete.set(true);

        // GUI updates must be done on the JavaFX FX Application thread.
        JavaFXUtilities.runOnFxThread(() -> {
            // Update the GUI
            csvToRecording.analyseComplete();
        });
    }
}
