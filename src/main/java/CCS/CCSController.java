/*
 * Runs the device-selection window: it lists the devices reported by the server connection, lets
 * the user pick one and a transport, and then either connects, opens a recording, or exits.
 * initialise wires in the stage, server link and shared data after the FXML loader has called
 * initialize. From then on, each change to the server's device list is merged into tvEntryListObv,
 * one row per device with its connection options. A connect request (button or double click) goes
 * through handleConnection. It sets the connected-device property, and a listener on that property
 * pauses polling and closes the window.
 */
package CCS;

import CCS.fw.AvailableDevicesToCheck;

import IO.QISIOServer;

import command.CmdStruct;

import appBase.AboutDialog;
import appBase.CheckForUpdatesDialog;
import appBase.WhatsNewWindow;

import appPreferences.PreferencesWindow;

import application.Globals;
import application.KeyboardShortcutsDialog;
import application.RecentRecordings;
import application.logging.LogViewerDialog;
import application.qpsMainData;
import application.userMessages.UserMessageDialog;
import application.userMessages.UserMessageIndicatorButton;

import archive.Archive;
import archive.dsconverter.batchconverter.BatchDataStorageConverterDialog;

import breaker.model.LegacyBreakerSupport;
import breaker.model.support.BreakerSupport;

import com.quarch.jfxutils.JavaFXUtilities;

import csvUtils.importer.recording.CSVRecordingImporter;

import java.io.File;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.animation.FadeTransition;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.util.Callback;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import properties.AppProperties;

import device.virtualDevice.utils.VirtualDeviceUtilities;

import utils.CommonFiles;
import utils.DebugUtil;
import utils.FileUtils;
import utils.Utilities;

public class CCSController {

  /**
   * Connection attempts and devices that support neither streaming nor the breaker path are logged
   * here.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger( CCSController.class );

  /**
   * Plain list underneath the table's items; the serial-number lookups read it directly, while all
   * changes go through tvEntryListObv so the table is notified.
   */
  protected List<CommonConnectionTVEntry> tvEntryList = new LinkedList<>();
  /**
   * Wraps tvEntryList rather than copying it, so both names see the same rows; this is the list
   * given to tvDeviceView in initTableView.
   */
  protected ObservableList<CommonConnectionTVEntry> tvEntryListObv = FXCollections.observableList( tvEntryList );
  /**
   * Options offered by the connection combo boxes; starts as every ConnectionOptions value and is
   * replaced with the selected row's own options on selection change or when a combo is pressed.
   */
  protected ObservableList<ConnectionOptions> conOptsList;

  @FXML
  public VBox vBox;
  @FXML
  public MenuBar menuBar;

  @FXML
  private ToolBar toolBarTopLeft;
  @FXML
  private ToolBar toolBarTopRight;
  @FXML
  private HBox userMessageButtonContainer;

  @FXML
  private Button btnRefresh;
  @FXML
  private Button btnIPAddress;
  @FXML
  private Button btnUpdate;
  @FXML
  private ImageView imgUpdate;
  @FXML
  private Button btnConnect;
  @FXML
  Text textStatusBar;

  @FXML
  private TableView<CommonConnectionTVEntry> tvDeviceView;

  @FXML
  private TableColumn<CommonConnectionTVEntry, InfoOptions> tcInfo;
  @FXML
  private TableColumn<CommonConnectionTVEntry, String> tcSerial;
  @FXML
  private TableColumn<CommonConnectionTVEntry, String> tcDescription;
  @FXML
  private TableColumn<CommonConnectionTVEntry, ConnectionOptions> tcConnection;

  @FXML
  private MenuItem miOpenRecording;
  @FXML
  private Menu mnuRecentRecordings;
  @FXML
  private MenuItem miPreferences;
  @FXML
  private MenuItem miExit;

  @FXML
  private Menu devicesMenu;
  @FXML
  private Menu toolsMenu;
  @FXML
  private CheckMenuItem toolsAdvancedViewMenuItem;
  @FXML
  private MenuItem toolsRecordingsConverterMenuItem;
  @FXML
  private MenuItem toolsImportCSVNewRecordingMenuItem;

  @FXML
  private MenuItem menuHelpAbout;
  @FXML
  private MenuItem menuHelpWhatsNew;
  @FXML
  private MenuItem menuHelpUpdates;
  @FXML
  private MenuItem menuHelpOpenDocQPSAutomationManual;
  @FXML
  private MenuItem menuHelpOpenDocCommandReference;
  @FXML
  private MenuItem mnuKeyboardShortcuts;
  @FXML
  private MenuItem mnuRealTimeLogViewer;
  @FXML
  private MenuItem mnuLogViewer;
  @FXML
  private MenuItem mnuLogDir;
  @FXML
  private MenuItem importHardwareConfigMenuItem;

  protected Stage stage;

  /**
   * Drives the status bar text through the listener added in initialize; any value starting with
   * "Scanning for Devices" also arms the finish timer.
   */
  final StringProperty statusBarScanningText = new SimpleStringProperty( "" );
  /**
   * Created in initialise; the IP address button depends on it.
   */
  private AddIPAddress addIPAddress;
  /**
   * The server's raw device strings; initialise attaches the listener that rebuilds table rows
   * from its changes.
   */
  private ObservableList<String> oDeviceList;
  private CCSData ccsData;
  QISIOServer qisIO;
  private RecentRecordings recentRecordings;
  private TableColumn<CommonConnectionTVEntry, String> tcIP;
  private TableColumn<CommonConnectionTVEntry, String> tcPartNumber;
  private TableColumn<CommonConnectionTVEntry, String> tcNetBIOS;
  private TableColumn<CommonConnectionTVEntry, String> tcFW;
  private TableColumn<CommonConnectionTVEntry, String> tcFPGA;
  /**
   * Per-serial cache for the advanced-view columns, filled on first lookup and kept across view
   * toggles, so each device's properties are fetched once per controller.
   */
  private final Map<String, DeviceProperties> deviceProperties = new HashMap<>();
  /**
   * Table placeholder; its text is bound to the shared data's placeholder property once initialise
   * runs.
   */
  private final Label lblPlaceHolderText = new Label();
  /**
   * Matches a whole identity line such as "Processor: QTL1999-01, 5.12" and captures 5.12 as
   * version; matching is case-insensitive and allows horizontal spaces around the comma.
   */
  private static final Pattern FIRMWARE_PATTERN = Pattern.compile(
      "Processor:\\h*QTL[\\d-]+\\h*,\\h*(?<version>\\d+(\\.\\d+)?)\\h*", Pattern.CASE_INSENSITIVE );
  /**
   * Same shape as the firmware pattern, but the label may be any text starting with FPGA before
   * the colon, e.g. "FPGA 1: QTL1999-02, 3" captures 3.
   */
  private static final Pattern FPGA_PATTERN = Pattern.compile(
      "FPGA[^:]*:\\h*QTL[\\d-]+\\h*,\\h*(?<version>\\d+(\\.\\d+)?)\\h*", Pattern.CASE_INSENSITIVE );

