/*
 * Holds the application's settings as a lazily created, process-wide singleton. On first use it
 * builds default settings, creates the recording, profile and per-version configuration
 * directories, seeds the user's XML settings file from the copy in the application directory, and
 * loads that file through JAXB into AppPropertiesData. Most accessors forward to the loaded
 * qpsProperties object, so changes made through them stay in memory until saveAppProperties writes
 * the whole AppPropertiesData back to the same file. Runtime-only values never reach that save
 * path: server filter names, port overrides, logging switches, startup checks and the recording
 * start time. Construction order matters, because defaults must exist before directories are read
 * from them, and the configuration root must be known before the XML path can be formed.
 */
package properties;

import CCS.ConnectionOptions;
import CCS.RecentIPAddresses;

import IO.QISServerConnectionBlock;

import command.CmdStruct;

import appBase.AppVersion;

import application.KeyEventUtils;
import application.RecentRecordings;
import application.qpsMainData;
import application.userMessages.UserMessageDialog;

import axis.XAxisModes;

import com.quarch.qc.utils.TimeUnit;

import csvUtils.CSVOptions;

import externalInterface.TelnetServer;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.bind.Unmarshaller;
import jakarta.xml.bind.annotation.XmlTransient;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.stage.Stage;

import org.apache.logging.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import utils.CommonFiles;

/**
 A singleton class that combines the _default_ user properties, and
 current runtime properties and method to save and load to and from XML
 */
public final class AppProperties {
    private static final Logger LOGGER = LoggerFactory.getLogger(AppProperties.class);
    /**
     * Volatile so that a thread reading a non-null value in getInstance's unsynchronized first
     * check also sees the fully constructed object, not a partly initialised one.
     */
    private static volatile AppProperties instance = null;
    /**
     * Base name of the settings file; propertyXMLFileFullPathFor appends ".properties.xml" to it,
     * for both the master copy and the user copy.
     */
    private static final String propsFileName = AppVersion.getAppNameAsFileName("");
    /**
     The maximum number of data records per file (no limit)
     */
    public static final long maxDataRecordsPerFile = Long.MAX_VALUE;
    /**
     A handy set of static file properties
     */
    public static final String magicFileName = "qpsArchive.txt";
    public static final String filesSetIDNameString = "QPS Recording";
    public static final String filesSetIDExt = "qps";
    public static final String idxExtension = "dat";
    public static final String fileSeparator = File.separator;
    public static final String MAIN_CHARTNameString = "MainChart";
    public static final String TIMELINENameString = "Timeline";
    /**
     * One viewer object, created when the class loads and returned to every caller of
     * getQpsLogviewer, so all callers share its state.
     */
    private static final QPSLogviewer qpsLogviewer = new QPSLogviewer();
    public static final String defaultDeviceConfigFileName = "default.xml";
    /**
     * Public, static and observable, so any code can reorder this list and listeners see the
     * change; the static block below fixes only the starting order.
     */
    public final static ObservableList<ConnectionOptions> connectionPriority =
            FXCollections.observableArrayList();

    static {
        // Insertion order gives the starting priority: USB first, then TCP, then REST.
        connectionPriority.add(ConnectionOptions.USB);
        connectionPriority.add(ConnectionOptions.TCP);
        connectionPriority.add(ConnectionOptions.REST);
    }

    // The data maintained in the XML
    private AppPropertiesData appPropertiesData;

    // This is the qpsProperties entry within the appPropertiesData, so
    // we can refer to it directly here without having to keep doing
    // appPropertiesData.defaultProperties.getWhatever
    private qpsProperties defaultProperties;
    // paths
    private String nextRecordingRootPath = null;
    /**
     * Stays null until setDirectoriesAndFiles runs in the constructor; every path derived from it
     * (XML file, colors, imported breaker configs) depends on that having happened.
     */
    private String applicationConfigRootPath = null;
    private String applicationLOGViewerFilesPath = null;
    // internal use
    private boolean qisSameLogging = false;
    /**
     * These two flags start false and only become true through setQisPort and setQisRestPort, so
     * they record whether an override was ever applied during this run.
     */
    private boolean isQisPortSpecified = false;
    private boolean isQisRestPortSpecified = false;
    /**
     * Returned by getQisRestPort until setQisRestPort replaces it; unlike the TCP port, it is kept
     * here rather than in another class.
     */
    private int qisRestPort = 9780;

    // system status
    private final List<StartupCheck> startupChecks = new ArrayList<>();

