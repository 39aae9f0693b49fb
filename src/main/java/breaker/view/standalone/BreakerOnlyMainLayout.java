/*
 * Holds the nodes that FXMLLoader injects from the standalone breaker window's FXML, filling each
 * @FXML field whose name matches an fx:id. BreakerOnlyMain takes this object from getController
 * after loading and reads these fields to attach menu handlers and content.
 */
package breaker.view.standalone;

import javafx.fxml.FXML;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.HBox;

public class BreakerOnlyMainLayout {
    @FXML public MenuBar mainMenuBar;

    @FXML public MenuItem mnuNewConnection;
    @FXML public MenuItem mnuPreferences;
    @FXML public MenuItem mnuExit;

    @FXML public MenuItem mnuDeviceProperties;

    @FXML public MenuItem menuHelpAbout;
    @FXML public MenuItem menuHelpUpdates;
    @FXML public MenuItem menuHelpOpenDocQPSAutomationManual;
    @FXML public MenuItem menuHelpOpenDocCommandReference;

    @FXML public MenuItem mnuLogViewer;

    /**
     * initMainUI sets the four-column grid as this pane's content, and the constructor adds tab
     * styles to it.
     */
    @FXML public ScrollPane mainContentScroll;

    /**
     * FXML fields for bottom status bar
     */
    @FXML public HBox bottomBar;
    /**
     * initStatusBar fills this toolbar with the connection indicator and the user message button.
     */
    @FXML public ToolBar bottomButtonBar;

    @FXML public MenuItem menuHelpWhatsNew;

    @FXML public MenuItem mnuResetDeviceDefault;
    @FXML public MenuItem mnuResetDeviceFactory;

    @FXML public MenuItem mnuLogDir;
}
