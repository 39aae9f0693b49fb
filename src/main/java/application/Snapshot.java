/*
 * Captures part of the chart window, the whole application window or the whole screen as an image
 * and writes it to a PNG or JPG file. Callers pick what to capture in one of two ways: a popup
 * stores a SnapshotSelection through setSelection, which takeSnapshotFromSelection later reads, or
 * command-line parameters are passed to the three-argument takeSnapshot. Either way one
 * takeSnapshot_ method runs. It grabs pixels with Node.snapshot or a JavaFX Robot, may place the
 * channels key beside the capture, and ends in writeSnapshotImage, which chooses the file and
 * writes it. Node.snapshot and Robot belong to JavaFX, so these calls are expected on the JavaFX
 * application thread.
 */
package application;

import application.chartWindow.tabPanes.base.TabManager;

import com.quarch.jfxutils.JavaFXUtilities;
import com.quarch.qc.utils.Utilities;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.SplitPane;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.robot.Robot;
import javafx.stage.FileChooser;
import javafx.stage.Screen;
import javafx.stage.Window;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import properties.AppProperties;

public final class Snapshot {

    private static final Logger LOGGER = LoggerFactory.getLogger(Snapshot.class);

    /**
     * Supplies every pane that is captured and the TabManager that channelsImage switches tabs
     * through.
     */
    private final ChartWindowController chartWindowController;
    /**
     * Stays null until setSelection is called. takeSnapshotFromSelection treats null like
     * CHART_TIMELINE_KEY.
     */
    private SnapshotSelection snapshotSelection;

    /**
     * Each constant carries the label shown in SnapshotPopup's list. The popup maps a picked label
     * back to a constant by comparing strings, so the labels must stay distinct.
     */
    public enum SnapshotSelection {
        ENTIRE_SCREEN ("Entire Screen"),
        AS_DISPLAYED ("As Displayed"),
        CHART_TIMELINE_KEY ("Chart+Timeline+Key"),
        CHART ("Chart"),
        CHART_KEY ("Chart+Key"),
        CHART_TIMELINE ("Chart+Timeline");

        private final String selection;

        SnapshotSelection(String selection) {
            this.selection = selection;
        }

        public String geSelection() {
            return selection;
        }
    }

    public Snapshot(ChartWindowController chartWindowController) {
        this.chartWindowController = chartWindowController;
        snapshotSelection = null;
    }

    /**
     * Called with plain Panes and also with the VBox from getChartAndTimelineSplitPane, which is a
     * Pane and so resolves to this overload.
     */
    private void takeSnapshot(Pane snapNode, String fullArchivePath, boolean userFileName) {
        WritableImage image = snapshotImage(snapNode);
        writeSnapshotImage(image, fullArchivePath, userFileName);
    }

    /**
     * Same steps as the Pane overload, for a SplitPane, which is not a Pane and needs its own
     * overload.
     */
    private void takeSnapshot(SplitPane snapNode, String fullArchivePath, boolean userFileName) {
        WritableImage image = snapshotImage(snapNode);
        writeSnapshotImage(image, fullArchivePath, userFileName);
    }

    private WritableImage snapshotImage(Pane snapNode) {
        // The size is truncated to whole pixels, so a 640.7 px wide pane gives a 640 px wide
        // image. The snapshot is drawn into an image of exactly this size.
        int w = ( int ) snapNode.getWidth();
        int h = ( int ) snapNode.getHeight();

        WritableImage image = new WritableImage(w, h);

        snapNode.snapshot(new SnapshotParameters(), image);

        return image;  // the image from the current snapNode
    }

    private WritableImage snapshotImage(SplitPane snapNode) {
        int w = ( int ) snapNode.getWidth();
        int h = ( int ) snapNode.getHeight();

        WritableImage image = new WritableImage(w, h);

        snapNode.snapshot(new SnapshotParameters(), image);

        return image;  // the image from the current snapNode
    }