    /**
     * Filled by populateFilterNames and never cleared, so names accumulate across repeated calls
     * in the order they were first seen.
     */
    private final List<String> filterNames = new ArrayList<>();
    /**
     * Maps each filter name to the text after its colon in the server response; a repeated name
     * overwrites the earlier value.
     */
    private final Map<String, String> filterMap = new HashMap<>();
    // Application Font management
    private final AppFonts appFonts = new AppFonts();
    // KeyEvent handling
    private final KeyEventUtils keyEventUtils = new KeyEventUtils();
    // RecordingStatProperties management
    private final RecordingStatPropertiesManager recordingStatPropertiesManager = new RecordingStatPropertiesManager();

    /**
     * The time at which the recording started
     */
    private long recordingStartDateTime_nS = -1;

    // logging switches
    private boolean consoleLogging = false;
    /**
     * Like consoleLogging, this switch lives only in this object and is not part of the saved XML.
     */
    private boolean commandLogging = false;

    /**
     The private constructor
     */
    private AppProperties() {
        // The order is required. setDefaults creates defaultProperties, which
        // setDirectoriesAndFiles reads the recording and profile paths from.
        // setDirectoriesAndFiles fixes applicationConfigRootPath and seeds the user XML file,
        // which loadAppProperties then reads and uses to replace defaultProperties.
        setDefaults();
        setDirectoriesAndFiles();
        loadAppProperties();
    }

    /**
     * Runs before the XML is loaded, so the recording and profile paths come from a freshly
     * constructed qpsProperties, not from the user's saved file. Any directory that cannot be
     * created, or a failed copy, throws IllegalStateException out of the constructor.
     */
    private void setDirectoriesAndFiles() {
        String userHome = System.getProperty("user.home");
        // Recording directory from the default properties, created if missing
        this.nextRecordingRootPath = defaultProperties.getRecordingDirectory();
        File recordingDirectoryFile = new File(nextRecordingRootPath);
        if (!recordingDirectoryFile.exists()) {
            boolean success = recordingDirectoryFile.mkdirs();
            if (!success) {
                LOGGER.error("Could not create default recording directory");
                // Because the exception leaves the constructor, getInstance never assigns the
                // instance, so a later getInstance call retries the whole setup.
                throw new IllegalStateException("Unable to setup default directories");
            }
        }
        // Profiles directory from the default properties, created if missing
        String userProfilesDirectoryPath = defaultProperties.getRecordingProfileDirectory();
        File profilesDirectoryFile = new File(userProfilesDirectoryPath);
        if (!profilesDirectoryFile.exists()) {
            boolean success = profilesDirectoryFile.mkdirs();
            if (!success) {
                LOGGER.error("Could not create default profiles directory");
                throw new IllegalStateException("Unable to setup default directories");
            }
        }

        // Chooses the configuration root by platform. On Windows it is
        // <home>/AppData/Local/Quarch/<app name>/<version>; elsewhere it is <home>/.quarch/<app
        // name>/<version>. The version is part of the path, so each version keeps its own settings
        // file.
        if (System.getProperty("os.name").contains("Windows")) {
            applicationConfigRootPath = Paths.get(userHome, "AppData", "Local", "Quarch",
                    AppVersion.getAppNameAsFileName("_"),
                    AppVersion.getAppVersion()).toString();
        } else { // non-Windows systems
            applicationConfigRootPath = Paths.get(userHome, ".quarch",
                    AppVersion.getAppNameAsFileName("_"),
                    AppVersion.getAppVersion()).toString();
        }
        File applicationPreferencesDirectory = new File(applicationConfigRootPath);
        if (!applicationPreferencesDirectory.exists()) {
            boolean success = applicationPreferencesDirectory.mkdirs();
            if (!success) {
                LOGGER.error("Could not create default prefs directory");
                throw new IllegalStateException("Unable to setup default directories");
            }
        }
        // the "master" copy of the prefs file is in the application directory.
        // copy it to the running config, but only when no running config exists
        try {
            // The master file sits in the application directory and is copied only when the user
            // copy is absent. This keeps earlier user edits, and it avoids Files.copy, which
            // without replace options fails when the target exists.
            File defaultPrefsFile = new File(propertyXMLFileFullPathFor(CommonFiles.getApplicationDirectoryPath()));
            File userPrefsFile = new File(propertyXMLFileFullPath());
            if (defaultPrefsFile.exists() && !userPrefsFile.exists()) {
                Files.copy(defaultPrefsFile.toPath(), userPrefsFile.toPath());
            }
        } catch (IOException e) {
            LOGGER.error("Could not create default preferences");
            throw new IllegalStateException("Unable to setup default preferences");
        }
        // The QPSLOGViewer Files: default to ~/LogViewer/
        if (applicationLOGViewerFilesPath == null) {
            applicationLOGViewerFilesPath = Paths.get(userHome, "LogViewer").toString();
        }
    }

