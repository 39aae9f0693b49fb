package archive;

import FileIndex.RecordingMetaData;

import application.QPSFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

/**
 * Checks that a recording directory can be opened: one .qps file, a readable data000.dat index, and the
 * data files each index names present in its data directory.
 */
public class ArchiveValidation {
    private final String recordingDir;
    private final List<String> problems = new ArrayList<>();

    public ArchiveValidation(String recordingDir) {
        this.recordingDir = recordingDir;
    }

    public List<String> getProblems() {
        return problems;
    }

    public boolean validate() {
        problems.clear();
        File recDir = new File(recordingDir);
        if (QPSFile.qpsFile(recordingDir) == null)
            problems.add("The recording does not hold exactly one .qps file");

        File[] indexFiles = recDir.listFiles((dir, name) -> name.matches("^data[0-9]{3}\\.dat$"));
        if (indexFiles == null || !new File(recDir, "data000.dat").isFile()) {
            problems.add("The index file data000.dat is missing");
            return false;
        }
        for (File indexFile : indexFiles) {
            RecordingMetaData rmd = new RecordingMetaData(indexFile);
            if (!rmd.read()) {
                problems.add("The index file " + indexFile.getName() + " cannot be read");
                continue;
            }
            String dataDirName = indexFile.getName().substring(0, indexFile.getName().length() - 4);
            for (String fileName : rmd.fileNames) {
                if (!fileName.isEmpty() && !new File(new File(recDir, dataDirName), fileName).isFile())
                    problems.add("The data file " + dataDirName + File.separator + fileName + " is missing");
            }
        }
        return problems.isEmpty();
    }

    /**
     * Lists the problems found and asks whether to open the recording all the same; true to open it.
     */
    public boolean showAndWaitAlert() {
        Alert alert = new Alert(Alert.AlertType.WARNING, String.join("\n", problems) + "\n\nOpen the recording anyway?",
                ButtonType.YES, ButtonType.NO);
        alert.setHeaderText("Recording Validation");
        Optional<ButtonType> response = alert.showAndWait();
        return response.isPresent() && response.get() == ButtonType.YES;
    }
}
