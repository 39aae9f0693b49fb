/*
 * Backs the General preferences page: how the chart x axis shows time, whether local time of day
 * is added to charts, where recordings are stored, and what happens to recordings when the
 * application closes. Each control's listener writes to the shared AppProperties singleton as soon
 * as the value changes, so edits take effect before the dialog is confirmed. onShow must run
 * before onCancel, because onShow records the values that onCancel writes back. onClose checks the
 * recording directory and commits it only if it is valid.
 */
package appPreferences;

import application.RecordingDirControl;

import com.quarch.qc.utils.TimeUnit;

import java.util.Map;

import javafx.collections.FXCollections;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;

import properties.AppProperties;
import properties.EndRecordingAction;

import utils.CommonFiles;
import utils.javafx.QTooltip;

public class GeneralPrefs extends  PreferencePane{

    private final ChoiceBox<String> cbTimeUnits = new ChoiceBox<>();
    private final CheckBox cbHostTime = new CheckBox();

    private final RadioButton rbRecordingDelete = new RadioButton("Recordings in this directory will be deleted automatically when QPS closes");
    private final RadioButton rbRecordingPreserve = new RadioButton("Recordings in this directory will be preserved when QPS closes");
    private final RadioButton rbRecordingPromptUser = new RadioButton("Display these options at the end of each recording");
    private final TextField tfRecordingDirectory = new TextField();

    /**
     * Snapshot fields filled by onShow and read by onCancel to undo the live edits the listeners
     * made.
     */
    private TimeUnit.TimeUnits save_xAxisTimeUnits;
    private boolean save_DisplayAsHHMMSS;
    private String save_archiveRoot;
    private boolean displayHostTime;
    private EndRecordingAction endRecordingAction;
    private String userRecDir;

    private final AppProperties appProperties = AppProperties.getInstance();