    /**
     * Application configuration directory root
     *
     * @return Application configuration directory root path
     */
    public String getApplicationConfigRootPath() {
        return applicationConfigRootPath;
    }

    public String getNextRecordingRootPath() {
        return nextRecordingRootPath;
    }

    public void setNextRecordingRootPath(String newUserRWDirectoryPath) {
        this.nextRecordingRootPath = newUserRWDirectoryPath;
    }

    public String getApplicationLOGViewerFilesPath() {
        return applicationLOGViewerFilesPath;
    }

    /**
     * Get the XML filename for the given path
     *
     * @param path Path to the application preferences directory
     * @return Fully qualified filenmame and path
     */
    private static String propertyXMLFileFullPathFor(String path) {
        // Joins the directory, separator and base name; for a directory D it yields
        // D/<propsFileName>.properties.xml (with the platform separator).
        return path + File.separator + propsFileName + ".properties.xml";
    }
    /**
     * Get the XML filename in the application configuration directory
     *
     * @return Fully qualified filenmame and path
     */
    private String propertyXMLFileFullPath() {
        return propertyXMLFileFullPathFor(applicationConfigRootPath);
    }

    /**
     * Set all default properties, calculate derived properties
     */
    private void setDefaults() {
        // Reuses an existing object when there is one. When validateProperties calls this after
        // loading a file with no defaultProperties entry, the field was just copied as null from
        // the loaded data, so a fresh qpsProperties is created.
        if (defaultProperties == null) {
            defaultProperties = new qpsProperties();
        }
        // Now, calculate derived properties
        defaultProperties.setArchiveRoot("f:\\");
        // Reads the archive root back after setting it, so the file directory starts as the same
        // "f:\\" value. validateProperties may later replace the archive root but leaves the file
        // directory as it is.
        defaultProperties.setFileDirectory(defaultProperties.getArchiveRoot());
        defaultProperties.setxAxisMode(XAxisModes.ABSOLUTE);
    }

    /**
     * Get the singleton instance.  Create it if necessary
     *
     * @return the singleton instance of AppProperties
     */
    public static AppProperties getInstance() {
        // Double-checked locking: the unsynchronized test skips the lock once the instance exists,
        // and the second test inside the lock stops two threads that both saw null from each
        // constructing one.
        if (instance == null) {
            synchronized (AppProperties.class) {
                if (instance == null) {
                    instance = new AppProperties();
                }
            }
        }
        return instance;
    }

    /**
     * Check that the properties contain everything they should contain
     */
    private void validateProperties() {
        // Fills gaps left by unmarshalling: a missing data object or a missing defaultProperties
        // entry gets defaults, then the archive root and stats grid are checked.
        if (appPropertiesData == null) {
            appPropertiesData = new AppPropertiesData();
        }
        if (appPropertiesData.defaultProperties == null) {
            setDefaults();
            appPropertiesData.defaultProperties = defaultProperties;
        }

        // Verify that the data archive root is valid, and set it to the default location if not
        File dir = new File(getArchiveRoot());
        // Falls back to the common default recording path when the stored archive root does not
        // exist or is not writable, for example a drive letter that is absent on this machine.
        if (!dir.exists() || !dir.canWrite()) {
            String archiveRoot = CommonFiles.getDefaultRecordingPath().toString();
            setArchiveRoot(archiveRoot);
        }

        // Stats Grid
        if (null == appPropertiesData.defaultProperties.getStatsGridProperties()) {
            appPropertiesData.defaultProperties.initStatsGridProperties();
        }
    }

    /**
     * Load in the properties from the XML file
     */
    private void loadAppProperties() {
        // Load the properties from the XML file, that will only have JAXB data
        this.loadFromXMLPropFile();
        // Now add the default items that can't be represented by JAXB
        this.validateProperties();
    }

    /**
     * Save off the properties to the XML file
     */
    public void saveAppProperties() {
        this.saveToXMLPropFile();
    }

