/*
 * Puts two tabs on the right side of a TabManager and checks how the side opens, switches tab,
 * collapses and is reset, all on the JavaFX thread. The NamedTab stub records each onTabSelected
 * call so the test can see the manager notifying a tab. The left side gets no tabs and is checked
 * to take no layout space.
 */
package application.chartWindow.tabPanes.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import application.chartWindow.tabPanes.EnableType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TabPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TabManagerTest {

    /**
     * Starts the toolkit unless another test class has already done so, in which case startup
     * throws IllegalStateException.
     */
    @BeforeAll
    static void startToolkit() {
        try {
            Platform.startup(() -> {
            });
        } catch (IllegalStateException alreadyStarted) {
            // started by another test
        }
    }

    /**
     * A minimal tab whose content is a label with its name; it records each onTabSelected argument
     * and does nothing on reset or disabling.
     */
    private static final class NamedTab implements TabContent {
        private final String name;
        /**
         * One entry per onTabSelected call, true when the tab was selected.
         */
        private final List<Boolean> selections = new ArrayList<>();

        NamedTab(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Node getContentNode() {
            // A new label on each call.
            return new Label(name);
        }

        @Override
        public void onSetToDefaultState() {
        }

        @Override
        public void onTabSelected(boolean selected) {
            selections.add(selected);
        }

        @Override
        public void onControlsDisable(EnableType enableType, boolean disabled) {
        }

        @Override
        public void disableAll() {
        }
    }

    @Test
    void showsCollapsesAndResetsTabPositions() throws Exception {
        CompletableFuture<Void> done = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                TabPane leftTabPane = new TabPane();
                TabPane rightTabPane = new TabPane();
                TabManager tabManager = new TabManager(new HBox(), leftTabPane, new Pane(), new VBox(), new Pane(), rightTabPane);
                NamedTab annotations = new NamedTab("Annotations");
                NamedTab channels = new NamedTab("Channels");
                // Two tabs on the right only, so the left tab pane stays empty.
                tabManager.createTab(TabManager.TabLocation.RIGHT, annotations);
                tabManager.createTab(TabManager.TabLocation.RIGHT, channels);

                // The first tab of a side opens it.
                assertTrue(tabManager.isRightPaneExpanded());
                // The first tab added is the selected one.
                assertEquals("Annotations", tabManager.getSelectedRightTabName());

                // Finds the tab by its name on whichever side it is on.
                tabManager.showTab("Channels");
                assertEquals("Channels", tabManager.getSelectedRightTabName());
                // Selecting the tab called onTabSelected(true) on it.
                assertTrue(channels.selections.contains(true));

                tabManager.collapseRightPane();
                assertFalse(tabManager.isRightPaneExpanded());
                // A collapsed side reports no selected tab.
                assertNull(tabManager.getSelectedRightTabName());
                // Collapsing shrinks the right tab pane to under 50 wide.
                assertTrue(rightTabPane.getPrefWidth() < 50);
                // A side with no tabs takes no room.
                assertFalse(leftTabPane.isManaged());

                // Resetting opens the right side again with its first tab selected and the pane
                // back to a width above 200.
                tabManager.resetPositions();
                assertTrue(tabManager.isRightPaneExpanded());
                assertEquals("Annotations", tabManager.getSelectedRightTabName());
                assertTrue(rightTabPane.getPrefWidth() > 200);
                done.complete(null);
            } catch (Throwable t) {
                done.completeExceptionally(t);
            }
        });
        done.get(10, TimeUnit.SECONDS);
    }
}