    /**
     * Resolves the target file and then encodes the image. With userFileName a save dialog is
     * shown; otherwise fullArchivePath is used as a full file path when it has an extension and as
     * a directory when it has none. Write errors are logged and not rethrown, so callers get no
     * signal that saving failed.
     */
    private void writeSnapshotImage(WritableImage image, String fullArchivePath, boolean userFileName){
        // Get current date and time info
        String timeStamp = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_SSS").format(new Date());

        // Only these two extensions get a filter in the dialog and are accepted as typed
        // extensions. Any other extension the user types is kept, and the filter's extension is
        // appended after it.
        List<String> validExtensions = List.of("jpg", "png");  // what is allowed // filter for file save dialog
        String defaultImageFormat = AppProperties.getInstance().getImageFormatStr();  // "png" etc.

        // Used as the dialog's start folder only, and only when userFileName is true.
        File defaultDir = new File(fullArchivePath);
        String initialFileName = "chartSnapShot" + timeStamp + "." + defaultImageFormat;
        File selectedFile;
        if (userFileName) {
            // User wants to select the file name and location
            FileChooser fileChooser = new FileChooser();
            fileChooser.setTitle("Save Snapshot as...");
            fileChooser.setInitialDirectory(defaultDir);
            fileChooser.setInitialFileName(initialFileName);
            // Set extension filters
            for (String validExtension : validExtensions) {
                FileChooser.ExtensionFilter filter = new FileChooser.ExtensionFilter(validExtension.toUpperCase() + " Image Files", "*." + validExtension);
                fileChooser.getExtensionFilters().add(filter);
                if (validExtension.equalsIgnoreCase(defaultImageFormat)) {
                    fileChooser.setSelectedExtensionFilter(filter);
                }
            }
            // Display file chooser
            selectedFile = fileChooser.showSaveDialog(Globals.primaryStage);
            // The dialog was cancelled
            if (selectedFile == null) {
                return;
            }
            // The Save button was selected
            String selectedFilter = (fileChooser.getSelectedExtensionFilter() != null) ? fileChooser.getSelectedExtensionFilter().getExtensions().getFirst().replace("*.", "") : defaultImageFormat;
            Optional<String> selectedExtension = Utilities.extension(selectedFile.getAbsolutePath());
            // For example, typing "plot" with the JPG filter selected saves "plot.jpg". Typing
            // "plot.bmp" saves "plot.bmp.jpg", because bmp is not in the valid list.
            if (selectedExtension.isEmpty() || !validExtensions.contains(selectedExtension.get().toLowerCase())) {
                selectedFile = new File(selectedFile.getAbsolutePath() + "." + selectedFilter);
            }
        } else {
            // A path such as ".../out.png" is written as that file. A path with no extension gets
            // a timestamped chartSnapShot name joined on with the platform file separator.
            Optional<String> ext = Utilities.extension(fullArchivePath);
            if (ext.isPresent()) {
                selectedFile = new File(fullArchivePath);
            } else {
                selectedFile = new File(fullArchivePath + AppProperties.fileSeparator + "chartSnapShot" + timeStamp + "." + defaultImageFormat);
            }
        }

        try {
            // The format handed to ImageIO comes from the final file's own extension, so it can
            // differ from the configured default.
            String imageFormatStr = Utilities.extension(selectedFile.getAbsolutePath()).orElse(defaultImageFormat);
            // Any extension other than png takes the RGB branch, not just jpg.
            if (imageFormatStr.equalsIgnoreCase("png")) {
                ImageIO.write(SwingFXUtils.fromFXImage(image, null), imageFormatStr, selectedFile);
            } else {
                // we get here if we are saving a snapshot as .jpg
                // draw onto an RGB image without alpha before writing
                BufferedImage imageRGB = new BufferedImage((int) image.getWidth(), (int) image.getHeight(), BufferedImage.TYPE_INT_RGB);
                Graphics2D graphics = imageRGB.createGraphics();
                graphics.drawImage(SwingFXUtils.fromFXImage(image, null), 0, 0, null);
                ImageIO.write(imageRGB, imageFormatStr, selectedFile);
            }
        } catch (IOException e) {
            LOGGER.error("Error writing snapshot image file", e);
        }
    }

    /**
     * Captures the channels key alone, with no chart or timeline beside it.
     */
    public void takeSnapshot_Channels_Key(String fullArchivePath, boolean userFileName) {
        WritableImage imageChannels = channelsImage();
        writeSnapshotImage(imageChannels, fullArchivePath, userFileName);
    }

    public void takeSnapshot_Chart(String fullArchivePath, boolean userFileName) {
        Pane innerChartWinChartPane = chartWindowController.getInnerChartWinChartPane();
        takeSnapshot(innerChartWinChartPane, fullArchivePath, userFileName);
    }

    public void takeSnapshot_Timeline(String fullArchivePath, boolean userFileName) {
        Pane innerChartWinTimelinePane = chartWindowController.getInnerChartWinTimelinePane();
        takeSnapshot(innerChartWinTimelinePane, fullArchivePath, userFileName);
    }