    /**
     * Load the XML from disk and set it for use
     */
    public void loadFromXMLPropFile() {
        // Throws IllegalStateException when the user file is missing, which in the constructor
        // happens when neither a user copy nor a master copy existed. Called later, it replaces
        // appPropertiesData and defaultProperties wholesale, discarding unsaved setter changes,
        // and it does not run validateProperties, so defaults are not filled in on that path.
        try {
            File file = new File(propertyXMLFileFullPath());
            if (!file.exists()) {
                LOGGER.error("File [{}] not found", file.getAbsolutePath());
                throw new IllegalStateException("Application properties file not found");
            }
            JAXBContext jaxbContext = JAXBContext.newInstance(AppPropertiesData.class);
            Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
            appPropertiesData = (AppPropertiesData) jaxbUnmarshaller.unmarshal(file);
            // May be null if the XML has no defaultProperties element; in the constructor path
            // validateProperties handles that straight after.
            defaultProperties = appPropertiesData.defaultProperties;
        } catch (JAXBException e) {
            LOGGER.error("Error loading application properties from XML", e);
            throw new IllegalStateException("Unable to load application properties", e);
        }
    }

    /**
     * Take what we currently have and write it out to the default filename
     */
    private void saveToXMLPropFile() {

        try {
            // Force the date to be present and pretty, then save it off
            Date date = new Date();
            // The pattern gives a 24-hour, year-first timestamp down to seconds, stored as text in
            // lastModified before marshalling.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            appPropertiesData.lastModified = sdf.format(date);
            // Puts the current settings object into the data when it is missing, so the file
            // written below always carries a defaultProperties entry.
            if (appPropertiesData.defaultProperties == null) {
                appPropertiesData.defaultProperties = defaultProperties;
            }
            JAXBContext jaxbContext = JAXBContext.newInstance(AppPropertiesData.class);
            Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
            jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
            // Overwrites the user XML file in the configuration directory; the master copy in the
            // application directory is never written.
            jaxbMarshaller.marshal(appPropertiesData, new File(propertyXMLFileFullPath()));
        } catch (JAXBException e) {
            LOGGER.error("Error saving application properties to XML", e);
            throw new IllegalStateException("Unable to save application properties");
        }
    }

    @XmlTransient
    public String getArchiveRoot() {
        return defaultProperties.getArchiveRoot();
    }

    public void setArchiveRoot(String archiveRoot) {
        defaultProperties.setArchiveRoot(archiveRoot);
    }

    @XmlTransient
    public String getPreviousUserDirectory() {
        return defaultProperties.getPreviousUserDirectory();
    }

    public void setPreviousUserDirectory(String previousUserDirectory) {
        defaultProperties.setPreviousUserDirectory(previousUserDirectory);
    }

    @XmlTransient
    public String getRecordingProfileDirectoryPath() {
        return defaultProperties.getRecordingProfileDirectory();
    }

    public void setRecordingProfileDirectoryPath(String recordingProfileDirectoryPath) {
        defaultProperties.setRecordingProfileDirectory(recordingProfileDirectoryPath);
    }

    @XmlTransient
    public String getDefaultCSVDirectory() {
        return defaultProperties.getDefaultCSVDirectory();
    }

    public void setDefaultCSVDirectory(String defaultCSVDirectory) {
        defaultProperties.setDefaultCSVDirectory(defaultCSVDirectory);
    }

    @XmlTransient
    public String getFileDirectory() {
        return defaultProperties.getFileDirectory();
    }

    public void setFileDirectory(String fileDirectory) {
        defaultProperties.setFileDirectory(fileDirectory);
    }

    /**
     * Asks the connected server for its filters and merges the reply into filterNames and
     * filterMap. It reads cmdStruct.response right after executeCommand returns, so it relies on
     * that call filling the response before returning.
     */
    public void populateFilterNames() {

        String cmdStr = "$get filters";
        CmdStruct cmdStruct = new CmdStruct(cmdStr);
        qpsMainData.getQisIO().getConnectionBlock().getConnection().executeCommand(cmdStruct);

        // Any occurrence of "FAIL" in the first response line skips parsing entirely, leaving
        // filters from earlier calls unchanged.
        if (!cmdStruct.response.getFirst().contains("FAIL")) {
            // The line is split on commas, then each entry on colons. For "f1:10,f2:20,bad" the
            // names become f1 and f2 with values "10" and "20", and "bad" is skipped because it
            // does not split into exactly two parts.
            String[] response = cmdStruct.response.getFirst().split(",");
            for (String header : response) {
                String[] parts = header.split(":");
                if (parts.length == 2) {
                    String name = parts[0].trim();
                    String sampleRate = parts[1].trim();

                    // The list stays free of duplicates, while the map put below always runs, so a
                    // repeated name keeps its first list position but takes the latest value.
                    if (!filterNames.contains(name)) {
                        filterNames.add(name);
                    }

                    filterMap.put(name, sampleRate);
                }
            }
        }
    }