  /**
   * Runs before initialise, so it must not use stage, ccsData or qisIO except inside listeners
   * that fire later.
   */
  @FXML
  protected void initialize() { //Called by the FXML loader when the associated FXML is loaded

    toolBarTopLeft.setStyle( "-fx-background-color: rgb( 22, 149, 195 )" );
    toolBarTopRight.setStyle( "-fx-background-color: rgb( 22, 149, 195 )" );

    // Buttons and menus first, then the table; the width listener reads toolsAdvancedViewMenuItem,
    // which the FXML has already injected.
    initButtons(); //Initialise the buttons at the top of the window
    initBoundsListeners(); //initialise the bounds listeners used for resizing the table within the GUI
    initMenus(); //initialise the menus at the top of the window
    initTableView(); //Initialise the Device table

    //Once a device has been connected, pause device polling and close this screen
    Globals.STREAM_CONTROL_PROPERTIES.getConnectedDeviceProperty().addListener( new ChangeListener<String>() {
      @Override
      public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue ) {
        // Empty values are skipped, so handleConnection's reset to "" closes nothing; only the
        // device specifier set right after it pauses polling and closes the window.
        if( !newValue.isEmpty() ) {
          qisIO.setPauseDevicePoll( true );

          // invoke this later as closing the stage may cause this method to
          // be called again, which may cause the stage too not close properly
          // so we let the first invocation of this method, complete and then
          // we can close the stage
          Platform.runLater( new Runnable(){
            @Override
            public void run() {
              closeStage();
            }
          });
        }
      }
    });

