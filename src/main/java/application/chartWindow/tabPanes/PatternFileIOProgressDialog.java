/*
 * Wraps a ControlsFX ProgressDialog bound to a background worker and owned by the main stage.
 */
package application.chartWindow.tabPanes;

import application.Globals;

import javafx.concurrent.Worker;

import org.controlsfx.dialog.ProgressDialog;

/**
 * Progress of loading patterns to the device; its Cancel button cancels the worker.
 */
public class PatternFileIOProgressDialog {

    private final ProgressDialog dialog;

    public PatternFileIOProgressDialog(Worker<?> worker) {
        dialog = new ProgressDialog(worker);
        dialog.setTitle("Patterns");
        dialog.setHeaderText("Loading patterns to the device");
        dialog.initOwner(Globals.primaryStage);
        dialog.getDialogPane().getButtonTypes().add(javafx.scene.control.ButtonType.CANCEL);
        // The close request, which the added Cancel button raises, cancels the worker; showing the
        // dialog is left to the caller through getDialog.
        dialog.setOnCloseRequest(event -> worker.cancel());
    }

    public ProgressDialog getDialog() {
        return dialog;
    }
}