    /**
     * Returns the live list rather than a copy, so callers see later additions, and any change
     * they make alters this object's state.
     */
    public List<String> getFilterNames() {
        return filterNames;
    }

    public Map<String, String> getFilterMap() {
        return filterMap;
    }

    // ImageFormatStr
    @XmlTransient
    public String getImageFormatStr() {
        return defaultProperties.getImageFormatStr();
    }

    public void setImageFormatStr(String imageFormatStr) {
        defaultProperties.setImageFormatStr(imageFormatStr);
    }

    // xAxisTimePrecision
    @XmlTransient
    public int getxAxisTimePrecision() {
        return defaultProperties.getxAxisTimePrecision();
    }

    public void setxAxisTimePrecision(int xAxisTimePrecision) {
        defaultProperties.setxAxisTimePrecision(xAxisTimePrecision);
    }

    // yAxisPrecision
    @XmlTransient
    public int getyAxisPrecision() {
        return defaultProperties.getyAxisPrecision();
    }

    public void setyAxisPrecision(int yAxisPrecision) {
        defaultProperties.setyAxisPrecision(yAxisPrecision);
    }

    // xAxisModeProperty
    @XmlTransient
    public ObjectProperty<XAxisModes> getxAxisModeProperty() {
        return defaultProperties.getxAxisModeProperty();
    }

    // xAxisMode
    @XmlTransient
    public XAxisModes getxAxisMode() {
        return defaultProperties.getxAxisMode();
    }

    // getxAxisTimeUnits
    @XmlTransient
    public TimeUnit.TimeUnits getxAxisTimeUnits() {
        return defaultProperties.getxAxisTimeUnits();
    }

    public void setxAxisTimeUnits(TimeUnit.TimeUnits xAxisTimeUnits) {
        defaultProperties.setxAxisTimeUnits(xAxisTimeUnits);
    }

    public void setDisplayHostTime(boolean displayHostTime) {
        defaultProperties.setDisplayHostTime(displayHostTime);
    }

    public boolean getDisplayHostTime() {
        return defaultProperties.getDisplayHostTime();
    }

    // getxAxisTimeUnitsProperty
    @XmlTransient
    public ObjectProperty<TimeUnit.TimeUnits> getxAxisTimeUnitsProperty() {
        return defaultProperties.getxAxisTimeUnitsProperty();
    }

    // xAxisDisplayAsHHMMSS
    @XmlTransient
    public void setxAxisDisplayAsHHMMSS(boolean xAxisDisplayAsHHMMSS) {
        defaultProperties.setxAxisDisplayAsHHMMSS(xAxisDisplayAsHHMMSS);
    }

    public boolean getxAxisDisplayAsHHMMSS() {
        return defaultProperties.getxAxisDisplayAsHHMMSS();
    }

    // xAxisDisplayAsHHMMSSProperty
    @XmlTransient
    public BooleanProperty getxAxisDisplayAsHHMMSSProperty() {
        return defaultProperties.getxAxisDisplayAsHHMMSSProperty();
    }

    // getEndRecordingAction
    @XmlTransient
    public EndRecordingAction getEndRecordingAction() {
        return defaultProperties.getEndRecordingAction();
    }

    public void setEndRecordingAction(EndRecordingAction endRecordingAction) {
        defaultProperties.setEndRecordingAction(endRecordingAction);
    }

    // getMinimumFreeSpace
    public long getMinimumFreeSpace() {
        return defaultProperties.getMinimumFreeSpace();
    }

    public void setMinimumFreeSpace(long minimumFreeSpace) {
        defaultProperties.setMinimumFreeSpace(minimumFreeSpace);
    }

    // dirSizeLimit
    public long getDirSizeLimit_KB() {
        return defaultProperties.getDirSizeLimit();
    }

    public void setDirSizeLimit_KB(long dirSizeLimit_KB) {
        defaultProperties.setDirSizeLimit(dirSizeLimit_KB);
    }

    // getMaxUndeletedRecordings
    public int getMaxUndeletedRecordings() {
        return defaultProperties.getMaxUndeletedRecordings();
    }

    public void setMaxUndeletedRecordings(int maxUndeletedRecordings) {
        defaultProperties.setMaxUndeletedRecordings(maxUndeletedRecordings);
    }

    public UserMessageDialog.DialogShowBehaviour getUndeletedRecordingLimitNotificationBehaviour() {
        return defaultProperties.getUndeletedRecordingLimitNotificationBehaviour();
    }