    public void takeSnapshot_Chart_Timeline(String fullArchivePath, boolean userFileName) {
        VBox chartWinSplitPane = chartWindowController.getChartAndTimelineSplitPane();
        takeSnapshot(chartWinSplitPane, fullArchivePath, userFileName);
    }

    /**
     * The chart image goes on the left and the key on the right.
     */
    public void takeSnapshot_Chart_Channels_Key(String fullArchivePath, boolean userFileName) {
        Pane innerChartWinChartPane = chartWindowController.getInnerChartWinChartPane();
        WritableImage imageChart = snapshotImage(innerChartWinChartPane);
        WritableImage imageChannels = channelsImage();
        WritableImage imageCombined = combineImages(imageChart, imageChannels);
        writeSnapshotImage(imageCombined, fullArchivePath, userFileName);
    }

    public void takeSnapshot_Timeline_Channels_Key(String fullArchivePath, boolean userFileName) {
        Pane innerChartWinTimelinePane = chartWindowController.getInnerChartWinTimelinePane();
        WritableImage imageTimeline = snapshotImage(innerChartWinTimelinePane);
        WritableImage imageChannels = channelsImage();
        WritableImage imageCombined = combineImages(imageTimeline, imageChannels);
        writeSnapshotImage(imageCombined, fullArchivePath, userFileName);
    }

    public void takeSnapshot_Chart_Timeline_Channels_Key(String fullArchivePath, boolean userFileName){
        VBox chartWinSplitPane = chartWindowController.getChartAndTimelineSplitPane();
        WritableImage imageChartTimeline = snapshotImage(chartWinSplitPane);
        WritableImage imageChannels = channelsImage();
        WritableImage imageCombined = combineImages(imageChartTimeline, imageChannels);
        writeSnapshotImage(imageCombined, fullArchivePath, userFileName);
    }

    // THIS INCLUDES THE NATIVE APPLICATION TITLE BAR AND X, MIN, RESTORE, MAX BUTTONS
    public void takeSnapshot_Entire_Application_2(String fullArchivePath, boolean userFileName) {
        // Computes the on-screen rectangle of the scene plus the native title bar above it. The
        // scene origin within the window is added to the window position, and the title height is
        // estimated from the height difference less a fixed 5 px border.
        Scene scene = Globals.primaryStage.getScene();
        double sceneX = scene.getX();
        double sceneY = scene.getY();
        double sceneW = scene.getWidth();
        double sceneH = scene.getHeight();
        Window window = scene.getWindow();
        double windowX = window.getX();
        double windowY = window.getY();
        double windowW = window.getWidth();
        double windowH = window.getHeight();
        double border = 5;
        // For example, a window 800 px high holding a 770 px scene gives a title height of 800 -
        // 770 - 5 = 25. The capture then starts 25 px above the scene and is 795 px tall.
        double titleH = windowH - sceneH - border;  // title (min, exit, minimized) height
        double sceneScreenX = windowX + sceneX;    // ON SCREEN COORDINATES OF CONTENT X
        double sceneScreenY = windowY + sceneY;    // ON SCREEN COORDINATES OF CONTENT Y
        double rectX = sceneScreenX;
        double rectY = sceneScreenY - titleH;
        double rectW = sceneW;
        double rectH = sceneH + titleH;
        Rectangle2D rectangle = new Rectangle2D(rectX, rectY, rectW, rectH);
        Robot robot = new Robot();
        // With scaleToFit set to true, the image is sized to the rectangle's logical size even on
        // scaled displays.
        WritableImage image = robot.getScreenCapture(null, rectangle, true);
        writeSnapshotImage(image, fullArchivePath, userFileName);
    }

    // Captures the whole screen the primary stage is on
    public void takeSnapshot_Entire_Screen(String fullArchivePath, boolean userFileName) {
        // Uses the screen the primary stage is on, so on a multi-monitor setup only that monitor
        // is captured.
        Screen s = JavaFXUtilities.stageScreen(Globals.primaryStage);
        Rectangle2D r2D = s.getBounds();

        double screenX = r2D.getMinX();
        double screenY = r2D.getMinY();
        double screenW = r2D.getWidth();
        double screenH = r2D.getHeight();

        Robot robot = new Robot();

        WritableImage image = robot.getScreenCapture(null, screenX, screenY, screenW, screenH);
        writeSnapshotImage(image, fullArchivePath, userFileName);
    }

