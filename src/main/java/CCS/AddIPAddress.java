/*
 * Builds a detachable PopOver in which the user types or picks an IP address, then asks the QIS
 * connection to scan that address for a Quarch module on a background thread. The Add button or
 * the Enter key validates the input and the QIS connection, then starts a fresh ScanTask. ScanTask
 * sends a "$scan tcp::" command, records the address in the combo box history, and either closes
 * the popover or shows the red feedback label. previousIPAddress carries the typed text from one
 * showing of the popover to the next.
 */
package CCS;

import IO.QISIOServer;

import command.CmdStruct;

import com.quarch.jfxutils.JavaFXUtilities;
import com.quarch.qc.utils.Utilities;

import java.util.List;

import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.WindowEvent;

import org.controlsfx.control.PopOver;

public class AddIPAddress {

    private CCSController ccsController;
    private PopOver popOver;
    private VBox popOverVBox;
    private IPAddressComboBox ipAddressComboBox;
    private Button addButton;
    private ProgressIndicator progressIndicator;
    private Label userFeedbackLabel;
    /**
     * Restored into the editor on the next show(); it is updated whenever the popover hides and
     * after each scan command returns.
     */
    private String previousIPAddress;
    /**
     * Built in the constructor so that the isRunning() checks in hide() and the hiding handler
     * have a task to query before any scan has run; addButtonClicked replaces it for each scan.
     */
    private ScanTask scanTask;
    private final String invalidIPAddressMsg = "Invalid IP address";
    private final String unableToLocateMsg = "Unable to locate a Quarch module";

    public AddIPAddress(CCSController ccsController) {
        this.ccsController = ccsController;
        previousIPAddress = "";
        scanTask = new ScanTask();
        this.buildUI();
    }

    private void buildUI() {

        popOverVBox = new VBox();
        popOverVBox.setSpacing(5);
        popOverVBox.setPadding(new Insets(5,10,5,10));

        HBox hbox1 = popOverIPAddressHBox();
        HBox userFeedbackHBox = popOverUserFeedbackHBox();

        popOverVBox.getChildren().addAll(hbox1, userFeedbackHBox);

        userFeedbackLabel.setVisible(false);

        popOver = new PopOver(popOverVBox);
        popOver.setTitle("Add IP Address");
        popOver.setHeaderAlwaysVisible(true);
        popOver.setAnimated(false);
        popOver.setHideOnEscape(true);
        popOver.setDetachable(true);
        popOver.setArrowLocation(PopOver.ArrowLocation.LEFT_CENTER);
        popOver.setAutoHide(true);

        // Runs on every route to closing (auto-hide on clicking away, Escape, hide()), so the
        // typed text is kept and a running scan is cancelled even when hide() is not called.
        popOver.setOnHiding(new EventHandler<>() {
            @Override
            public void handle(WindowEvent event) {
                previousIPAddress = ipAddressComboBox.getText();
                progressIndicator.setVisible(false);
                if (scanTask.isRunning()) {
                    scanTask.cancel();
                }
            }
        });
    }