    public void setUndeletedRecordingLimitNotificationBehaviour(UserMessageDialog.DialogShowBehaviour undeletedRecordingLimitBehaviour) {
        defaultProperties.setUndeletedRecordingLimitNotificationBehaviour(undeletedRecordingLimitBehaviour);
    }

    // maxBitCount
    public int getMaxBitCount() {
        return defaultProperties.getMaxBitCount();
    }

    public void setMaxBitCount(int maxBitCount) {
        defaultProperties.setMaxBitCount(maxBitCount);
    }

    // csvOptions
    public void setCsvOptions(CSVOptions csvOptions) {
        defaultProperties.setCsvOptions(csvOptions);
    }

    // csvOptions
    public CSVOptions getCsvOptions() {
        return defaultProperties.getCsvOptions();
    }

    // IP Addresses
    public RecentIPAddresses getRecentIPAddresses() {
        return defaultProperties.getRecentIPAddresses();
    }

    public void setRecentIPAddresses(RecentIPAddresses recentIPAddresses) {
        defaultProperties.setRecentIPAddresses(recentIPAddresses);
    }

    // RecentRecordings
    public RecentRecordings getRecentRecordings() {
        return defaultProperties.getRecentRecordings();
    }

    public void setRecentRecordings(RecentRecordings recentRecordings) {
        defaultProperties.setRecentRecordings(recentRecordings);
    }

    // getDisplayValuePrecision
    public int getDisplayValuePrecision() {
        return defaultProperties.getDisplayValuePrecision();
    }

    public void setDisplayValuePrecision(int valuePrecision) {
        defaultProperties.setDisplayValuePrecision(valuePrecision);
    }

    // getDisplayUpdateInterval
    public double getDisplayUpdateInterval() {
        return defaultProperties.getDisplayUpdateInterval();
    }

    public void setDisplayUpdateInterval(double displayUpdateInterval) {
        defaultProperties.setDisplayUpdateInterval(displayUpdateInterval);
    }

    // digitalsShowLabels
    public boolean getDigitalsShowLabels() {
        return defaultProperties.getDigitalsShowLabels();
    }

    public void setDigitalsShowLabels(boolean digitalsShowLabels) {
        defaultProperties.setDigitalsShowLabels(digitalsShowLabels);
    }

    // showStandardRMS
    public boolean getShowStandardRMS() {
        return defaultProperties.getShowStandardRMS();
    }

    public void setShowStandardRMS(boolean showStandardRMS) {
        defaultProperties.setShowStandardRMS(showStandardRMS);
    }

    // isLiveCaching
    public boolean getIsLiveCaching() {
        return defaultProperties.getIsLiveCaching();
    }

    public void setIsLiveCaching(boolean isLiveCaching) {
        defaultProperties.setIsLiveCaching(isLiveCaching);
    }

    // isStatsCaching
    public boolean getIsStatsCaching() {
        return defaultProperties.getIsStatsCaching();
    }

    public void setIsStatsCaching(boolean isStatsCaching) {
        defaultProperties.setIsStatsCaching(isStatsCaching);
    }

    // isDisplayCaching
    public boolean getIsDisplayCaching() {
        return defaultProperties.getIsDisplayCaching();
    }

    public void setIsDisplayCaching(boolean isDisplayCaching) {
        defaultProperties.setIsDisplayCaching(isDisplayCaching);
    }

    // isSparseDigitalStorage
    public boolean getIsSparseDigitalStorage() {
        return defaultProperties.getIsSparseDigitalStorage();
    }

    public void setIsSparseDigitalStorage(boolean isSparseDigitalStorage) {
        defaultProperties.setIsSparseDigitalStorage(isSparseDigitalStorage);
    }

    // showUSBDevicesCheck
    public boolean getShowUSBDevicesCheck() {
        return defaultProperties.getShowUSBDevicesCheck();
    }

    public void setShowUSBDevicesCheck(boolean showUSBDevicesCheck) {
        defaultProperties.setShowUSBDevicesCheck(showUSBDevicesCheck);
    }

    /**
     * Parses the stored "x y w h" text as doubles and truncates each toward zero, so "10.7 20 800
     * 600" gives [10, 20, 800, 600]. A non-numeric token throws NumberFormatException, and fewer
     * than four tokens throws ArrayIndexOutOfBoundsException.
     */
    public int[] getClosingWindowProperties() throws NumberFormatException {

        String xywh = defaultProperties.getClosingWindowProperties();
        String[] sArray = xywh.split(" ");
        int[] iArray = new int[4];
        iArray[0] = (int) Double.parseDouble(sArray[0]);
        iArray[1] = (int) Double.parseDouble(sArray[1]);
        iArray[2] = (int) Double.parseDouble(sArray[2]);
        iArray[3] = (int) Double.parseDouble(sArray[3]);

        return iArray;
    }

