/*
 * On macOS only, moves the main menu bar into the system menu bar and replaces the application
 * menu with the toolkit's default one. Check For Updates and Settings entries are inserted into
 * it, and the default About, Hide and Quit items are pointed at this application's handlers.
 * initialiseMenu does this once, guarded by isInitialised. resetMenuName acts only after that
 * setup and restores the menu title.
 */
package application.mac;

import appBase.AboutDialog;
import appBase.CheckForUpdatesDialog;

import appPreferences.PreferencesWindow;

import application.Globals;
import application.qpsMainController;

import com.quarch.qc.utils.OS;

import de.jangassen.MenuToolkit;

import javafx.collections.ObservableList;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;

import properties.AppProperties;

public class MacApplicationMenu {

    protected qpsMainController mainController;
    protected MenuBar tbMenuBar;

    protected Menu macApplicationMenu;

    /**
     * Prevents the items from being inserted twice, and lets resetMenuName know that
     * macApplicationMenu exists.
     */
    private boolean isInitialised;

    public MacApplicationMenu(qpsMainController mainController) {
        this.mainController = mainController;
        this.tbMenuBar = mainController.getTbMenuBar();

        isInitialised = false;
    }

    /**
     * On other systems this returns before isInitialised is set, so resetMenuName also does
     * nothing there.
     */
    public void initialiseMenu() {
        if (!OS.isMac())
            return;

        if (isInitialised)
            return;

        tbMenuBar.setUseSystemMenuBar(true);
        final MenuToolkit toolkit = MenuToolkit.toolkit();

        macApplicationMenu = toolkit.createDefaultApplicationMenu("QPS");
        toolkit.setApplicationMenu(macApplicationMenu);

        final MenuItem updatesMenuItemItem = new MenuItem("Check For Updates...");
        updatesMenuItemItem.setOnAction(event -> CheckForUpdatesDialog.showWindow());
        // Each insert shifts later items down, so adding at 1, 2, 3, 4 in this order places the
        // two entries and their separators after the first default item.
        macApplicationMenu.getItems().add(1, updatesMenuItemItem);
        macApplicationMenu.getItems().add(2, new SeparatorMenuItem());

        final MenuItem settingsMenuItemItem = new MenuItem("Settings...");
        settingsMenuItemItem.setOnAction(event -> PreferencesWindow.showWindow());
        macApplicationMenu.getItems().add(3, settingsMenuItemItem);
        macApplicationMenu.getItems().add(4, new SeparatorMenuItem());

        // find the default About/Hide/Quit items by their text so their actions can be replaced
        ObservableList<MenuItem> menuItems = macApplicationMenu.getItems();
        MenuItem aboutMenuitem = null;
        MenuItem hideQPSMenuitem = null;
        MenuItem quitMenuitem = null;

        // Items are matched by text prefix. An item whose text differs is not found and keeps its
        // default action, and if several items match a prefix, the last one wins.
        for (MenuItem menuItem : menuItems) {
            if (menuItem != null) {
                String menuItemText = menuItem.getText();
                if (menuItemText != null && menuItemText.startsWith("About"))
                    aboutMenuitem = menuItem;
                if (menuItemText != null && menuItemText.startsWith("Hide QPS"))
                    hideQPSMenuitem = menuItem;
                if (menuItemText != null && menuItemText.startsWith("Quit"))
                    quitMenuitem = menuItem;
            }
        }

        if (aboutMenuitem != null)
            aboutMenuitem.setOnAction(event -> AboutDialog.showWindow());

        if (hideQPSMenuitem != null)
            hideQPSMenuitem.setOnAction(event -> Globals.primaryStage.setIconified(true));

        if (quitMenuitem != null) {
            // Window properties are saved before shutdown and close, while the stage still has its
            // final size and position.
            quitMenuitem.setOnAction(event -> {
                AppProperties.getInstance().setClosingWindowProperties(Globals.primaryStage);
                mainController.shutdown();
                Globals.primaryStage.close();
            });
        }

        isInitialised = true;
    }

    public void resetMenuName() {
        if (!OS.isMac())
            return;

        if (!isInitialised)
            return;

        // macApplicationMenu is non-null here, because isInitialised is set only after the menu is
        // created.
        macApplicationMenu.setText("QPS");
    }

}