    /**
     * Side effect: the right tab pane may be expanded and switched to Channels just long enough to
     * render it, then put back. Callers capture their other panes before calling this, so those
     * pane images are taken before any tab changes.
     */
    private WritableImage channelsImage() {
        // To get a snapshot of all the Channels information on the right tab pane of ChartWindow
        //        1. Get current selected tab in tab pane on right side if open, else none.
        //        2. If current selected tab name is not "Channels" or the right pane is closed - show "Channels" tab
        //        3. Take snapshot image of all the information in the Channels tab.
        //        4. If the right tab pane was closed reinstate closed
        //        5. If current selected tab was not "Channels" - reinstate
        //        6. If right tab pane was not closed but the selected tab wasn't "Channels" reinstate right tab pane to it's selected tab
        TabManager tabManager = chartWindowController.getTabManager();
        boolean isRightExpanded = tabManager.isRightPaneExpanded();
        String currentSelectedTab = tabManager.getSelectedRightTabName();
        // A null tab name, meaning no tab is selected, counts as not being on Channels.
        boolean isChannelsTabExpanded = currentSelectedTab != null && currentSelectedTab.equals("Channels");
        if (!isRightExpanded || !isChannelsTabExpanded) {
            tabManager.showTab("Channels");
        }
        // We are good - take a snapshot of the "Channels" tab
        Node channelSnapshotComponent = chartWindowController.getSnapshotChannelComponent();
        // Passing null lets JavaFX allocate an image sized to the node's bounds.
        WritableImage imageChannels = channelSnapshotComponent.snapshot(new SnapshotParameters(), null);
        // A pane that was collapsed is collapsed again, whatever tab it showed before. An expanded
        // pane gets its previous tab back only when that tab was not Channels and had a name.
        if (!isRightExpanded) {
            tabManager.collapseRightPane();
        } else {
            if (!isChannelsTabExpanded && currentSelectedTab != null) {
                tabManager.showTab(currentSelectedTab);
            }
        }
        return imageChannels;
    }

    /**
     * Places image2 to the right of image1. Width is the sum and height is the taller of the two,
     * so an 800x400 chart and a 200x500 key give 1000x500. Pixels below the shorter image are
     * never written and keep the new image's initial contents.
     */
    private WritableImage combineImages(WritableImage image1, WritableImage image2) {
        int image1W = ( int ) image1.getWidth();
        int image1H = ( int ) image1.getHeight();
        int image2W = ( int ) image2.getWidth();
        int image2H = ( int ) image2.getHeight();
        int imageCombinedW = image1W + image2W;
        int imageCombinedH = image1H;
        if (image2H > image1H) {
            imageCombinedH = image2H;
        }
        WritableImage imageCombined = new WritableImage(imageCombinedW, imageCombinedH);
        PixelWriter imageCombinedPixelWriter = imageCombined.getPixelWriter();
        // Copies image1 pixel for pixel into the left part, starting at column 0.
        for (int i = 0; i < image1W; i++) {
            for (int j = 0; j < image1H; j++) {
                // get color information from image1 and apply to imageCombined
                Color pixelColour = image1.getPixelReader().getColor(i, j);
                int argb = image1.getPixelReader().getArgb(i, j);
                imageCombinedPixelWriter.setColor(i, j, pixelColour);
                imageCombinedPixelWriter.setArgb(i, j, argb);
            }
        }
        // Copies image2 shifted right by image1's width.
        for (int i = 0; i < image2W; i++) {
            for (int j = 0; j < image2H; j++) {
                // get color information from image2 and apply to imageCombined
                Color pixelColour = image2.getPixelReader().getColor(i, j);
                int argb = image2.getPixelReader().getArgb(i, j);
                int imageCombined_i = image1W + i;
                int imageCombined_j = j;
                if (imageCombined_j < imageCombinedH) {
                    imageCombinedPixelWriter.setColor(imageCombined_i, imageCombined_j, pixelColour);
                    imageCombinedPixelWriter.setArgb(imageCombined_i, imageCombined_j, argb);
                }
            }
        }
        return imageCombined;
    }

    /**
     * Passing null clears the choice and tells the controller that no snapshot is wanted. Any
     * non-null value turns that flag on.
     */
    public void setSelection(SnapshotSelection snapshotSelection) {
        this.snapshotSelection = snapshotSelection;
        chartWindowController.setWantSnapshot(snapshotSelection != null) ;
    }