    /**
     * Needs at least four elements and ignores any beyond the fourth; [10, 20, 800, 600] is stored
     * as "10 20 800 600", the format getClosingWindowProperties reads back.
     */
    public void setClosingWindowProperties(int[] xywh) {
        int x = xywh[0];
        int y = xywh[1];
        int w = xywh[2];
        int h = xywh[3];

        String sArray = x + " " + y + " " + w + " " + h;
        defaultProperties.setClosingWindowProperties(sArray);
    }

    public void setClosingWindowProperties(Stage stage) {
        // The casts truncate the stage's double geometry, so a width of 800.6 is saved as 800.
        int x = (int) stage.getX();
        int y = (int) stage.getY();
        int w = (int) stage.getWidth();
        int h = (int) stage.getHeight();

        setClosingWindowProperties(new int[]{x, y, w, h});
    }

    public String getWindowBehaviourOnStartup() {
        return defaultProperties.getWindowBehaviourOnStartup();
    }

    public void setWindowBehaviourOnStartup(String behavior) {
        defaultProperties.setWindowBehaviourOnStartup(behavior);
    }

    // notifications_recordingCleanup
    public boolean getNotifications_recordingCleanup() {
        return defaultProperties.getNotifications_recordingCleanup();
    }

    public void setNotifications_recordingCleanup(boolean recordingCleanup) {
        defaultProperties.setNotifications_recordingCleanup(recordingCleanup);
    }

    public String getUpdateCheckAddress() {
        return defaultProperties.getUpdateCheckAddress();
    }

    public void setUpdateCheckAddress(String updateCheckAddress) {
        defaultProperties.setUpdateCheckAddress(updateCheckAddress);
    }

    public String getFirmwareServerAddress() {
        return defaultProperties.getFirmwareServerAddress();
    }

    public void setFirmwareServerAddress(String firmwareServerAddress) {
        defaultProperties.setFirmwareServerAddress(firmwareServerAddress);
    }

    public long getlastFWUpdateCheckUTC_S() {
        return defaultProperties.getlastFWUpdateCheckUTC_S();
    }

    public void setlastFWUpdateCheckUTC_S(long lastFWUpdateCheckUTC_S) {
        defaultProperties.setlastFWUpdateCheckUTC_S(lastFWUpdateCheckUTC_S);
    }

    public boolean getHasWhatsNewWindowBeenShown() {
        return defaultProperties.getHasWhatsNewWindowBeenShown();
    }

    public void setHasWhatsNewWindowBeenShown(boolean value) {
        defaultProperties.setHasWhatsNewWindowBeenShown(value);
    }

    public QPSLogviewer getQpsLogviewer() {
        return qpsLogviewer;
    }

    public boolean getQisSameLogging() {
        return qisSameLogging;
    }

    public boolean isQisPortSpecified() {
        return isQisPortSpecified;
    }

    public boolean isQisRestPortSpecified() {
        return isQisRestPortSpecified;
    }

    public void setQisSameLogging(boolean loggingOn) {
        qisSameLogging = loggingOn;
    }

    // StatsGridProperties
    public StatsGridProperties getStatsGridProperties() {
        return defaultProperties.getStatsGridProperties();
    }

    public void setStatsGridProperties(StatsGridProperties statsGridProperties) {
        defaultProperties.setStatsGridProperties(statsGridProperties);
    }

    public RecordingStatPropertiesManager getRecordingStatPropertiesManager() {
        return recordingStatPropertiesManager;
    }

    /**
     * Derived from the configuration root, so it points inside the per-version directory, for
     * example <config root>/colors.
     */
    public String getMutableColorPropertiesDirectoryPath() {
        return applicationConfigRootPath + File.separator + "colors";
    }

    public String getImportedBreakerConfigsDirectoryPath() {
        return applicationConfigRootPath + File.separator + "imported_breaker_configs";
    }

