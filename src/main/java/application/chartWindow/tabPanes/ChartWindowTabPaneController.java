/*
 * Base for tab controllers that replace a TabPane tab's header with a toggle button carrying
 * rotated text. initTab sets up the button, its selection handler and a listener on the TabPane's
 * selection. Subclasses override updateDisplay to react when their tab is shown or hidden. showTab
 * reruns the button's handler, so it requires initTab to have been called first.
 */
package application.chartWindow.tabPanes;

import application.ChartWindowController;

import javafx.geometry.Bounds;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.text.Text;

public abstract class ChartWindowTabPaneController {
    protected ChartWindowController chartWindowController;

    /**
     * Rotated header label; it stays null until initTab runs.
     */
    public Label label = null;

    protected ToggleButton tabButton;
    private Runnable onTabButtonSelected;

    public ChartWindowTabPaneController() {
    }

    public ChartWindowTabPaneController(ChartWindowController chartWindowController) {
        this.chartWindowController = chartWindowController;
    }

    public ChartWindowController getChartWindowController() {
        return chartWindowController;
    }
    public void setChartWindowController(ChartWindowController chartWindowController) {
        this.chartWindowController = chartWindowController;
    }

    /**
     * Every toggle in tabToggleGroup must have been added by initTab, because the handler casts
     * each one to a ToggleButton whose graphic is a Group with a Label as its first child.
     */
    protected void initTab(ToggleGroup tabToggleGroup, TabPane tabPane, Tab tab) {

        tabButton = new ToggleButton();
        tabButton.setStyle("-fx-focus-color: transparent; -fx-background-color : -fx-quarch-color-002;");

        // When its button is selected, the handler selects the tab, resets every label in the
        // group to the normal colour and then highlights its own label; when deselected, it only
        // resets its own label.
        this.onTabButtonSelected = () -> {
            if (tabButton.isSelected()) {
                tabPane.getSelectionModel().select(tab);
                for (Toggle toggle : tabToggleGroup.getToggles()) {
                    ToggleButton btn1 = (ToggleButton) toggle;
                    Group grp = (Group) btn1.getGraphic();
                    Label btnLabel = (Label) grp.getChildren().getFirst();
                    btnLabel.setStyle("-fx-text-fill: -fx-quarch-color-001;");
                }
                ((Group)tabButton.getGraphic()).getChildren().getFirst().setStyle("-fx-text-fill: -fx-quarch-color-003;");
            } else {
                ((Group)tabButton.getGraphic()).getChildren().getFirst().setStyle("-fx-text-fill: -fx-quarch-color-001;");
            }
        };
        tabButton.setOnAction(event -> onTabButtonSelected.run());

        tabPane.getSelectionModel().selectedItemProperty().addListener((observable, oldTab, newTab) -> {
            // updateDisplay receives true only when this tab became the selected tab and its
            // button is selected; any other selection change, including this tab losing selection,
            // passes false.
            final boolean tabShowing = tab == newTab && tabButton.isSelected();
            updateDisplay(tabShowing);
        });

        // measure the tab text to size the rotated label
        Text text = new Text(tab.getText());
        // The width is taken from a Text node with the default font, and it must be measured
        // before setText("") clears the tab's text below.
        Bounds b = text.getBoundsInLocal();
        double w = b.getWidth();

        label = new Label(tab.getText());
        label.setStyle("-fx-background-color : -fx-quarch-color-002; -fx-text-fill: -fx-quarch-color-001;");

        // Fixing the minimum, maximum and preferred widths to w keeps layout from resizing the
        // label before it is turned a quarter turn anticlockwise.
        label.setMaxWidth(w);
        label.setMinWidth(w);
        label.setPrefWidth(w);
        label.setRotate(-90);

        // Wrapping the rotated label in a Group makes the button size its graphic by the rotated
        // bounds.
        tabButton.setGraphic(new Group(label));
        tabButton.setMaxWidth(w);
        tabButton.setMinWidth(w);
        tabButton.setPrefWidth(w);

        tabToggleGroup.getToggles().add(tabButton);
        tab.setStyle("-fx-background-color : -fx-quarch-color-002;");
        tab.setGraphic(tabButton);
        // The tab text is cleared so the header shows only the toggle button graphic.
        tab.setText("");
    }

    public void showTab() {
        // The handler runs for the button's current state; it does not change whether the button
        // is selected.
        onTabButtonSelected.run();
    }

    protected void updateDisplay(boolean selected) {
    }
}