    /**
     * An unset selection, null, falls through to the final branch and captures chart, timeline and
     * key.
     */
    public void takeSnapshotFromSelection(String fullArchivePath, boolean userFileName) {
        if (snapshotSelection == SnapshotSelection.ENTIRE_SCREEN) {
            takeSnapshot_Entire_Screen(fullArchivePath, userFileName);
        } else if (snapshotSelection == SnapshotSelection.AS_DISPLAYED) {
            takeSnapshot_Entire_Application_2(fullArchivePath, userFileName);
        } else if (snapshotSelection == SnapshotSelection.CHART_TIMELINE_KEY) {
            takeSnapshot_Chart_Timeline_Channels_Key(fullArchivePath, userFileName);
        } else if (snapshotSelection == SnapshotSelection.CHART) {
            takeSnapshot_Chart(fullArchivePath, userFileName);
        } else if (snapshotSelection == SnapshotSelection.CHART_KEY) {
            takeSnapshot_Chart_Channels_Key(fullArchivePath, userFileName);
        } else if (snapshotSelection == SnapshotSelection.CHART_TIMELINE) {
            takeSnapshot_Chart_Timeline(fullArchivePath, userFileName);
        } else {
            takeSnapshot_Chart_Timeline_Channels_Key(fullArchivePath, userFileName);
        }
    }

    /**
     * Parameter matching ignores case. A null or empty array, or exactly one "all", captures
     * everything. A parameter such as {"chart","key"} captures the chart with the key,
     * {"timeline"} captures the timeline alone, and unrecognised words alone such as {"foo"} reach
     * the final branch and capture everything. "all" alongside other words does not count as all,
     * so {"all","chart"} captures just the chart.
     */
    public void takeSnapshot(String fullArchivePath, boolean userFileName, String[] wantCommandLineSnapshot_params) {
    /*
            We get here if one or more of the wantSnapshot flags were set by a command line argument

            Possible command line arguments:
                    -snapshot
                    -snapshot=all
                    -snapshot=chart
                    -snapshot=timeline
                    -snapshot=key
                    -snapshot=chart,timeline
                    -snapshot=chart,key
                    -snapshot=timeline,key
                    -snapshot=chart,timeline,key
            Use the wantSnapshot flags to select the required snapshot
    */
        boolean isAll = wantCommandLineSnapshot_params == null || wantCommandLineSnapshot_params.length == 0 || (wantCommandLineSnapshot_params.length == 1 && wantCommandLineSnapshot_params[0].equalsIgnoreCase("all"));
        // Duplicate parameters only set the same flag again, so {"chart","chart"} behaves like
        // {"chart"}.
        boolean isChart = false;
        boolean isTimeline = false;
        boolean isKey = false;
        if (wantCommandLineSnapshot_params != null) {
            for (String wantCommandLineSnapshotParam : wantCommandLineSnapshot_params) {
                if (wantCommandLineSnapshotParam.equalsIgnoreCase("chart")) {
                    isChart = true;
                }
                if (wantCommandLineSnapshotParam.equalsIgnoreCase("timeline")) {
                    isTimeline = true;
                }
                if (wantCommandLineSnapshotParam.equalsIgnoreCase("key")) {
                    isKey = true;
                }
            }
        }
        // The first matching branch wins, and every one of the eight flag combinations is covered.
        if (isAll) {
            takeSnapshot_Chart_Timeline_Channels_Key(fullArchivePath, userFileName);
        } else if (!isChart && !isTimeline && isKey) {
            takeSnapshot_Channels_Key(fullArchivePath, userFileName);
        } else if (isChart && !isTimeline && !isKey) {
            takeSnapshot_Chart(fullArchivePath, userFileName);
        } else if (!isChart && isTimeline && !isKey) {
            takeSnapshot_Timeline(fullArchivePath, userFileName);
        } else if (isChart && !isTimeline && isKey) {
            takeSnapshot_Chart_Channels_Key(fullArchivePath, userFileName);
        } else if (!isChart && isTimeline && isKey) {
            takeSnapshot_Timeline_Channels_Key(fullArchivePath, userFileName);
        } else if (isChart && isTimeline && !isKey) {
            takeSnapshot_Chart_Timeline(fullArchivePath, userFileName);
        } else { // isChart && isTimeline && isKey, or no recognised parameter
            takeSnapshot_Chart_Timeline_Channels_Key(fullArchivePath, userFileName);
        }
    }
}