    /**
     * Lists the file names in the device config directory that start with the part number's base,
     * ignoring case.
     */
    public static String[] getConfigFilesFor(String partNo) {
        File f = new File(CommonFiles.getApplicationDeviceConfigPath());
        String basePartNo = "";
        // The base is everything before the first hyphen, so "ABC123-02-1" gives "ABC123", and a
        // value with no hyphen is used whole. An empty part number gives an empty base, which
        // every file name matches.
        int pos = partNo.indexOf("-");
        if (pos < 0) {
            basePartNo = partNo;
        } else {
            basePartNo = partNo.substring(0, pos);
        }
        // Final so usable inside the inner class
        String basePartNoAsFinal = basePartNo;
        FilenameFilter filter = new FilenameFilter() {
            @Override
            public boolean accept(File f, String name) {
                return name.toUpperCase().startsWith(basePartNoAsFinal.toUpperCase());
            }
        };

        String[] files = f.list(filter);
        // The copy is sorted in natural String order, so names compare character by character and
        // "ABC10.xml" sorts before "ABC9.xml".
        String[] sorted = Arrays.copyOf(files, files.length);
        Arrays.sort(sorted);

        return sorted;
    }

    // Log viewer directory
    public String getLogViewerDirectory() {
        return defaultProperties.getLogViewerDirectory();
    }

    public void setLogViewerDirectory(String logViewerDirectory) {
        defaultProperties.setLogViewerDirectory(logViewerDirectory);
    }

    // Recording directory
    public String getRecordingDirectoryPreference() {
        return defaultProperties.getRecordingDirectory();
    }

    public void setRecordingDirectoryPreference(String recordingDirectory) {
        defaultProperties.setRecordingDirectory(recordingDirectory);
    }

    public AppFonts getAppFonts() {
        return appFonts;
    }

    public Map<String, String> getAppFontsXml() {
        return defaultProperties.getAppFontsXml();
    }

    public List<StartupCheck> getStartupChecks() {
        return startupChecks;
    }

    public void addStartupCheck(String eventType, String message, String timeStamp) {
        startupChecks.add(new StartupCheck(eventType, message, timeStamp));
    }

    public void clearStartupChecks() {
        startupChecks.clear();
    }

    public KeyEventUtils getKeyEventUtils() {
        return keyEventUtils;
    }

    public long getRecordingStartDateTime_nS() {
        return recordingStartDateTime_nS;
    }

    /**
     * The Long argument is unboxed on assignment, so passing null throws NullPointerException;
     * until this is first called the getter returns -1.
     */
    public void setRecordingStartDateTime_nS(Long recordingStartDateTime_nS) {
        this.recordingStartDateTime_nS = recordingStartDateTime_nS;
    }

    public double getHoverOpacity() {
        return defaultProperties.getHoverOpacity();
    }

    public void setHoverOpacity(double hoverOpacity) {
        defaultProperties.setHoverOpacity(hoverOpacity);
    }

    public boolean isShowMemoryUsage() {
        return defaultProperties.isShowMemoryUsage();
    }

    public void setShowMemoryUsage(boolean showMemoryUsage) {
        defaultProperties.setShowMemoryUsage(showMemoryUsage);
    }

    public int getQisPort() {
        // Reads a static field of QISServerConnectionBlock, so the value is shared process-wide
        // and can change through code outside this class.
        return QISServerConnectionBlock.tcpPort;
    }
    public void setQisPort(int port) {
        // The flag is set before the port is written and never reset, so isQisPortSpecified stays
        // true for the rest of the run once any port is set.
        isQisPortSpecified = true;
        QISServerConnectionBlock.tcpPort = port;
    }

    public int getQisRestPort() {
        return qisRestPort;
    }
    public void setQisRestPort(int port) {
        isQisRestPortSpecified = true;
        qisRestPort = port;
    }

    public int getPort() {
        // Like the QIS TCP port, this reads and writes a static field of TelnetServer, and unlike
        // the QIS setters it records no "specified" flag.
        return TelnetServer.PORT;
    }
    public void setPort(int port) {
        TelnetServer.PORT = port;
    }

    public boolean isConsoleLogging() {
        return consoleLogging;
    }

    public void setConsoleLogging(boolean consoleLogging) {
        this.consoleLogging = consoleLogging;
    }

    public boolean isCommandLogging() {
        return commandLogging;
    }

    public void setCommandLogging(boolean commandLogging) {
        this.commandLogging = commandLogging;
    }

    /**
     * Converts the stored level name back to a log4j Level; a missing name gives INFO.
     */
    public Level getLogLevel(){
        String raw = defaultProperties.getLoggingLevel();
        if(raw == null) {
            return Level.INFO;    // default
        }
        // Log4j's Level.getLevel returns null for a name that matches no defined level, so callers
        // can receive null here when the stored text is not a known level.
        return Level.getLevel(raw);
    }

    public void setLogLevel(Level logLevel){
        // Stores the level's name, for example "DEBUG", which getLogLevel turns back into the same
        // Level; the change reaches disk only on the next save.
        defaultProperties.setLoggingLevel(logLevel.name());
    }
}