    private HBox popOverIPAddressHBox() {

        HBox hbox = new HBox();
        hbox.setSpacing(5);
        hbox.setAlignment(Pos.CENTER_LEFT);

        Label label = new Label("IP Address");;
        ipAddressComboBox = new IPAddressComboBox();
        // Enter in the combo box takes the same path as clicking Add.
        ipAddressComboBox.ipAddressesComboBox.setOnKeyPressed(new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent keyEvent) {
                KeyCode keyCode = keyEvent.getCode();
                if (keyCode.equals(KeyCode.ENTER)) {
                    addButtonClicked();
                }
            }
        });

        addButton = new Button("Add");
        addButton.setOnMouseClicked(new EventHandler<>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                addButtonClicked();
            }
        });

        progressIndicator = new ProgressIndicator();
        // Keeps the spinner at a 20-pixel square so it fits on the row beside the button.
        int progressIndicatorWH = 20;
        progressIndicator.setPrefWidth(progressIndicatorWH);
        progressIndicator.setPrefHeight(progressIndicatorWH);
        progressIndicator.setVisible(false);

        hbox.getChildren().addAll(label, ipAddressComboBox.ipAddressesComboBox, addButton, progressIndicator);

        return hbox;
    }

    private HBox popOverUserFeedbackHBox() {
        HBox hbox = new HBox();
        hbox.setSpacing(5);
        userFeedbackLabel = new Label(unableToLocateMsg);
        userFeedbackLabel.setTextFill(Color.RED);
        hbox.getChildren().addAll(userFeedbackLabel);
        return hbox;
    }

    /**
     * Checks run in order and stop at the first failure: an address that
     * Utilities.isValidIPAddress rejects gives the invalid-address message, while a missing QIS
     * server or an absent or disconnected connection block gives the unable-to-locate message.
     */
    private void addButtonClicked() {
        userFeedbackLabel.setVisible(false);
        String comboIPAddress = ipAddressComboBox.getText();
        if (!Utilities.isValidIPAddress(comboIPAddress)) {
            userFeedbackLabel.setText(invalidIPAddressMsg);
            userFeedbackLabel.setVisible(true);
            return;
        }
        QISIOServer qisIOServer = ccsController.getQisIO();
        if (qisIOServer == null) {
            userFeedbackLabel.setText(unableToLocateMsg);
            userFeedbackLabel.setVisible(true);
            return;
        }
        if (qisIOServer.getConnectionBlock() == null || !qisIOServer.getConnectionBlock().isConnected()) {
            userFeedbackLabel.setText(unableToLocateMsg);
            userFeedbackLabel.setVisible(true);
            return;
        }
        // The scan task only toggles visibility, so set the message it will show
        userFeedbackLabel.setText(unableToLocateMsg);
        // A JavaFX Task can run only once, so each click needs a new instance rather than
        // restarting the previous one.
        scanTask = new ScanTask();
        // Called on the FX thread if call() throws, for example when executeCommand fails, so the
        // spinner is cleared and the unable-to-locate text set above is shown.
        scanTask.setOnFailed(event -> {
            progressIndicator.setVisible(false);
            userFeedbackLabel.setVisible(true);
        });
        Thread th = new Thread(scanTask);
        // A daemon thread does not keep the JVM alive if the application exits while a scan is
        // still blocked.
        th.setDaemon(true);
        th.start();
    }

    /**
     * Runs one scan of the trimmed editor text; its string result is "No Quarch Device Found"
     * unless the reply reports a located device.
     */
    private class ScanTask extends Task<String> {

        public ScanTask() {
        }

        @Override
        protected String call() throws Exception {

            JavaFXUtilities.runOnFxThread(() -> progressIndicator.setVisible(true));
            String scannedAddress = ipAddress();
            CmdStruct cmd = new CmdStruct();
            cmd.command = "$scan tcp::" + scannedAddress;
            QISIOServer qisIOServer = ccsController.getQisIO();
            qisIOServer.getConnectionBlock().getConnection().executeCommand(cmd);
            // Recorded only after executeCommand returns, so a scan that throws adds nothing to
            // the history.
            // The controls are only touched on the FX thread.
            previousIPAddress = scannedAddress;
            JavaFXUtilities.runOnFxThread(() -> {
                ipAddressComboBox.add(scannedAddress);
                progressIndicator.setVisible(false);
            });

            // Only the first response line is checked, case-insensitively: a first line containing
            // "Located Device" closes the popover, while an empty or null response, or any other
            // first line, shows the unable-to-locate label.
            if (cmd.response != null && !cmd.response.isEmpty()) {
                boolean locatedDevice = false;
                String response = cmd.response.get(0);
                if (response.toLowerCase().contains("located device")) {
                    locatedDevice = true;
                }
                if (locatedDevice) {
                    // hide() closes the popover and stores the editor text in previousIPAddress.
                    JavaFXUtilities.runOnFxThread(() -> hide());
                    return response;
                } else {
                    JavaFXUtilities.runOnFxThread(() -> userFeedbackLabel.setVisible(true));
                    return "No Quarch Device Found";
                }
            }
            JavaFXUtilities.runOnFxThread(() -> userFeedbackLabel.setVisible(true));
            return "No Quarch Device Found";
        }
    }

    private String ipAddress() {
        String ip = ipAddressComboBox.getText();
        ip = ip.trim();
        return ip;
    }

    public boolean isShowing() {
        return popOver.isShowing();
    }

    /**
     * Acts as a toggle: if the popover is already showing it is hidden; otherwise the last address
     * is put back into the editor and the popover opens beside the owner, which must be a Button
     * because of the casts below.
     */
    public void show(Node owner) {

        userFeedbackLabel.setVisible(false);
        boolean isAlreadyShowing = false;
        if (popOver == null) {
            isAlreadyShowing = false;
        } else {
            isAlreadyShowing = popOver.isShowing();
        }
        if (isAlreadyShowing) {
            popOver.hide();
        } else {
            ipAddressComboBox.setText(previousIPAddress);
            Bounds screenBounds = JavaFXUtilities.screenCoordinates(owner);
            double buttonX = screenBounds.getMinX();
            double buttonY = screenBounds.getMinY();
            double buttonW = ((Button)owner).getWidth();
            double buttonH = ((Button)owner).getHeight();
            // Places the arrow tip just right of the button's vertical middle; for a button at
            // screen (100, 200) that is 80 by 25, half height is ceil(12.5) = 13, giving popOverX
            // = 100 + 80 + 6 = 186 and popOverY = 200 + 13 - 8 = 205.
            double buttonH2 = Math.ceil(buttonH / 2.0);
            double popOverX = buttonX + buttonW + 6;
            double popOverY = buttonY + buttonH2 - 8;
            popOver.show(owner, popOverX, popOverY);
        }
    }

    public void hide() {
        previousIPAddress = ipAddressComboBox.getText();
        progressIndicator.setVisible(false);
        popOver.hide();
        if (scanTask.isRunning()) {
            scanTask.cancel();
        }
    }

    /**
     * Wraps an editable ComboBox whose item list mirrors a RecentIPAddresses history; the items
     * are rebuilt from the history after every add, so the history decides their order and how
     * duplicates are handled.
     */
    class IPAddressComboBox {

        private ComboBox<String> ipAddressesComboBox;
        private RecentIPAddresses recentIPAddresses;

        public IPAddressComboBox() {
            ipAddressesComboBox = new ComboBox<>();
            recentIPAddresses = new RecentIPAddresses();
            initialise();
        }

        private void initialise() {

            final ContextMenu contextMenu = new ContextMenu();
            final MenuItem menuItem = new MenuItem("Clear All");
            contextMenu.getItems().add(menuItem);
            menuItem.setOnAction((ActionEvent event) -> {
                ipAddressesComboBox.getItems().clear();
                recentIPAddresses.clearHistory();
            });
            // The enabled state of Clear All is decided each time the menu opens, so it follows
            // the history as it is at that moment.
            contextMenu.setOnShown(new EventHandler<>() {
                @Override
                public void handle(WindowEvent windowEvent) {
                    if (recentIPAddresses.isEmpty()) {
                        menuItem.setDisable(true);
                    } else {
                        menuItem.setDisable(false);
                    }
                }
            });
            ipAddressesComboBox.setContextMenu(contextMenu);
            // The editor is a TextField with its own context menu, so the menu is set on it as
            // well for Clear All to appear when right-clicking the text area.
            ipAddressesComboBox.getEditor().setContextMenu(contextMenu);

            // The saved history is loaded before the items are filled, so earlier addresses are
            // listed as soon as the popover is first shown.
            recentIPAddresses.loadFromPropertiesFile();

            ipAddressesComboBox.setEditable(true);
            ipAddressesComboBox.getItems().clear();
            List<String> recentIPs = recentIPAddresses.getRecentIPAddresses();
            for (String recentIP : recentIPs) {
                ipAddressesComboBox.getItems().add(recentIP);
            }
        }

        /**
         * Blank or whitespace-only input is ignored, leaving the history unchanged.
         */
        public void add(String ipAddress) {
            String ip = ipAddress.trim();
            if (ip.isEmpty()) {
                return;
            }
            recentIPAddresses.add(ip);
            ipAddressesComboBox.getItems().clear();
            List<String> recentIPs = recentIPAddresses.getRecentIPAddresses();
            for (String recentIP : recentIPs) {
                ipAddressesComboBox.getItems().add(recentIP);
            }
        }

        /**
         * Reads the editor text rather than the combo value, so text that has been typed but not
         * committed is still returned.
         */
        public String getText() {
            return ipAddressesComboBox.getEditor().getText();
        }

        public void setText(String text) {
            ipAddressesComboBox.getEditor().setText(text);
        }
    }
}
