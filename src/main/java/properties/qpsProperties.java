/*
 * Holds the application's settings as fields with starting defaults, each read and written through
 * a get/set pair, with many getters marked with @XmlElement to give their XML element name for
 * JAXB. The x-axis mode, time units and HH:MM:SS flag live in JavaFX properties, so screens can
 * bind to them, while the plain getters and setters read and write through those same properties.
 * The last window bounds are kept as a list of four strings, joined to and split from one
 * space-separated string. When that list is not complete, the getter builds the string from the
 * primary screen instead. The image format is static, so it is shared by every instance.
 */
package properties;

import CCS.RecentIPAddresses;

import application.RecentRecordings;
import application.userMessages.UserMessageDialog;

import axis.XAxisModes;

import com.quarch.qc.utils.TimeUnit;

import csvUtils.CSVOptions;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.stage.Screen;

import utils.CommonFiles;

public class qpsProperties{
    private String previousUserDirectory;

    private String fileDirectory;
    /**
     * Paths.get joins the user's home directory and the fixed subfolders with the platform
     * separator, so a home of C:\Users\x yields C:\Users\x\AppData\Local\...\Profiles.
     */
    private String recordingProfileDirectory = Paths.get(System.getProperty("user.home"), "AppData", "Local", "Quarch", "QPS", "Profiles").toString();

    private String defaultCSVDirectory = "";

    private String windowBehaviourOnStartup = "Open in Full Screen";

    private String recordingDirectory = CommonFiles.getDefaultRecordingPath().toString();
    /**
     * Field initializers run in textual order, so recordingDirectory is already set when this
     * copies it. A later setRecordingDirectory call does not move archiveRoot with it.
     */
    private String archiveRoot = recordingDirectory;

    /**
     * Static, so setImageFormatStr on any instance changes the value every instance returns.
     */
    private static String imageFormatStr = "jpg";
    private  EndRecordingAction endRecordingAction = EndRecordingAction.DELETE;

    @XmlTransient
    private final ObjectProperty<XAxisModes> xAxisModeProperty = new SimpleObjectProperty<>();

    /**
     * Stays null until initStatsGridProperties or setStatsGridProperties runs, so
     * getStatsGridProperties can return null.
     */
    private StatsGridProperties StatsGridProperties;

    @XmlTransient
    private final ObjectProperty<TimeUnit.TimeUnits> xAxisTimeUnitsProperty = new SimpleObjectProperty<>(TimeUnit.TimeUnits.NANOSECONDS);
    private int xAxisTimePrecision = 0;
    private int yAxisPrecision = 3; // Default y axis number precision.

    private final BooleanProperty xAxisDisplayAsHHMMSSProperty = new SimpleBooleanProperty();

    /**
     * 268435456 = 256 × 1024 × 1024, which is 2^28.
     */
    private long minimumFreeSpace = 268435456;  //256MB
    /**
     * Starts at -1. getDirSizeLimit and setDirSizeLimit read and write this field under a name
     * without the _KB suffix.
     */
    private long dirSizeLimit_KB = -1;
    private int maxUndeletedRecordings = 5;
    private UserMessageDialog.DialogShowBehaviour undeletedRecordingLimitNotificationBehaviour = UserMessageDialog.DialogShowBehaviour.ALWAYS_SHOW;

    private int maxBitCount = 64;

    private int displayValuePrecision = 2;
    private double displayUpdateInterval = 0.3;
    private boolean digitalsShowLabels = true;
    private boolean showStandardRMS = true;
    private boolean displayHostTime = false;

    private boolean isLiveCaching = true;
    private boolean isStatsCaching = true;
    private boolean isDisplayCaching = true;

    private boolean isSparseDigitalStorage = true;

    private boolean showUSBDevicesCheck = true;

    private String loggingLevel;
    private String logViewerDirectory;

    /**
     * Final, so the list object is never replaced. Only its contents change, and they are meant to
     * be x, y, width and height in that order.
     */
    private final List<String> closingWindowProperties = new ArrayList<>();

    private boolean notifications_recordingCleanup = true;

    private long lastFWUpdateCheckUTC_S = 0;