    // Mirrors every status value into the status bar text node.
    statusBarScanningText.addListener( new ChangeListener<String>() {
      @Override
      public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue ) {

        textStatusBar.setText( newValue );
        if( newValue.startsWith( "Scanning for Devices" ) ) {

          // Each status starting with "Scanning for Devices" schedules a new one-shot timer. After
          // 8000 ms the text becomes "Finished Scanning" whether or not the scan has ended. That
          // text does not start with the prefix, so it starts no further timer.
          // A daemon timer, cancelled once it has fired, so its thread does not outlive it.
          Timer scanningForDevicesTimer = new Timer( true );
          scanningForDevicesTimer.schedule( new TimerTask(){
            @Override
            public void run() {
              scanningForDevicesTimer.cancel();

              // The timer fires on its own thread, so the property, and through it the text node,
              // is changed on the JavaFX thread instead.
              JavaFXUtilities.runOnFxThread( new Runnable(){
                @Override
                public void run() {
                  statusBarScanningText.set( "Finished Scanning" );
                }
              } );
            }
          }, 8000 );
        }
      }
    });

    // hide the devices menu unless dev tools are shown
    if( !DebugUtil.isShowDevTools() ) {
      // The same dev-tools flag also controls the real-time log viewer, log viewer and Debug menu
      // entries in initMenus.
      devicesMenu.setVisible( false );
    }
  }

  /**
   * Each helper sets up one toolbar control; none depend on initialise having run, except where a
   * click handler uses fields set later.
   */
  private void initButtons() {
    initButtons_refresh(); //Initialise btnRefresh
    initButtons_ipAddress(); //Initialise btnIPAddress
    initButtons_update(); //Initialise btnUpdate
    initButtons_connect(); //Initialise btnConnect
    initButtons_userMessages();
  }

  /**
   * The indicator node is added to the FXML container at runtime, not declared in the FXML.
   */
  private void initButtons_userMessages() {
    UserMessageIndicatorButton userMessageIndicatorButton = UserMessageIndicatorButton.createCCSInstance();
    userMessageButtonContainer.getChildren().add( userMessageIndicatorButton.getNode() );
  }

  /**
   * The hover handlers swap between a lighter and the normal toolbar blue so the flat button gives
   * feedback.
   */
  private void initButtons_refresh() {

    btnRefresh.setStyle( "-fx-background-color: rgb( 22, 149, 195 )" );

    // tooltip to display when hovering over the button
    btnRefresh.setTooltip( new Tooltip( "Refresh the List of Attached Modules" ) );

    // mouse listener on the button
    btnRefresh.setOnMouseEntered(event -> btnRefresh.setStyle("-fx-background-color: rgb( 52, 179, 225 )"));
    btnRefresh.setOnMouseExited(event -> btnRefresh.setStyle("-fx-background-color: rgb( 22, 149, 195 )"));

    // A click runs the same guarded scan that initialise runs once at start-up.
    btnRefresh.setOnMouseClicked(event -> performDeviceScan());
  }

  private void initButtons_ipAddress() {
    btnIPAddress.setStyle( "-fx-background-color: rgb( 22, 149, 195 )" );

    // tooltip to display when hovering over the button
    btnIPAddress.setTooltip( new Tooltip( "Add a device with a specified IP address" ) );

    // mouse listener on the button
    btnIPAddress.setOnMouseEntered(event -> btnIPAddress.setStyle("-fx-background-color: rgb( 52, 179, 225 )"));
    btnIPAddress.setOnMouseExited(event -> btnIPAddress.setStyle("-fx-background-color: rgb( 22, 149, 195 )"));

    // addIPAddress is only created in initialise, so this handler relies on initialise having been
    // called before the first click.
    btnIPAddress.setOnMouseClicked(event -> addIPAddress.show( btnIPAddress ) );
  }

  private void performDeviceScan() {
    // A scan is only requested when connected (the connection block exists once QIS start has
    // connected). Otherwise nothing changes, including the status text.
    if( qisIO != null && qisIO.getConnectionBlock() != null && qisIO.getConnectionBlock().isConnected() ) {
      qisIO.getConnectionBlock().getConnection().invalidateDeviceList();
      CmdStruct cmd = new CmdStruct();
      cmd.command = "$scan";
      qisIO.getConnectionBlock().getConnection().executeCommand( cmd );
      // Setting this text starts the 8000 ms timer in initialize's listener, which later replaces
      // it with "Finished Scanning".
      statusBarScanningText.set( "Scanning for Devices..." );
    }
  }

  /**
   * Styles the update button and starts its pulsing icon, then hides the button; getUpdateButton
   * lets other code show it later, with the animation already running.
   */
  private void initButtons_update() {

    btnUpdate.setStyle( "-fx-background-color: rgb( 22, 149, 195 )" );

    // tooltip to display when hovering over the button
    btnUpdate.setTooltip( new Tooltip( "Update QPS" ) );

    // mouse listener on the button
    btnUpdate.setOnMouseEntered(event -> btnUpdate.setStyle("-fx-background-color: rgb( 52, 179, 225 )"));
    btnUpdate.setOnMouseExited(event -> btnUpdate.setStyle("-fx-background-color: rgb( 22, 149, 195 )"));

    // pulse the update image indefinitely
    FadeTransition ft = new FadeTransition( Duration.millis( 1000 ), imgUpdate );
    // Fades the icon from full to 0.2 opacity over one second and back, repeating without end.
    ft.setFromValue( 1.0 );
    ft.setToValue( 0.2 );
    ft.setCycleCount( Timeline.INDEFINITE );
    ft.setAutoReverse( true );
    ft.play();

    btnUpdate.setVisible( false );
  }

  private void initButtons_connect() {
    // tooltip to display when hovering over the button
    btnConnect.setTooltip( new Tooltip( "Connect to the selected device" ) );

    // setOnAction covers keyboard activation as well as clicks, unlike the mouse-click handlers on
    // the toolbar buttons.
    btnConnect.setOnAction( t -> connectToDevice() );
  }

  /**
   * Connects to the selected table row; with no selection the call does nothing.
   */
  private void connectToDevice() {
    CommonConnectionTVEntry selectedRow = tvDeviceView.getSelectionModel().getSelectedItem();

    if( selectedRow == null ) {
      return;
    }

    handleConnection( selectedRow );
  }

  private void initBoundsListeners() {

    // Gives the description column whatever width the other columns leave, recalculated on each
    // change of the table's width.
    tvDeviceView.widthProperty().addListener( (observable, oldValue, newValue) -> {

      double tableW = newValue.doubleValue();

      double descWidth;
      if( toolsAdvancedViewMenuItem.isSelected() ) {

        double tcInfoW = tcInfo.getWidth();
        double tcSerialW = tcSerial.getWidth();
        double tcConnectionW = tcConnection.getWidth();
        double tcIPW = tcIP.getWidth();
        double tcPartNumberW = tcPartNumber.getWidth();
        double tcNetBIOSW = tcNetBIOS.getWidth();
        double tcFWW = tcFW.getWidth();
        double tcFPGAW = tcFPGA.getWidth();

        // Example with made-up widths: table 900, info 40, serial 150, connection 80 and the five
        // advanced columns at their 120/120/120/100/100 minimums gives 900-40-150-80-560-2 = -32,
        // so the description column can be asked for a negative width when the window is narrow.
        descWidth = tableW - tcInfoW - tcSerialW - tcConnectionW - tcIPW - tcPartNumberW
            - tcNetBIOSW - tcFWW - tcFPGAW - 2; // - 2 because of small gap after description column

      } else {
        // Example: table 660, info 40, serial 150, connection 80 gives 660-40-150-80-2 = 388 for
        // the description column.
        descWidth = tableW - tcInfo.getWidth() - tcSerial.getWidth() - tcConnection.getWidth() - 2; // - 2 because of small gap after description column
      }

      tcDescription.setPrefWidth( descWidth );
    });

    tvDeviceView.heightProperty().addListener( (observable, oldValue, newValue) -> {
    });
  }

  /**
   * Attaches handlers to the FXML menu items and, in dev modes, adds a Debug menu; the visibility
   * of several items depends on DebugUtil flags read once here.
   */
  private void initMenus() {

    // the "open recording" sub menu item
    CCSController ccsController = this;
    miOpenRecording.setOnAction( t -> {

      // The current recording is cleared before the dialog opens, so it stays cleared even if the
      // user cancels.
      ccsData.recording = null;                  // null the currently open recording
      String selectedRec = Archive.selectArchive( stage, false); // open file select box, get the selected recording path

      // Only a chosen recording switches the connection type to ARCHIVE and closes the window;
      // cancelling leaves the window open.
      if( selectedRec != null ) {
        qpsMainData.getCCSData().setConnectionType( CCSData.ConnectionType.ARCHIVE );
        closeStage();
      }
    });

    // the "preferences" sub menu item
    miPreferences.setOnAction( t -> PreferencesWindow.showWindow() );

    // the "exit" sub menu item
    miExit.setOnAction( t -> {
      // The flag is set before closing so it is already in place when the window is gone.
      ccsData.exitRequested = true;
      closeStage();
    });

    // the "advanced view" sub menu item
    toolsAdvancedViewMenuItem.setOnAction( e -> updateView() );

    // the "recordings converter" sub menu item
    toolsRecordingsConverterMenuItem.setOnAction( e -> {
      BatchDataStorageConverterDialog batchConverter = new BatchDataStorageConverterDialog();
      batchConverter.show();
    });

    // Import csv to open new recording
    toolsImportCSVNewRecordingMenuItem.setOnAction( e -> {
      CSVRecordingImporter csvImporter = new CSVRecordingImporter( stage );
      csvImporter.show();
    });

    menuHelpAbout.setOnAction( t -> AboutDialog.showWindow() );
    menuHelpWhatsNew.setOnAction(event -> WhatsNewWindow.showWindow());

    menuHelpOpenDocQPSAutomationManual.setOnAction( event -> {
      Utilities.startBrowser( "https://docs.vendor.example/file/power-studio-user-manual" );
    });

    menuHelpOpenDocCommandReference.setOnAction( event -> {

      try {
        // Builds a file: URL for the HTML command reference in the application directory so the
        // browser can open the local file.
        String htmlPath = CommonFiles.getApplicationDirectoryPath();
        htmlPath = htmlPath + File.separator + "qps-command-reference.html";

        String file = null;
        file = new File( htmlPath ).toURI().toURL().toString();

        Utilities.startBrowser( file );

      } catch( MalformedURLException e ) {
        // bubble up a runtime error, creating the exception in the first place will automatically provide the provide stack trace in case it's ever needed
        throw new RuntimeException( e );
      }
    });

    menuHelpUpdates.setOnAction( t -> CheckForUpdatesDialog.showWindow() );

    mnuKeyboardShortcuts.setOnAction( e -> new KeyboardShortcutsDialog().show() );

      // The real-time log viewer item only appears in dev-tools mode.
      mnuRealTimeLogViewer.setVisible( DebugUtil.isShowDevTools() );
      mnuRealTimeLogViewer.setOnAction( e -> LogViewerDialog.showWindow() );
    // Launches the log viewer with argument false; in non-dev-tools mode this item is hidden just
    // below.
    mnuLogViewer.setOnAction( e -> AppProperties.getInstance().getQpsLogviewer().launchLogviewer( false ) );
    mnuLogDir.setOnAction(event -> FileUtils.openLogDirectoryInExplorer() );

    // hide logviewer if not running in DevTools mode
    if( !DebugUtil.isShowDevTools() ) {
      mnuLogViewer.setVisible( false );
    }
    // Lets the user pick a breaker support file (.xml or .qfg by default) and reports success or
    // failure in a dialog; cancelling the chooser does nothing.
    importHardwareConfigMenuItem.setOnAction(event -> {
      final FileChooser fileChooser = new FileChooser();

      FileChooser.ExtensionFilter xmlFilter = new FileChooser.ExtensionFilter( "Breaker Support", "*.xml", "*.qfg" );
      FileChooser.ExtensionFilter allFilter = new FileChooser.ExtensionFilter( "All Files", "*.*" );
      fileChooser.getExtensionFilters().addAll( xmlFilter, allFilter );
      fileChooser.setSelectedExtensionFilter( xmlFilter );
      fileChooser.setTitle( "Import Breaker Config File" );

      File selectedFile = fileChooser.showOpenDialog( stage.getScene().getWindow() );
      if( selectedFile != null ) {
        // The file is handed to the shared LegacyBreakerSupport instance, which
        // checkForLegacyBreaker later consults when a non-streaming device is connected.
        final boolean success = LegacyBreakerSupport.getInstance().importBreakerSupportFile( selectedFile );
        if( !success ) {
          UserMessageDialog.showError( "Configuration Import Failed", "Import of configuration file " +
              selectedFile.getAbsolutePath() + " failed." );
        } else {
          final Alert successAlert = new Alert( Alert.AlertType.INFORMATION,
              "The breaker config was imported successfully and can now be used to connect to corresponding devices",
              ButtonType.OK );
          successAlert.setTitle( "Config Import Success" );
          successAlert.setHeaderText( "Breaker config file imported" );
          successAlert.show();
        }
      }
    } );

    // add Debug menu items if Debug is enabled
    if( DebugUtil.isShowDevTools() || DebugUtil.isEnableDevDebug() ) {
      final Menu debugMenu = new Menu( "Debug" );

      final MenuItem setDemoBreakerSupportMenuItem = new MenuItem( "Choose Mock Breaker XML..." );
      // Stores the chosen XML with DebugUtil; cancelling leaves the earlier choice in place.
      setDemoBreakerSupportMenuItem.setOnAction( event -> {
        final FileChooser fileChooser = new FileChooser();

        final FileChooser.ExtensionFilter xmlFilter =
            new FileChooser.ExtensionFilter( "Breaker XML Support", "*.xml" );
        final FileChooser.ExtensionFilter allFilter = new FileChooser.ExtensionFilter( "All Files", "*.*" );
        fileChooser.getExtensionFilters().addAll( xmlFilter, allFilter );
        fileChooser.setSelectedExtensionFilter( xmlFilter );

        final File selectedFile = fileChooser.showOpenDialog( stage.getScene().getWindow() );
        if( selectedFile != null ) {
          DebugUtil.setMockBreakerSupportFile( selectedFile );
        }
      } );
      debugMenu.getItems().add( setDemoBreakerSupportMenuItem );

      // Appended after the FXML menus, so Debug is always the last menu.
      menuBar.getMenus().add( debugMenu );
    }
  }

  /**
   * Takes the window from the table's scene instead of the stage field, so it works wherever the
   * table is shown, including from handlers that run before initialise.
   */
  final void closeStage() {
    Stage ourStage = (Stage) tvDeviceView.getScene().getWindow();
    ourStage.close();
  }

  private void initTableView() {

    // Shown until initialise binds the label to the shared placeholder property; after binding,
    // the text follows that property instead.
    lblPlaceHolderText.setText( "Connecting to QIS" );
    tvDeviceView.setPlaceholder( lblPlaceHolderText );

    // Every row gets its own click handler; clicks on empty filler rows are ignored.
    tvDeviceView.setRowFactory(tv -> {
      TableRow<CommonConnectionTVEntry> row = new TableRow<>();
      row.setOnMouseClicked(event -> {
        if (row.isEmpty()) {
          return;
        }

        CommonConnectionTVEntry rowData = row.getItem();
        MouseButton mouseButton = event.getButton();
        int mouseClickCount = event.getClickCount();

        // A primary double click connects straight to the clicked row, without going through the
        // table selection.
        if(    (mouseClickCount == 2 )
               && ( mouseButton.equals( MouseButton.PRIMARY ) )  ) {
          handleConnection( rowData );
        }
        // A secondary click replaces the table's context menu with one whose Properties item opens
        // the dialog for the row that was clicked.
        if( (mouseClickCount == 1) && (mouseButton.equals(MouseButton.SECONDARY)) ) {
          ContextMenu contextMenu = new ContextMenu();
          MenuItem propertiesMenuItem = new MenuItem( "Properties" );
          propertiesMenuItem.setOnAction( menuItemEvent -> {
            DevicePropertiesDialog devicePropertiesDialog = new DevicePropertiesDialog( this, rowData );
            devicePropertiesDialog.show();
          });
          contextMenu.getItems().add( propertiesMenuItem );
          tvDeviceView.setContextMenu(contextMenu);
        }
      });

      return row;
    });

    tcInfo.setCellFactory( new tcInfoCallback() );

    // Every row's info value is the same FW_UPDATE constant; setButton records the row's button
    // against its serial number, and the cell factory later fetches it back with getButton for
    // that serial.
    tcInfo.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<CommonConnectionTVEntry, InfoOptions>, ObservableValue<InfoOptions>>() {
      @Override
      public ObservableValue<InfoOptions> call(TableColumn.CellDataFeatures<CommonConnectionTVEntry, InfoOptions> param ) {

        CommonConnectionTVEntry entry = param.getValue();
        String serialNum = entry.getSerialNo();
        Button button = entry.getInfoButton();

        InfoOptions infoOptions = InfoOptions.FW_UPDATE;
        infoOptions.setButton( serialNum, button);

        return new SimpleObjectProperty<>( infoOptions );
      }
    });

    tcSerial.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<CommonConnectionTVEntry, String>, ObservableValue<String>>() {
      @Override
      public ObservableValue<String> call(TableColumn.CellDataFeatures<CommonConnectionTVEntry, String> arg0) {
        return new SimpleStringProperty(arg0.getValue().getSerialNo());
      }
    });
    tcSerial.setCellFactory( new tcSerialCallback( "" ) );

    tcDescription.setCellValueFactory( new Callback<TableColumn.CellDataFeatures<CommonConnectionTVEntry, String>, ObservableValue<String>>() {
      @Override
      public ObservableValue<String> call(TableColumn.CellDataFeatures<CommonConnectionTVEntry, String> arg0 ) {
        return new SimpleStringProperty( arg0.getValue().getDescription() );
      }
    });
    tcDescription.setCellFactory( new tcDescriptionCallback( "" ) );

    tcConnection.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<CommonConnectionTVEntry, ConnectionOptions>, ObservableValue<ConnectionOptions>>() {
      @Override
      public ObservableValue<ConnectionOptions> call(TableColumn.CellDataFeatures<CommonConnectionTVEntry, ConnectionOptions> param ) {

        CommonConnectionTVEntry entry = param.getValue();
        String cellStr = entry.getConnection();

        // The row's connection string is turned into a ConnectionOptions value through getByCode.
        ConnectionOptions cellValue = ConnectionOptions.getByCode( cellStr );

        return new SimpleObjectProperty<>( cellValue );
      }
    });

    // Until a row is selected, new connection cells offer every ConnectionOptions value.
    conOptsList = FXCollections.observableArrayList(ConnectionOptions.values());

    tcConnection.setCellFactory( new tcConnectionCallback( conOptsList ) );

    // helps set the connections correctly
    tvDeviceView.getSelectionModel().selectedItemProperty().addListener((observable, oldSelection, newSelection) -> {
      // Installing a new cell factory makes the table rebuild the connection cells, so their
      // combos are filled from the newly selected row's options.
      if( newSelection != null ) {
        setConOptionsList( FXCollections.observableArrayList( newSelection.getConOptsList() ) );
        tcConnection.setCellFactory( new tcConnectionCallback( getConOptionsList() ) );
      }
    });

    // Writes the committed connection choice back to the row as its code, the same form that
    // getByCode reads.
    tcConnection.setOnEditCommit(event -> {
      TablePosition<CommonConnectionTVEntry, ConnectionOptions> pos = event.getTablePosition();

      ConnectionOptions newValue = event.getNewValue();

      int row = pos.getRow();
      CommonConnectionTVEntry entry = event.getTableView().getItems().get(row);
      entry.setConnection( newValue.getCode() );
    });

    tvDeviceView.setItems( tvEntryListObv );
  }

  /**
   * Decides how to connect to a row: locked or virtual-device-owned devices are refused with a
   * dialog, streaming devices are connected directly, and others are tried as legacy breakers. A
   * connection is made by setting the connected-device property, which triggers the listener in
   * initialize that pauses polling and closes this window.
   */
  private void handleConnection( CommonConnectionTVEntry selectedRow ) {
    final String deviceRaw = selectedRow.getDeviceSpecifier( null );
    // Cleared on every attempt, so breaker detail from an earlier device never carries over; only
    // the breaker branch below sets it again.
    Globals.standaloneBreakerSupport = null;

    boolean hasStream = false;

    // Locked devices are refused before any command is sent to them.
    if( selectedRow.getIsLocked() ) {
      Alert alert = new Alert(Alert.AlertType.INFORMATION);
      alert.initOwner( stage );
      alert.setTitle("Information");
      alert.setHeaderText(null);
      alert.setContentText("Device "+deviceRaw+" cannot be connected to because is locked, it is either not responding, or is open in another application");
      alert.showAndWait();
      return;
    }

    // check whether the device is controlled by a virtual device
    String deviceSerial = selectedRow.getSerialNo();
    StringBuilder vdName = new StringBuilder();
    // vdName is filled by the check with the owning virtual device's name, which is then shown in
    // the dialog.
    if( VirtualDeviceUtilities.isOwnedByVirtualDevice( deviceSerial, vdName ) ) {
      Alert alert = new Alert( Alert.AlertType.INFORMATION );
      alert.initOwner( stage );
      alert.setTitle( "Information" );
      alert.setHeaderText( null );
      alert.setContentText( "Device " + deviceRaw + " cannot be connected to because it is controlled by virtual device " + vdName.toString() );
      alert.showAndWait();
      return;
    }

    // For TCP rows that do not already report streaming, the device is asked directly; for other
    // connections, the row's stored flag is used as is.
    if( selectedRow.getConnection().equalsIgnoreCase( "TCP" ) ) {
      if( !selectedRow.isHasStream() ) {
        hasStream = forceHasStreamQuery( deviceRaw );
      }
      else {
        hasStream = true;
      }
    } else {
      hasStream = selectedRow.isHasStream();
    }

    LOGGER.info( "Connecting to device: " + deviceRaw );

    // regular stream supporting devices
    if( hasStream ) {
      CCSData ccsData = qpsMainData.getCCSData();
      ccsData.setConnectionType( CCSData.ConnectionType.DEVICE );

      // Resetting to "" first means the following set is always a change, so the listener fires
      // even when the same device specifier was the last one set.
      Globals.STREAM_CONTROL_PROPERTIES.setConnectedDevice( "" );
      Globals.STREAM_CONTROL_PROPERTIES.setConnectedDevice( deviceRaw );
      LOGGER.info( "Successfully connected to device: " + deviceRaw );
    }

    // See if we have a breaker
    else {

      // We need to examine the firmware level to determine if we have a breaker
      final BreakerSupport breakerSupport = checkForLegacyBreaker( deviceRaw );
      // A non-null result means the firmware and FPGA versions matched a known breaker
      // configuration; the connection then goes ahead like a streaming device.
      if( breakerSupport != null ) {
        CCSData ccsData = qpsMainData.getCCSData();
        ccsData.setConnectionType( CCSData.ConnectionType.DEVICE );

        Globals.STREAM_CONTROL_PROPERTIES.setConnectedDevice( "" );
        Globals.STREAM_CONTROL_PROPERTIES.setConnectedDevice( deviceRaw );

        // Store the breaker supporting detail for later use
        Globals.standaloneBreakerSupport = breakerSupport;

        LOGGER.info( "Successfully connected to device: " + deviceRaw );
      }

      // Otherwise, give user alert that the device won't work
      else {
        // Neither streaming nor a breaker match: the user is told, nothing is connected, and the
        // window stays open.
        Alert alert = new Alert( Alert.AlertType.INFORMATION );
        alert.setTitle( "Information" );
        alert.setHeaderText( null );

        String contentText = "Device " + deviceRaw + " does not support streaming or breaker functionality.\n";
          contentText += "Ensure you have the latest version of QPS or contact support@vendor.example for help.";
        alert.setContentText( contentText );
        alert.showAndWait();

        String logMsg = "Details of device found not to support streaming or breaker: " + selectedRow.getOrigDeviceString();
        LOGGER.info(logMsg);
      }
    }
  }

  // Performs a quick query of FW and FPGA levels, then looks up the breaker support for them
  private BreakerSupport checkForLegacyBreaker(String deviceRaw) {
    // Sends an identity query to the device and picks the first response line matching each
    // pattern; Double.MAX_VALUE stands for "no line matched".
    final CmdStruct idnCommand = new CmdStruct();
    idnCommand.command = deviceRaw + " *idn?";
    qisIO.getConnectionBlock().getConnection().executeCommand(idnCommand);

    final List<String> response = idnCommand.response;
    // Example: a response containing "Processor: QTL1999-01, 5.12" gives firmware 5.12; with no
    // matching line, firmware stays Double.MAX_VALUE.
    final double firmware = response.stream().map(FIRMWARE_PATTERN::matcher).filter(Matcher::matches)
        .map(matcher -> matcher.group("version")).mapToDouble(Double::parseDouble).findFirst()
        .orElse(Double.MAX_VALUE);
    final double fpga = response.stream().map(FPGA_PATTERN::matcher).filter(Matcher::matches)
        .map(matcher -> matcher.group("version")).mapToDouble(Double::parseDouble).findFirst()
        .orElse(Double.MAX_VALUE);
    // Both versions must have been found; if either is missing, null is returned without
    // consulting the breaker support table.
    if(firmware != Double.MAX_VALUE && fpga != Double.MAX_VALUE) {
      return LegacyBreakerSupport.getInstance().getBreakerSupport(deviceRaw, firmware, fpga);
    }
    return null;
  }

  /**
   * Asks the device to identify itself, then refreshes the server's detailed list and reads the
   * stream flag from the first line that mentions this device.
   */
  private boolean forceHasStreamQuery(String deviceRaw) {
    boolean retVal = false;

    // *idn? - forces an identify
    CmdStruct cmdForceIdentify = new CmdStruct();
    cmdForceIdentify.command = deviceRaw + " *idn?";
    qisIO.getConnectionBlock().getConnection().executeCommand( cmdForceIdentify );

    // $list details - force a re-query/list update
    CmdStruct cmdUpdateList = new CmdStruct();
    cmdUpdateList.command = "$list details";
    qisIO.getConnectionBlock().getConnection().executeCommand( cmdUpdateList );

    // Only the first line containing deviceRaw decides the result; when no line mentions it, the
    // result stays false.
    for( String str : cmdUpdateList.response ) {
      if( str.contains( deviceRaw ) ) {
        int pos = str.indexOf( "Stream:Yes" );
        // Example: a line "... <device> ... Stream:Yes" gives an index above 0, so true; a line
        // without "Stream:Yes" gives -1, so false.
        retVal = (pos > 0);
        break;
      }
    }
    return retVal;
  }

  /**
   * Returns the live table list, not a copy, so changes made through it appear in the table.
   */
  public ObservableList<CommonConnectionTVEntry> getTvEntryListObv() {
    return tvEntryListObv;
  }

  /**
   * Null until initialise has run.
   */
  public ObservableList<String> getDeviceList() {
    return oDeviceList;
  }

  private ObservableList<ConnectionOptions> getConOptionsList() {
    return conOptsList;
  }

  private void setConOptionsList( ObservableList<ConnectionOptions> conOps ) {
    conOptsList = conOps;
  }

  /**
   * Exposes the hidden, already-pulsing update button so other code can show it.
   */
  public Button getUpdateButton() {
    return btnUpdate;
  }


  /**
   * Must be called after the FXML load and before any user action: it stores the stage, server
   * link and shared data, starts device polling and a first scan, and attaches the device-list
   * listener that fills the table.
   */
  public void initialise( Stage stage, QISIOServer qisIO, CCSData ccsData ) {
    this.stage = stage; // reference to this GUI's stage for future reference
    this.ccsData = ccsData; // reference to system data for future reference

    // Binding makes the placeholder follow the shared data from now on; the initial text set in
    // initTableView is replaced.
    lblPlaceHolderText.textProperty().bind( ccsData.getPlaceholderTextProperty() );

    this.qisIO = qisIO;
    // Polling is resumed here; the connected-device listener in initialize pauses it again once a
    // device is chosen.
    this.qisIO.setPauseDevicePoll( false );
    oDeviceList = qisIO.oDeviceList; // reference to device list

    addIPAddress = new AddIPAddress(this);

    recentRecordings = new RecentRecordings( mnuRecentRecordings, false, stage );
    mnuRecentRecordings.setVisible(true);

    // Runs before the list listener below is attached, so it relies on the list reporting later
    // changes; it has no effect if the connection block is not yet connected.
    performDeviceScan();

    //add listener to the deviceList set, so device table is updated when changes are made
    oDeviceList.addListener((ListChangeListener.Change<? extends String> c) -> {

      DebugUtil.debugMsgln( "deviceRaw list change " + c.toString() );

      // Permutations and updates change no table rows; for other changes, removals are applied
      // before additions within the same change.
      while (c.next()) {
        if (c.wasPermutated()) {
          for (int i = c.getFrom(); i < c.getTo(); ++i) {
          }
        } else if (c.wasUpdated()) {
          //updated items are ignored
        } else {
          // Each raw string is parsed into a temporary entry only to find its table row by equals;
          // invalid strings are skipped.
          for (String remItem : c.getRemoved()) {  //get a removed device

            CommonConnectionTVEntry cctvEntry = new CommonConnectionTVEntry( qisIO, remItem); //convert to a CommonConnectionTVEntry
            if( !cctvEntry.isValid() ) {
              continue;
            }

            int idx = 0;  //used in the code below as the index of the device in the ObservableList

            boolean found = false;
            for (CommonConnectionTVEntry fromList : tvEntryListObv) { //iterate through all devices in the ObservableList
              if (cctvEntry.equals(fromList)) { //call equals method in CommonConnectionTVEntry to see if the deviceRaw exists
                found = true;
                break;
              } else {
                idx++;
              }
            }

            //if the deviceRaw is found, remove its connection option, and the row once no options remain
            if (found) {
              // Removes only the transport that disappeared; removeConOption returns true when it
              // was the row's last option, and only then is the whole row dropped.
              boolean finalDeviceEntry = tvEntryListObv.get(idx).removeConOption(cctvEntry.getConnection());
              if( finalDeviceEntry ) {
                tvEntryListObv.remove(idx);
              }            }
          }
          // Added strings are parsed the same way; invalid part numbers and REST connections never
          // reach the table.
          for (String addItem : c.getAddedSubList()) { //get an added device
            CommonConnectionTVEntry cctvEntry = new CommonConnectionTVEntry( qisIO, addItem); //convert to a CommonConnectionTVEntry

            // in-valid part number ?
            if( !cctvEntry.isValid() ) {
              continue;
            }

            // we're no longer supporting REST in the GUI
            String connectionType = cctvEntry.getConnection();
            if( connectionType.equalsIgnoreCase( "REST" ) ) {
              continue;
            }

            if( cctvEntry.getConnection().equals( "usb" ) ) {

            }

            // Index of the matching row, found by a linear scan using
            // CommonConnectionTVEntry.equals.
            int idx = 0; //used in the code below as the index of the device in the ObservableList

            boolean found = false;
            for (CommonConnectionTVEntry fromList : tvEntryListObv) {
              if (cctvEntry.equals(fromList)) {
                found = true;
                break;
              } else {
                idx++;
              }
            }

            //if the deviceRaw is found, add the connection option to the existing row, else add it to TVEntryListObv
            if (!found) {
              // A device not yet listed gets a new row; a known device seen over another transport
              // gets that transport added to its existing row, so a device reachable two ways
              // shows as one row.
              tvEntryListObv.add(cctvEntry);
            } else {
              tvEntryListObv.get(idx).addConOption( cctvEntry );
            }
          }
        }
      }

      // update the device table view to reflect a locked device
      updateLockedUnlockedState();
    });

    // Receives this controller when constructed.
    new AvailableDevicesToCheck(this);
  }

  /**
   * Runs after each batch of device-list changes to sync every row's info button with its locked
   * state and to relabel rows carrying the placeholder serial.
   */
  private void updateLockedUnlockedState() {
    // update the device table view to reflect a locked device
    for( CommonConnectionTVEntry row: tvEntryListObv ) {
      boolean isLocked = row.getIsLocked();
      Button button = row.getInfoButton();

      // A locked row shows the lock icon on a visible button that ignores the mouse, so it can be
      // seen but not clicked.
      if( isLocked ) {
        row.setInfoButtonIcon( InfoOptions.DEVICE_LOCKED );
        button.setVisible( true );
        button.setMouseTransparent( true );
      }
      else {
        // An unlocked row is reset to the firmware-update icon with its button hidden but
        // clickable.
        row.setInfoButtonIcon( InfoOptions.FW_UPDATE );
        button.setVisible( false );
        button.setMouseTransparent( false );
      }

      // a placeholder serial number marks a device that could not be identified
      if( row.getSerialNo().equalsIgnoreCase( "QTL0000-00-000" ) ) {
        row.setDescription( "In-Use / Locked / Missing Driver / Missing Permissions" );
      }

    }
  }

  /**
   * Adds or removes the advanced columns to match the menu check box and resizes the window to
   * suit.
   */
  private void updateView() {
    boolean isAdvView = toolsAdvancedViewMenuItem.isSelected();
    if( isAdvView ) {

      // New column objects are built on every switch to advanced view; the cached device
      // properties are what carry over between switches.
      tcIP = new TableColumn<>( "IP Address" );
      tcPartNumber = new TableColumn<>("Part Number");
      tcNetBIOS = new TableColumn<>("NetBIOS");
      tcFW = new TableColumn<>("Firmware");
      tcFPGA = new TableColumn<>("FPGA");

      tcIP.setPrefWidth(120);
      tcIP.setMinWidth(120);
      tcPartNumber.setPrefWidth(120);
      tcPartNumber.setMinWidth(120);
      tcNetBIOS.setPrefWidth(120);
      tcNetBIOS.setMinWidth(120);
      tcFW.setPrefWidth(100);
      tcFW.setMinWidth(100);
      tcFPGA.setPrefWidth(100);
      tcFPGA.setMinWidth(100);


      tcIP.setCellFactory( new tcDescriptionCallback( "" ) );
      tcPartNumber.setCellFactory(new tcDescriptionCallback( "" ) );
      tcNetBIOS.setCellFactory(new tcDescriptionCallback( "" ) );
      tcFW.setCellFactory(new tcDescriptionCallback( "" ) );
      tcFPGA.setCellFactory(new tcDescriptionCallback( "" ) );

      tcIP.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<CommonConnectionTVEntry, String>, ObservableValue<String>>() {
        @Override
        public ObservableValue<String> call( final TableColumn.CellDataFeatures<CommonConnectionTVEntry, String> cctvEntry ) {
          final String serialNumber = cctvEntry.getValue().getSerialNo();
          // Each advanced column looks up the same per-serial cache, so whichever column renders
          // first fetches the properties and the rest reuse them.
          DeviceProperties devProperties = deviceProperties.get( serialNumber );

          if( devProperties == null ) {
            devProperties = new DeviceProperties( serialNumber );
            devProperties.getDeviceProperties();
            deviceProperties.put( serialNumber, devProperties );
          }

          final String ipAddress = devProperties.getDeviceProperties().get( "IP" );
          return new SimpleStringProperty( ipAddress );
        }
      });

      tcPartNumber.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<CommonConnectionTVEntry, String>, ObservableValue<String>>() {
        @Override
        public ObservableValue<String> call(TableColumn.CellDataFeatures<CommonConnectionTVEntry, String> cctvEntry ) {
          final String serialNumber = cctvEntry.getValue().getSerialNo();
          DeviceProperties devProperties = deviceProperties.get( serialNumber );

          if( devProperties == null ) {
            devProperties = new DeviceProperties( serialNumber );
            devProperties.getDeviceProperties();
            deviceProperties.put( serialNumber, devProperties );
          }

          final String partNumber = devProperties.getDeviceProperties().get( "PartNumber" );
          return new SimpleStringProperty( partNumber );
        }
      });

      tcNetBIOS.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<CommonConnectionTVEntry, String>, ObservableValue<String>>() {
        @Override
        public ObservableValue<String> call(TableColumn.CellDataFeatures<CommonConnectionTVEntry, String> cctvEntry ) {

          final String serialNumber = cctvEntry.getValue().getSerialNo();
          DeviceProperties devProperties = deviceProperties.get(serialNumber);

          if( devProperties == null ) {
            devProperties = new DeviceProperties(serialNumber);
            devProperties.getDeviceProperties();
            deviceProperties.put(serialNumber, devProperties);
          }

          final String netBIOS = devProperties.getDeviceProperties().get( "NBName" );
          return new SimpleStringProperty( netBIOS );
        }
      });

      tcFW.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<CommonConnectionTVEntry, String>, ObservableValue<String>>() {
        @Override
        public ObservableValue<String> call(TableColumn.CellDataFeatures<CommonConnectionTVEntry, String> cctvEntry ) {
          final String serialNumber = cctvEntry.getValue().getSerialNo();
          DeviceProperties devProperties = deviceProperties.get( serialNumber );

          if( devProperties == null ) {
            devProperties = new DeviceProperties( serialNumber );
            devProperties.getDeviceProperties();
            deviceProperties.put( serialNumber, devProperties );
          }

          // Shows the text after the first comma; e.g. "QTL1999-01, 5.12" becomes " 5.12" with its
          // leading space kept, and a value without a comma is shown whole.
          String fw = devProperties.getDeviceProperties().getOrDefault( "Processor", "" );
          int commaIndex = fw.indexOf( "," );
          String fwVersion = fw;
          if( commaIndex != -1 ) {
            fwVersion = fw.substring( commaIndex + 1 );
          }

          return new SimpleStringProperty( fwVersion );
        }
      });

      tcFPGA.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<CommonConnectionTVEntry, String>, ObservableValue<String>>() {
        @Override
        public ObservableValue<String> call(TableColumn.CellDataFeatures<CommonConnectionTVEntry, String> cctvEntry ) {
          final String serialNumber = cctvEntry.getValue().getSerialNo();
          DeviceProperties devProperties = deviceProperties.get( serialNumber );

          if( devProperties == null ) {
            devProperties = new DeviceProperties( serialNumber );
            devProperties.getDeviceProperties();
            deviceProperties.put( serialNumber, devProperties );
          }

          // Same comma split as the firmware column, applied to the FPGA entry; a missing entry
          // shows as an empty string.
          String fpga = devProperties.getDeviceProperties().getOrDefault( "FPGA", "" );
          int commaIndex = fpga.indexOf( "," );
          String fpgaVersion = fpga;
          if( commaIndex != -1 ) {
            fpgaVersion = fpga.substring( commaIndex + 1 );
          }

          return new SimpleStringProperty( fpgaVersion );
        }
      });

      // Appended after the four FXML columns, which is what lets the simple view remove everything
      // from index 4 onward.
      tvDeviceView.getColumns().add( tcIP );
      tvDeviceView.getColumns().add( tcPartNumber );
      tvDeviceView.getColumns().add( tcNetBIOS );
      tvDeviceView.getColumns().add( tcFW );
      tvDeviceView.getColumns().add( tcFPGA );

      // Widens the window for the extra columns; the resulting table width change drives the
      // description-width listener.
      stage.setWidth( 1200 );
    }
    else {
      int numberCols = tvDeviceView.getColumns().size();
      if( numberCols > 4 ) {
        // Removes columns 4 to the end, leaving info, serial, description and connection; if no
        // extra columns are present, the window width is left alone.
        tvDeviceView.getColumns().remove( 4, numberCols );
        stage.setWidth( 660 );
      }
    }
  }

  public Stage getStage() {
    return stage;
  }

  public QISIOServer getQisIO() {
    return qisIO;
  }

  /**
   * Returns the first row, in table order, whose serial starts with the given text, so a partial
   * serial matches; null when none does.
   */
  public CommonConnectionTVEntry getRowFromSerialNumber( final String deviceSerialNum ) {
    for( CommonConnectionTVEntry rowEntry: tvEntryList ) {
      if( rowEntry.getSerialNo().startsWith( deviceSerialNum ) ) {
        return rowEntry;
      }
    }

    return null;
  }

  /**
   * Walks the rows by index and, for the first serial starting with the given text, reads the info
   * cell's value through the column so the button comes from the same InfoOptions lookup the cells
   * use; null when no row matches.
   */
  public Button getInfoButtonFromSerialNumber( final String deviceSerialNum ) {

    int numberRows = tvDeviceView.getItems().size();

    for( int row = 0; row<numberRows; row++ ) {
      // Indexing tvEntryList with a count taken from the table's items works because the table's
      // items wrap this same list.
      CommonConnectionTVEntry rowEntry = tvEntryList.get( row );
      final String rowSerialNum = rowEntry.getSerialNo();
      if( rowSerialNum.startsWith( deviceSerialNum ) ) {

        InfoOptions infoOptions = tcInfo.getCellData( row );
        return infoOptions.getButton( rowSerialNum );
      }
    }

    return null;
  }

  /**
   * Builds info cells that display the button registered for their row's serial number, or nothing
   * in empty rows.
   */
  class tcInfoCallback implements Callback<TableColumn<CommonConnectionTVEntry, InfoOptions>, TableCell<CommonConnectionTVEntry, InfoOptions>> {

    public tcInfoCallback() {

    }

    @Override
    public TableCell<CommonConnectionTVEntry, InfoOptions> call( TableColumn<CommonConnectionTVEntry, InfoOptions> param ) {

      TableCell<CommonConnectionTVEntry, InfoOptions> cell = new TableCell<CommonConnectionTVEntry, InfoOptions>() {
        @Override
        protected void updateItem(InfoOptions infoOptions, boolean empty ) {
          super.updateItem(infoOptions, empty);

          if( empty ) {
            setGraphic( null );
          } else {

            // The row entry is read by cell index because the button is looked up by that entry's
            // serial number.
            int cellIndex = getIndex();
            CommonConnectionTVEntry cellEntry = tvDeviceView.getItems().get( cellIndex );
            Button button = infoOptions.getButton(cellEntry.getSerialNo());

            setGraphic(button);
          }
        }
      };

      cell.setStyle("-fx-alignment: CENTER;");

      return cell;
    }
  }

  /**
   * Builds serial cells that show their text in a single Label created per cell and reused on
   * every update.
   */
  static class tcSerialCallback implements Callback<TableColumn<CommonConnectionTVEntry, String>, TableCell<CommonConnectionTVEntry, String>> {

    private final String cellSerial;

    public tcSerialCallback( String cellSerial ) {
      this.cellSerial = cellSerial;
    }

    @Override
    public TableCell<CommonConnectionTVEntry, String> call( TableColumn<CommonConnectionTVEntry, String> param ) {

      // The label's starting text is the value given to the constructor; updateItem replaces it
      // before the cell is shown with data.
      Label cellLabel = new Label( cellSerial );

      TableCell<CommonConnectionTVEntry, String> cell = new TableCell<CommonConnectionTVEntry, String>() {
        @Override
        protected void updateItem(String cellText, boolean empty ) {
          super.updateItem( cellText, empty );

          if( empty ) {
            setGraphic( null );
          } else {
            cellLabel.setText( cellText );
            setGraphic( cellLabel );
          }
        }
      };

      cell.setStyle("-fx-alignment: CENTER-LEFT;");

      return cell;
    }
  }

  /**
   * Same reusable-label cell as the serial one; also used for the five advanced columns.
   */
  static class tcDescriptionCallback implements Callback<TableColumn<CommonConnectionTVEntry, String>, TableCell<CommonConnectionTVEntry, String>> {

    private final String cellDescription;

    public tcDescriptionCallback( String cellDescription ) {
      this.cellDescription = cellDescription;
    }

    @Override
    public TableCell<CommonConnectionTVEntry, String> call( TableColumn<CommonConnectionTVEntry, String> param ) {

      Label cellLabel = new Label( cellDescription );

      TableCell<CommonConnectionTVEntry, String> cell = new TableCell<CommonConnectionTVEntry, String>() {
        @Override
        protected void updateItem(String cellText, boolean empty ) {
          super.updateItem(cellText, empty);

          if( empty ) {
            setGraphic( null );
          } else {
            cellLabel.setText( cellText );
            setGraphic( cellLabel );
          }
        }
      };

      cell.setStyle("-fx-alignment: CENTER-LEFT;");

      return cell;
    }
  }

  /**
   * Builds connection cells that each hold one fixed-width combo box, filled with the options list
   * passed in when the cell was created.
   */
  class tcConnectionCallback implements Callback<TableColumn<CommonConnectionTVEntry, ConnectionOptions>, TableCell<CommonConnectionTVEntry, ConnectionOptions>> {

    private final ObservableList<ConnectionOptions> connOptions;

    public tcConnectionCallback( ObservableList<ConnectionOptions> connOptions ) {
      this.connOptions = connOptions;
    }

    @Override
    public TableCell<CommonConnectionTVEntry, ConnectionOptions> call(TableColumn<CommonConnectionTVEntry, ConnectionOptions> param) {

      // One combo per cell, reused as the cell is recycled for different rows.
      ComboBox<ConnectionOptions> combo = new ComboBox();
      int comboBoxW = 75;
      combo.setMinWidth(comboBoxW);
      combo.setPrefWidth(comboBoxW);
      combo.setMaxWidth(comboBoxW);
      combo.getItems().addAll( connOptions );
      // The first option is only a starting selection; updateItem sets the row's actual value.
      combo.getSelectionModel().selectFirst();

      TableCell<CommonConnectionTVEntry, ConnectionOptions> cell = new TableCell<CommonConnectionTVEntry, ConnectionOptions>() {
        @Override
        protected void updateItem(ConnectionOptions cOptions, boolean empty ) {
          super.updateItem(cOptions, empty);

          if( empty ) {
            setGraphic( null );
          } else {
            // Setting the value also fires the combo's action handler, which writes the same code
            // back to the row.
            combo.setValue(cOptions);
            setGraphic( combo );
          }
        }
      };
      cell.setStyle("-fx-alignment: CENTER;");

      // Writes the chosen option's code into the row the cell currently shows; a cleared selection
      // writes nothing.
      combo.setOnAction((e) -> {
        CommonConnectionTVEntry cellEntry = tvDeviceView.getItems().get( cell.getIndex() );

        ConnectionOptions selectedItem = combo.getSelectionModel().getSelectedItem();

        //selectedItem will be null when nothing is selected
        if( selectedItem != null ) {
          cellEntry.setConnection( selectedItem.getCode() );
        }
      });

      // refresh the options from the row's entry before the drop-down opens
      combo.setOnMousePressed( e -> {

        // The current choice is read first because clearing the items below can clear the
        // selection.
        ConnectionOptions selectedItem = combo.getSelectionModel().getSelectedItem();
        CommonConnectionTVEntry cellEntry = tvDeviceView.getItems().get( cell.getIndex() );
        setConOptionsList( FXCollections.observableArrayList( cellEntry.getConOptsList() ) );

        // The combo is refilled from this row's own options, and the earlier choice is selected
        // again only if the row still offers it.
        combo.getItems().clear();
        combo.getItems().addAll( getConOptionsList() );

        if( ( selectedItem != null ) && cellEntry.getConOptsList().contains( selectedItem ) ) {
          combo.getSelectionModel().select( selectedItem );
        }
      });

      return cell;
    }
  }
}
