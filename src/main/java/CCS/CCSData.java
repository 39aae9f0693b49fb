/*
 * Holds the state that is shared between the connection dialog and the code that launches it: the
 * archive recording path, the exit flag, the QIS jar path, the launch and connection types, and
 * the placeholder text bound to the device list. Setting failedToStartQIS to true shows a warning
 * dialog, and setting it back to false restores the scanning placeholder text.
 */
package CCS;

import application.Globals;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.Alert;
import javafx.scene.image.Image;
import javafx.stage.Stage;

public class CCSData  {

    public enum LaunchType {
        MAIN,
        NEW_CONNECTION
    }

    public enum ConnectionType {
        ARCHIVE,
        DEVICE
    }

    public final static String SCANNING_FOR_DEVICES_TEXT = "Scanning for Devices";
    public final static String CONNECTING_TO_QIS_TEXT = "Connecting to QIS";
    public final static String CONNECTED_TO_QIS_TEXT = "QIS Connection Established";

    // Public data
    public String recording = null;       // Archive recording path
    public boolean exitRequested =  false;
    public BooleanProperty failedToStartQIS = new SimpleBooleanProperty(false);
    public String qisJarPath = null;
    public LaunchType launchType;
    private final StringProperty placeholderTextProperty = new SimpleStringProperty("");
    private ConnectionType connectionType;

    public CCSData() {
        // A ChangeListener fires only when the value actually changes, so setting failedToStartQIS
        // to true twice in a row raises the warning once.
        failedToStartQIS.addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                if (newValue) {
                    showFailToStartQIS();
                } else {
                    placeholderTextProperty.set(SCANNING_FOR_DEVICES_TEXT);
                }
            }
        });
    }

    /**
     * Resets only the recording path and the exit flag; launchType, qisJarPath, connectionType and
     * the placeholder text keep their values.
     */
    public void clear() {
        recording = null;
        exitRequested =  false;
    }

    /**
     * Can be called from any thread because the set is posted to the FX thread; a
     * getPlaceHolderText call made straight afterwards may still return the old text.
     */
    public void setPlaceHolderText(String text) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                placeholderTextProperty.set(text);
            }
        });
    }

    public String getPlaceHolderText() {
        return placeholderTextProperty.get();
    }

    public StringProperty getPlaceholderTextProperty() {
        return placeholderTextProperty;
    }

    public void showFailToStartQIS() {
        // The alert is built only while Globals.allowGUI is true, so no dialog is shown when the
        // GUI is disallowed.
        if (Globals.allowGUI.get()) {
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    Alert alert = new Alert(Alert.AlertType.WARNING);
                    Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
                    stage.setAlwaysOnTop(true);
                    stage.getIcons().add(new Image(getClass().getResource("/appBase/icons/QPS_16x16.png").toExternalForm()));
                    alert.setTitle("Unable to Start QIS");
                    alert.setHeaderText("");
                    // The jar may be present but fail to start.
                    boolean jarFound = qisJarPath != null && new java.io.File(qisJarPath).isFile();
                    // The jar path is shown first, then a blank line, then one of two reasons,
                    // depending on whether that path names an existing file.
                    alert.setContentText(qisJarPath + (jarFound ? "\r\rQIS could not be started" : "\r\rQIS.jar could not be found"));
                    alert.showAndWait();
                }
            });
        }
    }

    public ConnectionType getConnectionType() {
        return connectionType;
    }

    public void setConnectionType(ConnectionType connectionType) {
        this.connectionType = connectionType;
    }
}