    /**
     * Where the update check reads the latest version: a text file whose first line is the
     * version number and whose second line, if any, is the download page.
     */
    private String updateCheckAddress = "http://127.0.0.1:9781/qps/latest-version.txt";

    /**
     * The server the firmware look-up and downloads go to.
     */
    private String firmwareServerAddress = "http://127.0.0.1:9781/firmware";

    private boolean hasWhatsNewWindowBeenShown = false;

    private Map<String, String> appFontsXml = new HashMap<>();

    private double hoverOpacity = 0.2;
    private boolean showMemoryUsage = false;

    /**
     * The field shares its type's name, so inside this class StatsGridProperties here refers to
     * the field.
     */
    @XmlElement(name="statisticsGrid")
    public StatsGridProperties getStatsGridProperties(){ return this.StatsGridProperties;}

    public void setStatsGridProperties(StatsGridProperties statsGridProperties){
        this.StatsGridProperties = statsGridProperties;
    }

    public String getArchiveRoot() {
        return archiveRoot;
    }

    public void setArchiveRoot(String archiveRoot) {
        this.archiveRoot = archiveRoot;
    }

    public String getPreviousUserDirectory() {
        return previousUserDirectory;
    }

    public void setPreviousUserDirectory(String previousUserDirectory) {
        this.previousUserDirectory = previousUserDirectory;
    }

    /**
     * JAXB needs a public no-argument constructor to create the object while unmarshalling. Every
     * setting keeps its initializer default until a setter overwrites it.
     */
    public qpsProperties(){}
    public String getFileDirectory(){
        return this.fileDirectory;
    }
    public void setFileDirectory(String fileDirectory){
        this.fileDirectory = fileDirectory;
    }

    /**
     * Returns "x y width height" as whole numbers. Nothing computed here is written back into the
     * list, so the fallback is rebuilt on every call until the setter stores four entries. A
     * non-numeric entry makes Double.parseDouble throw NumberFormatException.
     */
    @XmlElement(name="closingWindowProperties")
    public String getClosingWindowProperties() throws NumberFormatException {
        int x, y, w, h;

        String s;
        // Any size other than four counts as incomplete, including the empty list of a fresh
        // object and the partial list a failed setter call leaves.
        if( closingWindowProperties.size() != 4 ) { //  might be brand new, or might've been fiddled with
            //default to sane values
            var screen = Screen.getPrimary();
            // Visual bounds exclude areas such as taskbars. For bounds at (0, 0) of 1920 × 1040,
            // the string is "0 0 1920 1040".
            var bounds = screen.getVisualBounds();
            x = (int)bounds.getMinX();
            y = (int)bounds.getMinY();
            w = (int)bounds.getWidth();
            h = (int)bounds.getHeight();
            s = x + " " + y + " " + w + " " + h;
        }
        else{
            // The (int) cast truncates toward zero, so "12.7" becomes 12 and "-3.9" becomes -3.
            x = (int)Double.parseDouble(closingWindowProperties.get(0));
            y = (int)Double.parseDouble(closingWindowProperties.get(1));
            w = (int)Double.parseDouble(closingWindowProperties.get(2));
            h = (int)Double.parseDouble(closingWindowProperties.get(3));

            s = x + " " + y + " " + w + " " + h;
        }
        return s;
    }

    /**
     * Splits on single spaces and stores the first four tokens as strings without parsing them, so
     * bad numbers only surface in the getter. Extra tokens are ignored. "1  2 3 4", with a double
     * space, stores "1", "", "2", "3", and the getter's parse of "" then throws
     * NumberFormatException.
     */
    public void setClosingWindowProperties(String xywh){
        String[] sArray = xywh.split(" ");
        // Clearing first makes repeated calls replace the bounds rather than append. With fewer
        // than four tokens, indexing throws ArrayIndexOutOfBoundsException after clearing. The
        // list is left shorter than four, so the getter falls back to the screen bounds.
        this.closingWindowProperties.clear();
        this.closingWindowProperties.add(sArray[0]);
        this.closingWindowProperties.add(sArray[1]);
        this.closingWindowProperties.add(sArray[2]);
        this.closingWindowProperties.add(sArray[3]);
    }

