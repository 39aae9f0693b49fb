/*
 * Shows a pop-over that lists the CSV channels in each sample-rate group of a CSVConfig. Each
 * group gets one collapsible titled list, and the title carries the group's sample interval in
 * nanoseconds. The constructor builds the whole UI once, copying the group channel sets into list
 * items, so later changes to those sets are not shown. show acts as a toggle: it hides an open
 * pop-over, and otherwise places the pop-over just below the horizontal centre of the owning
 * button.
 */
package csvUtils.importer.recording;

import com.quarch.jfxutils.JavaFXUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Accordion;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.controlsfx.control.PopOver;

public class ChannelSampleRatesPopOver {

    private CSVConfig csvConfig;
    /**
     * Maps group number (0, or 0 and 1) to that group's list view; groupHBox writes an entry for
     * each group it builds.
     */
    private Map<Integer, ListView<String>> groupListViews;

    private PopOver popOver;

    public ChannelSampleRatesPopOver(CSVConfig csvConfig) {
        this.csvConfig = csvConfig;
        buildUI();
    }

    private void buildUI() {
        // Must exist before groupHBoxes runs, because groupHBox puts each list view into it.
        groupListViews = new HashMap<>();

        VBox vbox = new VBox();
        vbox.setSpacing(5.0);
        vbox.setPadding(new Insets(5, 10, 5, 10));
        List<HBox> groupHBoxes = groupHBoxes();
        for (HBox groupHBox : groupHBoxes) {
            vbox.getChildren().add(groupHBox);
        }

        popOver = new PopOver(vbox);
        popOver.setTitle("Channel Sample Rate Groups");
        popOver.setHeaderAlwaysVisible(true);
        popOver.setAnimated(false);
        popOver.setHideOnEscape(true);
        // Detachable lets the user drag the pop-over off into its own window; autoHide below
        // closes it when focus moves elsewhere.
        popOver.setDetachable(true);
        popOver.setArrowLocation(PopOver.ArrowLocation.TOP_LEFT);
        popOver.setAutoHide(true);
    }

    private List<HBox> groupHBoxes() {
        List<HBox> grpHBoxes = new ArrayList<>();
        // Multi-rate configs get two groups; otherwise only group 0 is built and the group 1
        // fields of the config are never read.
        if (csvConfig.isMultiRate) {
            HBox group0HBox = groupHBox(0);
            HBox group1HBox = groupHBox(1);
            grpHBoxes.add(group0HBox);
            grpHBoxes.add(group1HBox);
        } else {
            HBox group0HBox = groupHBox(0);
            grpHBoxes.add(group0HBox);
        }
        return grpHBoxes;
    }

    private HBox groupHBox(int grpNumber) {
        HBox groupHBox = new HBox();

        Set<String> deviceGroupChannels;
        long deviceGroup_dt_nS;
        // Any group number other than 0 reads the group 1 fields.
        if (grpNumber == 0) {
            deviceGroupChannels = csvConfig.deviceGroup0Channels;
            deviceGroup_dt_nS = csvConfig.deviceGroup0_dt_nS;
        } else {
            deviceGroupChannels = csvConfig.deviceGroup1Channels;
            deviceGroup_dt_nS = csvConfig.deviceGroup1_dt_nS;
        }

        Accordion accordion = new Accordion();
        // For example, group 1 with a 1000 ns interval gives the title "Group 1 (1000nS)".
        String accordionTitle = "Group " + grpNumber + " (" + deviceGroup_dt_nS + "nS)";
        ListView<String> listView = new ListView<>();
        // Items appear in the Set's iteration order, which is unsorted unless the Set itself keeps
        // an order.
        for (String deviceGroupChannel : deviceGroupChannels) {
            listView.getItems().add(deviceGroupChannel);
        }
        // Preferred and maximum width are both 200 so the list cannot stretch with the pop-over.
        double listViewWidth = 200.0;
        listView.setPrefWidth(listViewWidth);
        listView.setMaxWidth(listViewWidth);
        groupListViews.put(grpNumber, listView);

        // A single pane inside an Accordion makes the group's list collapsible.
        TitledPane titledPane = new TitledPane(accordionTitle, listView);
        accordion.getPanes().add(titledPane);

        groupHBox.getChildren().add(accordion);

        return groupHBox;
    }

    public boolean isShowing() {
        return popOver.isShowing();
    }

    public void show(Node owner) {
        // Calling show while the pop-over is open closes it instead.
        boolean isAlreadyShowing = popOver.isShowing();
        if (isAlreadyShowing) {
            popOver.hide();
        } else {
            // Work out the screen coordinates of the owner to show the pop over in the right place
            Bounds screenBounds = JavaFXUtilities.screenCoordinates(owner);
            double settingsButtonX = screenBounds.getMinX();
            double settingsButtonY = screenBounds.getMinY();
            // The owner is cast to Button, so any other Node type throws ClassCastException here.
            double settingsButtonW = ((Button) owner).getWidth();
            double settingsButtonW2 = Math.ceil(settingsButtonW / 2.0);
            double settingsButtonH = ((Button) owner).getHeight();
            // Example: a button at screen x=100, y=50 with width 41 and height 24 gives a
            // half-width of ceil(20.5)=21, so the pop-over goes to x=121, y=50+24+6=80.
            double popOverX = settingsButtonX + settingsButtonW2;
            double popOverY = settingsButtonY + settingsButtonH + 6.0D;
            popOver.show(owner, popOverX, popOverY);
        }
    }

}