    public GeneralPrefs() {
        super("General");


        // Title or description
        addTitleRow("X Axis Display", false);

        // Time unit dropdown
        cbTimeUnits.setItems(FXCollections.observableArrayList(
                TimeUnit.TimeUnits.NANOSECONDS.getUnit(),
                TimeUnit.TimeUnits.MICROSECONDS.getUnit(),
                TimeUnit.TimeUnits.MILLISECONDS.getUnit(),
                TimeUnit.TimeUnits.SECONDS.getUnit(),
                "hms"
        ));

        // "hms" is not a real time unit. Choosing it only turns on the HH:MM:SS flag and leaves
        // the stored unit as it was. Choosing any other entry clears the flag and converts the
        // unit string back into a TimeUnits value.
        cbTimeUnits.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            if ("hms".equals(newValue)) {
                appProperties.setxAxisDisplayAsHHMMSS(true);
            } else {
                appProperties.setxAxisDisplayAsHHMMSS(false);
                appProperties.setxAxisTimeUnits(TimeUnit.TimeUnits.makeTimeUnits(newValue));
            }
        });

        addComponentRow("Time Units", cbTimeUnits);


        // Host time of day checkbox
        displayHostTime = appProperties.getDisplayHostTime();
        // The constructor seeds the checkbox once, and onShow reads it again each time the pane is
        // shown.
        cbHostTime.setSelected(displayHostTime);
        cbHostTime.selectedProperty().addListener((observable, oldValue, newValue) -> {
            appProperties.setDisplayHostTime(newValue);
        });
        addComponentRow("Display local time of day in charts", cbHostTime);

        // Set tooltips
        cbTimeUnits.setTooltip(new QTooltip("Time units"));
        cbHostTime.setTooltip(new QTooltip("Add time of day to charts in addition to the elapsed time. The time is in the local time zone."));


        addTitleRow("Recording", true);


        // Recording directory textfield
        Button btnRecordingDirectoryBrowse = new Button("...");
        // Picking a directory writes the same path to three properties: the archive root, the root
        // path for the next recording, and the user's directory preference. The method reference
        // supplies a starting path, computed each time it is asked for.
        setupDirectoryChooser("Recording Directory", tfRecordingDirectory, btnRecordingDirectoryBrowse, this::getDefaultRecordingPath, path -> {
            appProperties.setArchiveRoot(path);
            appProperties.setNextRecordingRootPath(path);
            appProperties.setRecordingDirectoryPreference(path);
        });

        btnRecordingDirectoryBrowse.setTooltip( new QTooltip("Select the recording directory"));

        // The shared ToggleGroup keeps the three end-of-recording choices mutually exclusive.
        ToggleGroup endRecordingActionGroup = new ToggleGroup();
        rbRecordingDelete.setToggleGroup(endRecordingActionGroup);
        rbRecordingPreserve.setToggleGroup(endRecordingActionGroup);
        rbRecordingPromptUser.setToggleGroup(endRecordingActionGroup);

        // Mapping between toggle buttons and EndRecordingAction
        Map<Toggle, EndRecordingAction> actionMap = Map.of(
                rbRecordingDelete, EndRecordingAction.DELETE,
                rbRecordingPreserve, EndRecordingAction.PRESERVE,
                rbRecordingPromptUser , EndRecordingAction.PROMPT
        );

        // Simplified listener for end recording action
        endRecordingActionGroup.selectedToggleProperty().addListener((observable, oldToggle, newToggle) -> {
            if (newToggle != null) {
                // Looks up the action through actionMap, so each radio button maps to exactly one
                // EndRecordingAction.
                appProperties.setEndRecordingAction(actionMap.get(newToggle));
            }
        });

        rbRecordingDelete.setTooltip(new QTooltip("Recording deleted on application close"));
        rbRecordingPreserve.setTooltip(new QTooltip("Recording saved on application close"));
        rbRecordingPromptUser.setTooltip(new QTooltip("Prompted to delete or save a recording at the end of a recording"));

        // Add a spanning row for each radio button
        addSpanningComponentRow(rbRecordingDelete);
        addSpanningComponentRow(rbRecordingPreserve);
        addSpanningComponentRow(rbRecordingPromptUser);

    }

    /**
     * Returns the user's saved recording directory, or the default from CommonFiles when none is
     * saved. A whitespace-only string counts as blank, so "  " also falls back to the default.
     */
    private String getDefaultRecordingPath() {
        String path = appProperties.getRecordingDirectoryPreference();
        if (path == null || path.isBlank()) {
            path = CommonFiles.getDefaultRecordingPath().toString();
        }
        return path;
    }

    @Override
    public void onShow() {

        save_xAxisTimeUnits = appProperties.getxAxisTimeUnits();
        save_DisplayAsHHMMSS = appProperties.getxAxisDisplayAsHHMMSS();
        save_archiveRoot = appProperties.getArchiveRoot();

        // Setting the choice box value fires the selection listener. The "hms" branch therefore
        // sets the flag true again, and the else branch clears it and writes the same unit back,
        // so showing the pane leaves the stored values as they were.
        if (save_DisplayAsHHMMSS) {
            appProperties.setxAxisDisplayAsHHMMSS(true);
            cbTimeUnits.setValue("hms");
        } else {
            cbTimeUnits.setValue(save_xAxisTimeUnits.getUnit());
        }

        // Read again here so that cancel restores the value from when the pane was shown, not from
        // when it was built.
        displayHostTime = AppProperties.getInstance().getDisplayHostTime();
        cbHostTime.setSelected(displayHostTime);

        endRecordingAction = appProperties.getEndRecordingAction();
        setEndRecordingActionRadio(endRecordingAction);

        // The saved preference may be null. In that case the text field is set from null.
        userRecDir = appProperties.getRecordingDirectoryPreference();
        tfRecordingDirectory.setText(userRecDir);

    }

    /**
     * Restores time units, the HH:MM:SS flag, host time, end action, archive root and recording directory from the values captured
     * in onShow. The radio buttons and text field are reset to match.
     */
    @Override
    public void onCancel() {

        appProperties.setxAxisTimeUnits(save_xAxisTimeUnits);
        appProperties.setxAxisDisplayAsHHMMSS(save_DisplayAsHHMMSS);
        appProperties.setDisplayHostTime(displayHostTime);

        appProperties.setEndRecordingAction(endRecordingAction);
        setEndRecordingActionRadio(endRecordingAction);

        // Reset to original values
        appProperties.setArchiveRoot(save_archiveRoot);
        // The next-recording root and the directory preference are both restored from the
        // displayed preference. The archive root has its own snapshot because it can differ from
        // them.
        appProperties.setNextRecordingRootPath(userRecDir);
        appProperties.setRecordingDirectoryPreference(userRecDir);
        tfRecordingDirectory.setText(userRecDir);

    }

    /**
     * The callback passed to validateAndSaveDirectory commits the path. The live recording
     * directory is switched only when no stream has started, so a running stream keeps its current
     * directory and the new path is used through the next-recording root.
     */
    @Override
    public boolean onClose() {

        // Validate and save recording directory
        return validateAndSaveDirectory("Recording Directory", tfRecordingDirectory.getText(), path -> {
              appProperties.setArchiveRoot(path);
              appProperties.setNextRecordingRootPath(path);
              appProperties.setRecordingDirectoryPreference(path);
              if (!RecordingDirControl.getInstance().isStreamStarted()) {
                    RecordingDirControl.getInstance().setRecordingDir(path);
              }
        });
    }

    @Override
    public void onDefault() {
        // Only the time display is reset. Selecting "hms" fires the listener, which sets the
        // HH:MM:SS flag; the other settings stay unchanged.
        cbTimeUnits.getSelectionModel().select("hms");
    }


    /**
     * A null action returns early and leaves the current radio selection as it is. Each enum
     * constant selects its own button, and selecting it fires the group listener, which writes the
     * same action back to AppProperties.
     */
    private void setEndRecordingActionRadio(EndRecordingAction action) {
        if (action == null) {
            return;
        }

        switch (action) {
            case DELETE:
                rbRecordingDelete.setSelected(true);
                break;
            case PRESERVE:
                rbRecordingPreserve.setSelected(true);
                break;
            case PROMPT:
                rbRecordingPromptUser.setSelected(true);
                break;
            default:
                break;
        }
    }
}