    @XmlElement(name="windowBehaviourOnStartup")
    public String getWindowBehaviourOnStartup(){ return this.windowBehaviourOnStartup; }

    public void setWindowBehaviourOnStartup(String behavior){ this.windowBehaviourOnStartup = behavior; }

    @XmlElement(name="recordingCleanup")
    public boolean getNotifications_recordingCleanup() {  return this.notifications_recordingCleanup; }

    public void setNotifications_recordingCleanup(boolean recordingCleanup){ this.notifications_recordingCleanup = recordingCleanup; }

    @XmlElement(name = "lastFWUpdateCheckUTC_S")
    public long getlastFWUpdateCheckUTC_S() { return lastFWUpdateCheckUTC_S; }

    public void setlastFWUpdateCheckUTC_S(long lastFWUpdateCheckUTC_S) { this.lastFWUpdateCheckUTC_S = lastFWUpdateCheckUTC_S; }

    @XmlElement(name = "updateCheckAddress")
    public String getUpdateCheckAddress() { return updateCheckAddress; }

    public void setUpdateCheckAddress(String updateCheckAddress) { this.updateCheckAddress = updateCheckAddress; }

    @XmlElement(name = "FirmwareServerAddress")
    public String getFirmwareServerAddress() { return firmwareServerAddress; }

    public void setFirmwareServerAddress(String firmwareServerAddress) { this.firmwareServerAddress = firmwareServerAddress; }

    /**
     * An instance getter and setter over the static field, so the element written for one instance
     * reflects the last value set through any instance.
     */
    @XmlElement(name = "imageFormat")
    public String getImageFormatStr() {
        return imageFormatStr;
    }

    public void setImageFormatStr(String imageFormatStr) {
        qpsProperties.imageFormatStr = imageFormatStr;
    }


    /**
     * Returns the live property for binding and listeners. getxAxisMode and setxAxisMode go
     * through it, so a set made via setxAxisMode notifies those listeners.
     */
    @XmlTransient
    public ObjectProperty<XAxisModes> getxAxisModeProperty() {
        return xAxisModeProperty;
    }
    public XAxisModes getxAxisMode() {
        return getxAxisModeProperty().get();
    }
    public void setxAxisMode(XAxisModes xAxisMode) {
        this.getxAxisModeProperty().set(xAxisMode);
    }

    /**
     * Both accessors delegate to xAxisTimeUnitsProperty, so a set made here reaches any binding on
     * that property.
     */
    public TimeUnit.TimeUnits getxAxisTimeUnits() { return xAxisTimeUnitsProperty.get(); }
    public void setxAxisTimeUnits(TimeUnit.TimeUnits xAxisTimeUnits) { xAxisTimeUnitsProperty.set(xAxisTimeUnits); }

    @XmlTransient
    public ObjectProperty<TimeUnit.TimeUnits> getxAxisTimeUnitsProperty() {
        return xAxisTimeUnitsProperty;
    }

    public int getxAxisTimePrecision() { return xAxisTimePrecision; }
    public void setxAxisTimePrecision(int xAxisTimePrecision) { this.xAxisTimePrecision = xAxisTimePrecision; }

    public int getyAxisPrecision() {
        return yAxisPrecision;
    }

    public void setyAxisPrecision(int yAxisPrecision) {
        this.yAxisPrecision = yAxisPrecision;
    }

    /**
     * Writes through the BooleanProperty so listeners see the change. The property's value
     * defaults to false.
     */
    public void setxAxisDisplayAsHHMMSS(boolean xAxisDisplayAsHHMMSS) {
        this.getxAxisDisplayAsHHMMSSProperty().set(xAxisDisplayAsHHMMSS);
    }
    public boolean getxAxisDisplayAsHHMMSS() {
        return this.getxAxisDisplayAsHHMMSSProperty().get();
    }

    @XmlTransient
    public BooleanProperty getxAxisDisplayAsHHMMSSProperty() {
        return xAxisDisplayAsHHMMSSProperty;
    }

    /**
     * Defaults to EndRecordingAction.DELETE.
     */
    public EndRecordingAction getEndRecordingAction() {
        return endRecordingAction;
    }

