/*
 * Runnable that generates the recording on the calling thread, then hands the success flag and the
 * error message to the importer on the FX thread.
 */
package csvUtils.importer.recording;

import com.quarch.jfxutils.JavaFXUtilities;

public class RunCSVImporter implements Runnable {

    private final CSVRecordingImporter csvImporter;
    private final CSVToRecording csvToRecording;

    public RunCSVImporter(CSVRecordingImporter csvImporter, CSVToRecording csvToRecording) {
        this.csvImporter = csvImporter;
        this.csvToRecording = csvToRecording;
    }

    @Override
    public void run() {
        boolean importOK = csvToRecording.generateRecording();
        // The message is read here, after generation finishes, so the lambda captures a final
        // value.
        final String errorMsg = csvToRecording.getErrorMessage();

        // GUI updates must be done on the JavaFX FX Application thread.
        JavaFXUtilities.runOnFxThread(() -> {
            // Update the GUI
            csvImporter.importComplete(importOK, errorMsg);
        });
    }
}
