/*
 * Builds a pop-over that lists a recorded stream file set's channels grouped by sample time, with
 * each group's sample time shown in a fixed combo box. initialise reads the
 * sample-time-to-channels map once, then buildUI adds one row per map entry, fills the shared
 * label with every sample time and wraps the rows in the PopOver that the base class shows. Each
 * row's combo box goes into comboBoxes, which callers get through comboBoxes() to attach
 * listeners. maxChannelNameWidth scans every group, so all list views share one width.
 */
package application.chartWindow.tabPanes.controls;

import Channels.ChannelInfoRecord;

import FileIO.StreamFileSet;

import com.quarch.qc.utils.TimeUnit;

import dataSource.FileSource;
import dataSource.StreamSource;

import guiUtility.QFontMetrics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.geometry.Insets;
import javafx.scene.control.Accordion;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;

import org.controlsfx.control.PopOver;

import properties.AppProperties;

import utils.comparators.ChannelNameComparator;
import utils.comparators.ChannelNameOrdering;

public class MultirateArchivePopOver extends MultiratePopOver {

    private final StreamSource streamSource;
    /**
     * Keyed by sample interval in nanoseconds; rows appear in this map's iteration order.
     */
    private Map<Long, List<ChannelInfoRecord>> dtChannels;
    private List<ComboBox<String>> comboBoxes;

    public MultirateArchivePopOver(Button settingsButton,
                                   Label groupSampleTimesLabel,
                                   StreamSource streamSource) {
        super(settingsButton, groupSampleTimesLabel);
        this.streamSource = streamSource;
        // Must run in the constructor because the base class's show and isShowing dereference
        // popOver, which only buildUI assigns.
        initialise();
    }

    private void initialise() {
        FileSource fileSource = streamSource.getRwFileSource();
        StreamFileSet streamFileSet = fileSource.fileSet;
        dtChannels = streamFileSet.sampleTimeChannels();

        // Created before buildUI because groupHBox appends to it; a null list here would throw
        // while building rows.
        comboBoxes = new ArrayList<>();

        buildUI();
    }

    private void buildUI() {
        VBox vbox = new VBox();
        vbox.setSpacing(5);
        vbox.setPadding(new Insets(5, 10, 5, 10));

        List<HBox> groupHBoxes = groupHBoxes();
        for (HBox groupHBox : groupHBoxes) {
            vbox.getChildren().add(groupHBox);
        }

        // Fills the label passed in by the caller; it is set once here and not refreshed if the
        // file set changes.
        buildGroupSampleTimesLabel();

        // Assigns the base class's protected field, which show() then toggles.
        popOver = new PopOver(vbox);
        popOver.setTitle("Multi-Rate Sampling Settings");
        popOver.setHeaderAlwaysVisible(true);
        popOver.setAnimated(false);
        popOver.setHideOnEscape(true);
        popOver.setDetachable(true);
        popOver.setArrowLocation(PopOver.ArrowLocation.TOP_LEFT);
        popOver.setAutoHide(true);
    }

    private List<HBox> groupHBoxes() {
        List<HBox> grpHBoxes = new ArrayList<>();

        // -------------------------------------------------------------------------------------------------------------
        // each time group (if multiple)
        for (Map.Entry<Long, List<ChannelInfoRecord>> entry : dtChannels.entrySet()) {

            // Sample interval in nanoseconds for this group.
            long dt_nS = entry.getKey();
            List<ChannelInfoRecord> channels = entry.getValue();

            // ---------------------------------------------------------------------------------------------------------
            // sample time group HBox
            HBox groupHBox = groupHBox(dt_nS, channels);

            // ---------------------------------------------------------------------------------------------------------
            // add to this list of HBoxes
            grpHBoxes.add(groupHBox);
        }

        return grpHBoxes;
    }