    public void setEndRecordingAction(EndRecordingAction endRecordingAction) {
        this.endRecordingAction = endRecordingAction;
    }
    public long getMinimumFreeSpace() { return minimumFreeSpace; }

    public void setMinimumFreeSpace(long minimumFreeSpace) { this.minimumFreeSpace = minimumFreeSpace; }

    /**
     * The value is whatever was last stored in dirSizeLimit_KB, with no conversion in either
     * direction.
     */
    public long getDirSizeLimit() { return dirSizeLimit_KB; }

    public void setDirSizeLimit(long dirSizeLimit) { this.dirSizeLimit_KB = dirSizeLimit; }

    public int getMaxUndeletedRecordings() {
        return maxUndeletedRecordings;
    }

    public void setMaxUndeletedRecordings(int maxUndeletedRecordings) {
        this.maxUndeletedRecordings = maxUndeletedRecordings;
    }

    public UserMessageDialog.DialogShowBehaviour getUndeletedRecordingLimitNotificationBehaviour() {
        return undeletedRecordingLimitNotificationBehaviour;
    }

    public void setUndeletedRecordingLimitNotificationBehaviour(UserMessageDialog.DialogShowBehaviour undeletedRecordingLimitNotificationBehaviour) {
        this.undeletedRecordingLimitNotificationBehaviour = undeletedRecordingLimitNotificationBehaviour;
    }

    public int getMaxBitCount(){
        return this.maxBitCount;
    }

    public void setMaxBitCount(int maxBitCount){
        this.maxBitCount = maxBitCount;
    }

    /**
     * Starts as a fresh CSVOptions, so getCsvOptions returns non-null unless null is passed to
     * setCsvOptions.
     */
    private CSVOptions csvOptions = new CSVOptions();
    @XmlElement(name="csvSaveOptions")
    public CSVOptions getCsvOptions() {
        return csvOptions;
    }
    public void setCsvOptions(CSVOptions csvOptions) {
        this.csvOptions = csvOptions;
    }

    /**
     * Starts as an empty new RecentRecordings. An unmarshalled RecentRecordings element can
     * replace it through the setter.
     */
    private RecentRecordings recentRecordings = new RecentRecordings();
    @XmlElement(name = "RecentRecordings")
    public RecentRecordings getRecentRecordings() {
        return recentRecordings;
    }
    public void setRecentRecordings(RecentRecordings recentRecordings) {
        this.recentRecordings = recentRecordings;
    }

    /**
     * Same pattern as recentRecordings: starts as a fresh RecentIPAddresses and is replaced only
     * through setRecentIPAddresses.
     */
    private RecentIPAddresses recentIPAddresses = new RecentIPAddresses();
    @XmlElement(name = "RecentIPAddresses")
    public RecentIPAddresses getRecentIPAddresses() {
        return recentIPAddresses;
    }
    public void setRecentIPAddresses(RecentIPAddresses recentIPAddresses) {
        this.recentIPAddresses = recentIPAddresses;
    }

    /**
     * Replaces any existing grid settings with a new default StatsGridProperties, discarding
     * whatever was loaded.
     */
    public void initStatsGridProperties(){
        this.setStatsGridProperties( new StatsGridProperties());
    }

    @XmlElement(name="RecordingDirectory")
    public String getRecordingDirectory() {
        return recordingDirectory;
    }

    /**
     * Changes only recordingDirectory; archiveRoot keeps its own value.
     */
    public void setRecordingDirectory(String recordingDirectory) {
        this.recordingDirectory = recordingDirectory;
    }

    @XmlElement(name = "displayValuePrecision")
    public int getDisplayValuePrecision() {
        return displayValuePrecision;
    }

    public void setDisplayValuePrecision(int displayValuePrecision) {
        this.displayValuePrecision = displayValuePrecision;
    }

    @XmlElement(name = "displayUpdateInterval")
    public double getDisplayUpdateInterval() {
        return displayUpdateInterval;
    }

    /**
     * Stored as given, with no range check. The default is 0.3.
     */
    public void setDisplayUpdateInterval( double displayUpdateInterval ){
        this.displayUpdateInterval = displayUpdateInterval;
    }

    public boolean getDigitalsShowLabels(){
        return digitalsShowLabels;
    }

