/*
 * Loads the CCS_css.fxml layout into a window-modal Stage owned by the given window, then hands
 * the stage, the QIS server and the shared CCSData to the FXML controller. showModal blocks until
 * the stage closes and then runs a ConnectionVerification. If loading fails, the error is logged,
 * stage and controller stay null, and showModal skips the window but still runs the verification.
 */
package CCS;

import IO.QISIOServer;

import appBase.AppVersion;

import application.ConnectionVerification;
import application.Globals;
import application.qpsMain;

import java.io.IOException;
import java.net.URL;
import java.util.Objects;

import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CCSWindow extends Window {

    private final static Logger LOGGER = LoggerFactory.getLogger(CCSWindow.class);

    private CCSController controller;
    private Stage stage;

    public CCSWindow(Window owner, QISIOServer qisIO, CCSData ccsData) {

        try {
            URL url = getClass().getResource("CCS_css.fxml");
            FXMLLoader fxmlLoader = new FXMLLoader(url);

            // A default class loader is supplied only when none is set, so an existing one is not
            // replaced.
            if (FXMLLoader.getDefaultClassLoader() == null) {
                FXMLLoader.setDefaultClassLoader(getClass().getClassLoader());
            }

            fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());
            Parent root = fxmlLoader.load();

            stage = new Stage();
            // Published through Globals so that other code can reach the open CCS stage.
            Globals.ccsStage = stage;
            stage.getIcons().addAll(Globals.applicationIcons);
            stage.setTitle(AppVersion.getAppName() + " " + AppVersion.getQualifiedAppVersion());
            Scene scene = new Scene(root);
            scene.getStylesheets().add( Objects.requireNonNull(qpsMain.class.getResource("application.css")).toExternalForm());
            stage.setScene(scene);
            stage.setIconified(Globals.minimiseCCS);
            stage.setMinHeight(440);
            stage.setMinWidth(660);
            stage.initOwner(owner);
            stage.setResizable(true);
            // Setting exitRequested before closing lets the caller tell a window-close exit apart
            // from other ways the stage closes.
            stage.setOnCloseRequest(event -> {
                ccsData.exitRequested = true;
                stage.close();
            });

            controller = fxmlLoader.getController();
            controller.initialise(stage, qisIO, ccsData);
            // Modality has to be set before the stage is first shown, which happens only in
            // showModal.
            stage.initModality(Modality.WINDOW_MODAL);

        } catch (IOException exception) {
            LOGGER.error("Error loading the CCS dialog", exception);
        }
    }

    public CCSController getController() {
        return controller;
    }

    public Stage getStage() {
        return stage;
    }

    /**
     * showAndWait returns only after the stage closes; the connection is verified afterwards in
     * every case, including when the dialog failed to load.
     */
    public ConnectionVerification showModal() {
        if (stage != null) {
            stage.setOnShown(event -> {
                stage.toFront();
                Globals.qpsMainController.getMacApplicationMenu().resetMenuName();
            });
            stage.showAndWait();
        } else {
            LOGGER.error("CCS dialog could not be shown because it failed to load");
        }
        ConnectionVerification connectionVerification = new ConnectionVerification();
        connectionVerification.verifyConnection();
        return connectionVerification;
    }
}
