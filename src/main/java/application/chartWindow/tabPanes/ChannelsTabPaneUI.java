/*
 * Fills the FXML anchor pane with a list of channel groups. Each group is a collapsible pane whose
 * header check box switches the whole group, and whose rows pair a check box with a coloured
 * channel label. The list is rebuilt from the channel manager's ordered visible channels whenever
 * the known channels or their order change. Hovering over a label or a header asks the chart
 * window to highlight that channel or group.
 */
package application.chartWindow.tabPanes;

import Channels.ChannelInfoRecord;

import application.ChartWindowController;

import color.ChannelIndicatorLabel;
import color.ColoredElement;

import com.quarch.channels.ChannelManager;
import com.quarch.jfxutils.JavaFXUtilities;
import com.quarch.qc.utils.Utilities;

import java.util.List;
import java.util.Map;

import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

/**
 * FXML controller of the Channels tab: each visible channel, in its group, with its trace colour and
 * a check box that shows or hides it on the chart. A group's own check box switches all of its
 * channels.
 */
public class ChannelsTabPaneUI {

    @FXML
    protected AnchorPane apChannelsTabDetails;

    private ChartWindowController chartWindowController;
    private final VBox groupsVBox = new VBox(3);

    /**
     * Call after the FXML loader has set apChannelsTabDetails; it replaces the pane's children and
     * registers the listeners that keep the list current.
     */
    protected void initialiseAnchorPane(ChartWindowController chartWindowController) {
        this.chartWindowController = chartWindowController;
        apChannelsTabDetails.setStyle("-fx-background-color: -fx-quarch-color-002;");

        VBox outer = new VBox(5);
        outer.setPadding(new Insets(5, 5, 0, 5));
        outer.getChildren().addAll(new TabTitleBox("Channels", "Show or hide channels on the chart").titleBorderPane(), groupsVBox);
        AnchorPane.setTopAnchor(outer, 0.0);
        AnchorPane.setLeftAnchor(outer, 0.0);
        AnchorPane.setRightAnchor(outer, 0.0);
        apChannelsTabDetails.getChildren().setAll(outer);
        // A snapshot includes this list beside the chart.
        chartWindowController.setSnapshotChannelComponent(groupsVBox);

        ChannelManager channelManager = chartWindowController.getChannelManager();
        // Either change posts a full rebuild to the JavaFX thread, whatever thread reports it.
        channelManager.addKnownChannelChangeListener(known -> JavaFXUtilities.runOnFxThread(this::build));
        channelManager.addOrderChangeListener(map -> JavaFXUtilities.runOnFxThread(this::build));
        build();
    }

    private void build() {
        // groupsVBox itself is kept and only its children are replaced, so the node handed to the
        // snapshot stays valid.
        groupsVBox.getChildren().clear();
        Map<String, List<ChannelInfoRecord>> groups = chartWindowController.getChannelManager().getOrderedVisibleGroupChannelMap();
        if (groups.isEmpty()) {
            Label none = new Label("No channels");
            none.getStyleClass().add("tab-text");
            groupsVBox.getChildren().add(none);
        }
        groups.forEach((group, channels) -> {
            GridPane grid = new GridPane();
            grid.setHgap(10);
            grid.setVgap(3);
            int row = 0;
            for (ChannelInfoRecord cir : channels) {
                Label label = ChannelIndicatorLabel.createChannelIndicatorLabel(cir.getName(),
                        chartWindowController.getColorPropertyProvider().getElementColorAsProperty(ColoredElement.DATA_BACKGROUND),
                        chartWindowController.getColorPropertyProvider().getChannelColorAsProperty(group, cir.getName()));
                label.getStyleClass().add("tab-text");
                label.setOnMouseEntered(event -> chartWindowController.onHighlightChannel(group, cir.getName()));
                label.setOnMouseExited(event -> chartWindowController.onStopHighlightChannel());
                CheckBox shown = new CheckBox();
                // Bidirectional binding: ticking the box enables the channel, and any other change
                // to the channel's enabled state moves the tick.
                shown.selectedProperty().bindBidirectional(cir.getEnabledProperty());
                grid.addRow(row++, shown, label);
            }
            CheckBox groupShown = new CheckBox(Utilities.capitaliseFirstLetter(group));
            // Ticked if at least one channel is enabled when the list is built: with 1 of 3
            // enabled it starts ticked, and a click then disables all three.
            groupShown.setSelected(channels.stream().anyMatch(ChannelInfoRecord::isEnabled));
            groupShown.setOnAction(event -> channels.forEach(cir -> cir.setEnabled(groupShown.isSelected())));
            groupShown.setOnMouseEntered(event -> chartWindowController.onHighlightGroup(group));
            groupShown.setOnMouseExited(event -> chartWindowController.onStopHighlightChannel());
            // The pane has no title text; the group's check box is the header graphic. Animation
            // is off so rebuilt panes appear without sliding.
            TitledPane titledPane = new TitledPane(null, grid);
            titledPane.setGraphic(groupShown);
            titledPane.setAnimated(false);
            groupsVBox.getChildren().add(titledPane);
        });
    }
}