    public void setDigitalsShowLabels(boolean digitalsShowLabels){
        this.digitalsShowLabels = digitalsShowLabels;
    }

    public void setDisplayHostTime(boolean displayHostTime){
        this.displayHostTime = displayHostTime;
    }

    @XmlElement(name = "displayHostTime")
    public boolean getDisplayHostTime(){ return this.displayHostTime;}

    public boolean getShowStandardRMS(){return showStandardRMS;}
    public void setShowStandardRMS(boolean showStandardRMS){this.showStandardRMS = showStandardRMS;}

    public boolean getIsLiveCaching() { return isLiveCaching; }
    public void setIsLiveCaching( boolean isLiveCaching ) { this.isLiveCaching = isLiveCaching; }

    public boolean getIsStatsCaching() { return isStatsCaching; }
    public void setIsStatsCaching( boolean isStatsCaching ) { this.isStatsCaching = isStatsCaching; }

    public boolean getIsDisplayCaching() { return isDisplayCaching; }
    public void setIsDisplayCaching( boolean isDisplayCaching ) { this.isDisplayCaching = isDisplayCaching; }

    @XmlElement(name = "isSparseDigitalStorage")
    public boolean getIsSparseDigitalStorage() { return isSparseDigitalStorage; }
    public void setIsSparseDigitalStorage( boolean isSparseDigitalStorage ) { this.isSparseDigitalStorage = isSparseDigitalStorage; }

    public boolean getShowUSBDevicesCheck() { return showUSBDevicesCheck; }
    public void setShowUSBDevicesCheck(boolean showUSBDevicesCheck) { this.showUSBDevicesCheck = showUSBDevicesCheck; }

    @XmlElement(name = "loggingLevel")
    public String getLoggingLevel() { return loggingLevel; }
    public void setLoggingLevel(String loggingLevel) { this.loggingLevel = loggingLevel; }

    @XmlElement(name = "logViewerDirectory")
    public String getLogViewerDirectory() { return logViewerDirectory; }
    public void setLogViewerDirectory(String logViewerDirectory) { this.logViewerDirectory = logViewerDirectory; }

    @XmlElement(name = "hasWhatsNewWindowBeenShown")
    public boolean getHasWhatsNewWindowBeenShown(){ return hasWhatsNewWindowBeenShown; }
    public void setHasWhatsNewWindowBeenShown(boolean value){ hasWhatsNewWindowBeenShown = value; }

    /**
     * Overrides the home-relative default built at construction.
     */
    @XmlElement(name="recordingProfileDirectory")
    public String getRecordingProfileDirectory() {return recordingProfileDirectory;}
    public void setRecordingProfileDirectory(String newDir) {recordingProfileDirectory = newDir;}

    /**
     * Defaults to the empty string rather than null.
     */
    @XmlElement(name = "defaultCSVDirectory")
    public String getDefaultCSVDirectory() { return defaultCSVDirectory; }

    public void setDefaultCSVDirectory(String defaultCSVDirectory) { this.defaultCSVDirectory = defaultCSVDirectory; }

    /**
     * Marshalled under the element name "fontSizes". Starts as an empty HashMap, and the setter
     * replaces the whole map rather than merging entries.
     */
    @XmlElement(name = "fontSizes")
    public Map<String, String> getAppFontsXml() {
        return appFontsXml;
    }

    public void setAppFontsXml(Map<String, String> appFontsXml) {
        this.appFontsXml = appFontsXml;
    }
    
    /**
     * Defaults to 0.2 and is stored without clamping.
     */
    @XmlElement(name = "hoverOpacity")
    public double getHoverOpacity() { return hoverOpacity; }
    public void setHoverOpacity(double hoverOpacity) { this.hoverOpacity = hoverOpacity; }
    
    /**
     * Uses the "is" prefix that JavaBeans allows for boolean getters, while the other booleans
     * here use "get".
     */
    @XmlElement(name = "showMemoryUsage")
    public boolean isShowMemoryUsage() { return showMemoryUsage; }
    public void setShowMemoryUsage(boolean showMemoryUsage) { this.showMemoryUsage = showMemoryUsage; }
}