    private HBox groupHBox(long dt_nS, List<ChannelInfoRecord> channels) {
        // -------------------------------------------------------------------------------------------------------------
        // sample time group HBox
        HBox groupHBox = new HBox();

        // -------------------------------------------------------------------------------------------------------------
        // add each channel to contents of this group ....
        List<String> listViewItems = new ArrayList<>();
        for (ChannelInfoRecord cir : channels) {
            String chName = cir.name;
            String chGroup = cir.getGroup();
            // List text is "name ~ group", so the sort below orders these combined strings and not
            // bare channel names.
            String label = chName + " ~ " + chGroup;
            listViewItems.add(label);
        }
        listViewItems.sort(new ChannelNameComparator(ChannelNameOrdering.DEVICE_ORDERING));

        // -------------------------------------------------------------------------------------------------------------
        // accordion display containing contents (channels) of this group
        Accordion accordion = new Accordion();

        // -------------------------------------------------------------------------------------------------------------
        // title for accordion
        String tu = TimeUnit.timeHumanReadable(dt_nS, "nS",
                AppProperties.getInstance().getDisplayValuePrecision());
        // The same tu string is used for the pane title, the combo item and the shared label, so
        // all three show the same formatting and precision.
        String accordionTitle = "Group " + tu;

        // -------------------------------------------------------------------------------------------------------------
        // add a list view to display contents (channels) of this group
        ListView<String> listView = new ListView<>();
        for (String listViewItem : listViewItems) {
            listView.getItems().add(listViewItem);
        }
        // Only channel names are measured, not the appended group text; the 100 pixels leave room
        // for it. For example, a longest name of 80 px gives a 180 px list in every group.
        double listViewWidth = maxChannelNameWidth() + 100; // add a bit of extra width
        listView.setPrefWidth(listViewWidth);
        listView.setMaxWidth(listViewWidth);
        // Bound rather than set, so the list grows with the button: 4 channels and a 25 px button
        // give 100 px.
        listView.prefHeightProperty().bind(settingsButton.heightProperty().multiply(listViewItems.size()));

        // -------------------------------------------------------------------------------------------------------------
        // add list view to a titled pane
        TitledPane titledPane = new TitledPane(accordionTitle, listView);

        // -------------------------------------------------------------------------------------------------------------
        // add titled pane to accordion
        accordion.getPanes().add(titledPane);

        // -------------------------------------------------------------------------------------------------------------
        // add accordion to group HBox
        groupHBox.getChildren().add(accordion);

        // -------------------------------------------------------------------------------------------------------------
        // add a ComboBox to this group
        ComboBox<String> cbSampleTime = new ComboBox<>();
        // The combo holds a single item and cannot be opened, so it only displays this group's
        // sample time.
        cbSampleTime.getItems().add(tu);
        cbSampleTime.setEditable(false);
        cbSampleTime.getSelectionModel().select(0);
        cbSampleTime.setMouseTransparent(true);
        groupHBox.getChildren().add(cbSampleTime);

        // -------------------------------------------------------------------------------------------------------------
        // add to list of ComboBoxes (so we can add listeners to all ComboBoxes as a whole)
        comboBoxes.add(cbSampleTime);

        return groupHBox;
    }

    private void buildGroupSampleTimesLabel() {
        StringBuilder labelText = new StringBuilder();

        FileSource fileSource = streamSource.getRwFileSource();
        StreamFileSet streamFileSet = fileSource.fileSet;
        // Re-reads the map from the source rather than the dtChannels field; the order of its
        // entries sets the order in the label.
        Map<Long, List<ChannelInfoRecord>> dtChannels = streamFileSet.sampleTimeChannels();

        for (Map.Entry<Long, List<ChannelInfoRecord>> entry : dtChannels.entrySet()) {

            long dt_nS = entry.getKey();
            String tu = TimeUnit.timeHumanReadable(dt_nS, "nS",
                    AppProperties.getInstance().getDisplayValuePrecision());
            // The separator goes only between entries, so two groups give "A / B" and one group
            // gives just "A".
            if (!labelText.isEmpty()) labelText.append(" / ");
            labelText.append(tu);
        }

        groupSampleTimesLabel.setText(labelText.toString());
    }

    private double maxChannelNameWidth() {
        Font defaultFont = Font.getDefault();
        // Starts at the lowest double so the first measured name always replaces it.
        double maxChNameStringWidth = -Double.MAX_VALUE;

        for (Map.Entry<Long, List<ChannelInfoRecord>> entry : dtChannels.entrySet()) {
            List<ChannelInfoRecord> channels = entry.getValue();

            for (ChannelInfoRecord cir : channels) {
                String chName = cir.name;

                // Measured with the default font, which may differ from the font the list view is
                // styled with.
                double stringWidth = QFontMetrics.computeStringWidth(defaultFont, chName);

                maxChNameStringWidth = Math.max(maxChNameStringWidth, stringWidth);
            }
        }

        return maxChNameStringWidth;
    }

    @Override
    public List<ComboBox<String>> comboBoxes() {
        return comboBoxes;
    }
}
