package application;

import ElraVio.FXChart2d;
import ElraVio.FXChart2dOptions;
import ElraVio.XYCursors;

import BrireBex.XWidget;
import BrireBex.YWidget;

import annotations.Annotation;

import application.chartWindow.tabPanes.AnnotationsTabPane;
import application.chartWindow.tabPanes.base.TabManager;
import application.chartWindow.tabPanes.controls.RecordingStreamSampling;
import application.sampleTime.SampleTimeController;

import valdeTor.ArchiveLoadingProgressDialog;
import gartaLin.ChartWindowHighlightRegion;
import gartaLin.TimelineHighlightRegion;
import color.ColoredElement;
import color.MutableColorPropertyProvider;

import com.quarch.channels.ChannelManager;
import com.quarch.qc.utils.TimeUnit;
import com.quarch.qc.utils.UnitConverter;
import dataSource.DeviceChannels;
import dataSource.StreamSource;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableMap;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Paint;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;

import location.TimeLocationMode;
import location.WindowLocationManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import properties.AppProperties;
import properties.AppState;
import zenteRix.virtualDevice.BreakerMeasureDevice;
import zenteRix.virtualDevice.VirtualDevice;

import scale.ScaleManager;
import scale.ScaleMode;
import utils.TimeFormatRecordGroup;
import utils.stats.CacheStats;
import utils.stats.StatsCacheLive;
import utils.stats.StatsTimelineCacheLive;
import utils.stats.TimelineCacheLive;

public class ChartWindowController
    implements ChartWindowInterface,
               TimelineMenuInterface,
               SaveAsInterface,
               ExportToCSVInterface,
               StreamingInterface,
               StreamingPreferences,
               StreamSource.OnDataAvailableEventListener
{
  private static final Logger LOGGER= LoggerFactory.getLogger( ChartWindowController.class );

  private FXChart2d mainChart2dCanvas;
  private FXChart2d timeline2dCanvas;



  private final BooleanProperty isLiveConnection= new SimpleBooleanProperty( false );


  /**
   * These flags are read in updateCharts to decide whether each chart's data must be reread.
   */
  private final AtomicBoolean mainChartLocationUpdateRequired= new AtomicBoolean( false );
  private final AtomicBoolean mainChartMaxExtentUpdateRequired= new AtomicBoolean( false );
  private final AtomicBoolean timelineLocationUpdateRequired= new AtomicBoolean( false );
  private final AtomicBoolean timelineMaxExtentUpdateRequired= new AtomicBoolean( false );


  /**
   * Any of these being true stops the matching data reads in updateCharts.
   */
  private final BooleanProperty pauseAllReads= new SimpleBooleanProperty(false);
  private final BooleanProperty pauseMainChartReads= new SimpleBooleanProperty(false);
  private final BooleanProperty pauseTimelineReads= new SimpleBooleanProperty(false);




  private MutableColorPropertyProvider colorPropertyProvider;

  private TabManager tabManager;


  /**
   * Both managers start without a window; initGUI attaches the canvases. The timeline starts in
   * MAXIMIZED mode.
   */
  private final WindowLocationManager mainChartWindowLocationManager= new WindowLocationManager(null);
  private final WindowLocationManager timelineWindowLocationManager= new WindowLocationManager(
      null, TimeLocationMode.MAXIMIZED);

  private final ScaleManager scaleManager= new ScaleManager( 10 );

  private final ChannelManager channelManager= new ChannelManager();







  @FXML
  private Pane innerChartWinChartPane;
  @FXML
  private Pane innerChartWinTimelinePane;

  private SampleTimeController sampleTimeController;



  /**
   * Starts with an empty, non-null DeviceChannels.
   */
  private final SimpleObjectProperty<DeviceChannels> obvDeviceChannelsRef=
      new SimpleObjectProperty<>(new DeviceChannels());

  /**
   * When deserialsing, we don't have channels initialised yet, so we have to preload them into a
   * DeviceChannels object instead until we can pass them to the displays.
   */
  private final DeviceChannels preLoadedDeviceChannels= new DeviceChannels();


  public final FXChart2dOptions mainfxChart2dOptions= new FXChart2dOptions();

  private final FXChart2dOptions timelinefxChart2dOptions= new FXChart2dOptions();


  private ChartWindowHighlightRegion chartWindowHighlightRegion;
  private TimelineHighlightRegion timelineHighlightRegion;

  /**
   * Cleared by the maximum extent listener once data with a positive extent arrives.
   */
  private final AtomicBoolean awaitingFirstData= new AtomicBoolean(false);


  private final TimeFormatRecordGroup timeFormatRecordGroup= new TimeFormatRecordGroup();


  private final Label chartCenterLabel= new Label();

  private final AtomicBoolean sourceLinked= new AtomicBoolean(false);

  /**
   * Until this is true, non-live updates refresh only the main view.
   */
  private boolean mainViewInitialised= false;

  /**
   * True forces the first main chart read regardless of other flags.
   */
  private boolean initialMainChartRead= true;

  /**
   * True forces the first timeline read regardless of other flags.
   */
  private boolean initialTimelineRead= true;

  private ArchiveLoadingProgressDialog archiveLoadingProgressDialog;

  /**
   * Either being true forces a reread of that chart's data on the next update.
   */
  private final AtomicBoolean forceMainChartReread= new AtomicBoolean(false);
  private final AtomicBoolean forceTimelineReread= new AtomicBoolean(false);




  /**
   * Holds the absolute record number of the record currently scrolling off the RHS
   * of the main chart window.
   */
  protected LongProperty datasetEndRecNo= new SimpleLongProperty();

  /**
   * Holds the absolute record number of the record currently scrolling off the LHS
   * of the main chart window.
   */
  protected LongProperty datasetStartRecNo= new SimpleLongProperty();

  private final BooleanProperty isStreamRunningProperty= new SimpleBooleanProperty(false);


  private VirtualDevice virtualDevice= null;






  @Override
  public LongProperty getDatasetStartRecNo() {
    return datasetStartRecNo;
  }


  @Override
  public LongProperty getDatasetEndRecNo() {
    return datasetEndRecNo;
  }




  @Override
  public void setSampleAveragingTime( final String numberSamples ) {
    // The first sample time control is assumed to be a RecordingStreamSampling; any other type
    // throws ClassCastException.
    final RecordingStreamSampling recordingStreamSampling=
        (RecordingStreamSampling) sampleTimeController.getSampleTimeState().getControls().get( 0 );

    final String[] timeUnits=
        recordingStreamSampling.numberSamplesToTimeUnits( numberSamples );

    // A count that cannot be converted leaves the combo box unchanged.
    if ( timeUnits == null ) {
      return;
    }

    // Value and unit are joined with no separator to match the combo box entries.
    final String tu= timeUnits[0] + timeUnits[1];

    ((ComboBox) sampleTimeController.getSampleTimeControl().comboBoxes()
        .getFirst()).setValue( tu );
  }







  private void initGUI() {
    // Nothing is built until a source is linked, so the canvases stay null and initGUI has to run
    // again after linking.
    if (!sourceLinked.get()) {
      return;
    }

    // A live connection with no channels reference leaves the GUI unbuilt; archive and file views
    // go on even when the reference is null.
    if ((getDeviceChannelsRef() == null) && (isLiveConnection().get())) {
      // We're a live connection, but we aren't loaded
      return;
    }
    // Create the icons we need:

    final Image annotationIcon=
        new Image( ChartWindowController.class.getResourceAsStream(
            "/application/icons/place_24dp_FFFFFF.png" ), 18, 18,
            true, true );
    final Image commentIcon=
        new Image( ChartWindowController.class.getResourceAsStream(
            "/application/icons/ic_speaker_notes_white_18pt.png" ), 18, 18,
            true, true );

    this.mainfxChart2dOptions.labels= true;
    this.mainfxChart2dOptions.xAxisBottom= true;
    this.mainfxChart2dOptions.midXAxisLabel= false;
    this.mainfxChart2dOptions.fullXAxisLabels= true;
    this.mainfxChart2dOptions.calcStatistics= true;
    this.mainfxChart2dOptions.dragGesture= true;
    this.mainfxChart2dOptions.dragNavigation= false;

    this.mainfxChart2dOptions.annotationIcon= annotationIcon;
    this.mainfxChart2dOptions.commentIcon= commentIcon;

    this.mainfxChart2dOptions.timeFormatRecord=
        timeFormatRecordGroup.createTimeFormatRecord();

    this.mainfxChart2dOptions.timeFormatDuration=
        timeFormatRecordGroup.createTimeFormatDuration();

    final Consumer<Annotation> onGoToAnnotation= annotation -> {
      this.tabManager.showTab( "Annotations" );
      final AnnotationsTabPane tab=
          this.tabManager.annotationsTabPane();
      tab.showAtAnnotation( annotation );
    };

    mainChart2dCanvas= FXChart2d.builder()
        .withOwner( "MainChart" )
        .withPane( this.innerChartWinChartPane )
        .withFXChart2dOptions( this.mainfxChart2dOptions )
        .withScaleManager( this.scaleManager )
        .withColorPropertyProvider( this.colorPropertyProvider )
        .withWindowLocationManager( this.mainChartWindowLocationManager )
        .withOnGoToAnnotation( onGoToAnnotation )
        .withChannelManager( this.channelManager )
        .build();

    // The canvas is filled with the current fill colour before it is added to the pane.
    this.mainChart2dCanvas.getGraphicsContext2D().fillRect( 0, 0,
        this.mainChart2dCanvas.getWidth(), this.mainChart2dCanvas.getHeight() );

    // The location manager is given its window only once the canvas exists; the manager was built
    // with a null window.
    this.mainChartWindowLocationManager.setWindow( this.mainChart2dCanvas );

    this.innerChartWinChartPane.getChildren().add( this.mainChart2dCanvas );

    // Both charts take their time formats from this one group, so binding it here makes the main
    // chart and the timeline follow the same x-axis mode and HH:MM:SS setting.
    this.timeFormatRecordGroup.getxAxisModeProperty().bind( AppProperties.getInstance().
        getxAxisModeProperty() );

    this.timeFormatRecordGroup.getUseHHMMSSProperty().bind( (ObservableValue) AppProperties.getInstance().
        getxAxisDisplayAsHHMMSSProperty() );

    // Timeline initialisation:

    this.timelinefxChart2dOptions.labels= false;
    this.timelinefxChart2dOptions.xAxisBottom= true;
    this.timelinefxChart2dOptions.midXAxisLabel= true;
    this.timelinefxChart2dOptions.fullXAxisLabels= false;
    this.timelinefxChart2dOptions.calcStatistics= false;// Never
    this.timelinefxChart2dOptions.dragGesture= false;
    this.timelinefxChart2dOptions.dragNavigation= true;
    this.timelinefxChart2dOptions.annotationIcon= annotationIcon;
    this.timelinefxChart2dOptions.commentIcon= commentIcon;

    this.timelinefxChart2dOptions.timeFormatRecord=
        timeFormatRecordGroup.createTimeFormatRecord();

    this.timelinefxChart2dOptions.timeFormatDuration=
        timeFormatRecordGroup.createTimeFormatDuration();

    AppProperties.getInstance().getxAxisTimeUnitsProperty().addListener(
        (observable, oldValue, newValue) -> _lambda$initGUI$1( observable,
            (TimeUnit.TimeUnits) oldValue, (TimeUnit.TimeUnits) newValue ) );

    timeline2dCanvas= FXChart2d.builder()
        .withOwner( "Timeline" )
        .withPane( this.innerChartWinTimelinePane )
        .withFXChart2dOptions( this.timelinefxChart2dOptions )
        .withScaleManager( this.scaleManager )
        .withColorPropertyProvider( this.colorPropertyProvider )
        .withWindowLocationManager( this.timelineWindowLocationManager )
        .withOnGoToAnnotation( onGoToAnnotation )
        .withChannelManager( this.channelManager )
        .build();

    // Show YCursors (Max/Min Y) when ScaleMode is FIT_TO_ALL_TIME_LIMITS.
    this.timeline2dCanvas.setShowYCursorSupplier(
        () -> this.scaleManager.getScaleMode() == ScaleMode.FIT_TO_ALL_TIME_LIMITS
    );

    this.timeline2dCanvas.getGraphicsContext2D().fillRect( 0, 0,
        this.timeline2dCanvas.getWidth(), this.timeline2dCanvas.getHeight() );

    this.timelineWindowLocationManager.setWindow( this.timeline2dCanvas );

    this.innerChartWinTimelinePane.getChildren().add( this.timeline2dCanvas );



    // This needs both canvases to exist, so it must stay after the timeline is built.
    initialiseCursorBindings();








    initHandlers();





    initDiskSpaceDisplay();
    initCanvasContextMenus();
    initCanvasRefreshRate();


    mainChart2dCanvas.setTbNavigation( null );
    timeline2dCanvas.setTbNavigation( null );

    // Update the channels list each time this updates:
    this.obvDeviceChannelsRef.addListener( (value, channels, newValue) ->
        _lambda$initGUI$3( value, (DeviceChannels) channels, (DeviceChannels) newValue ) );

    channelManager.setDeviceChannels( obvDeviceChannelsRef.get() );

    // If we have channels pre-loaded, load them into the display:
    if (!this.preLoadedDeviceChannels.isEmpty()) {
      // The reference is set to null and then to a new, still-empty DeviceChannels, and only then
      // are the preloaded channels copied in. The preload is cleared afterwards so a later initGUI
      // call skips this block.
      this.setDeviceChannelsRef( null );
      final DeviceChannels deviceChannels= new DeviceChannels();
      this.setDeviceChannelsRef( deviceChannels );
      deviceChannels.addAll( this.preLoadedDeviceChannels );
      this.preLoadedDeviceChannels.clear();
    }


    this.chartWindowHighlightRegion=
        new ChartWindowHighlightRegion( this);

    this.timelineHighlightRegion= new TimelineHighlightRegion( this );


    // Chart centre label:
    initChartCenterLabel();

    mainChart2dCanvas.visibleAxisCountProperty().addListener(
        (observable, oldValue, newValue) -> _lambda$initGUI$4( observable,
            (Number) oldValue, (Number) newValue ) );

    mainChart2dCanvas.anyVisibleAxesProperty().addListener(
        (observable, oldValue, newValue) -> _lambda$initGUI$5( observable,
            (Boolean) oldValue, (Boolean) newValue ) );



    // Tabs are laid out here only for views that are not live.
    if (!isLiveConnection.get()) {
      // Archive view or not file view:
      Globals.qpsMainController.layoutTabs();
    }

    if (AppState.getInstance().isArchiveView()) {
      if (AppState.getInstance().isPhaseComplete(
          AppState.AppPhase.STATS_CACHE_LOADING_COMPLETE) &&
          AppState.getInstance().isPhaseComplete(
              AppState.AppPhase.TIMELINE_CACHE_LOADING_COMPLETE )) {
        // Ensure that, if live cache loading does not happen, we still mark trace loading as finished
        AppState.getInstance().setToComplete( AppState.AppPhase.TRACE_LOADING_COMPLETE);
      }

      // The logging counter makes this message appear only once per phase.
      if (AppState.getInstance().isPhaseComplete(
          AppState.AppPhase.TRACE_LOADING_COMPLETE) &&
          AppState.getInstance().getLoggingCounter(
              AppState.AppPhase.TRACE_LOADING_COMPLETE) ==0 ) {
        AppState.getInstance().incrementLoggingCounter( AppState.AppPhase.TRACE_LOADING_COMPLETE );
        ChartWindowController.LOGGER.info( "Trace Loading Completed" );
      }
    }

    if (AppState.getInstance().isArchiveView()) {
      // Archive data is already present, so both charts are marked as started.
      mainChart2dCanvas.setStreamStarted( true );
      timeline2dCanvas.setStreamStarted( true );
    }


    // Set last, after both charts, bindings and listeners are in place.
    setGuiInitialiseComplete( true );
  }

  private void initChartCenterLabel() {
    this.chartCenterLabel.setVisible( false );
    this.chartCenterLabel.setPadding(
        new Insets( 5 ) );
    // Colours are read once here and not bound, so later colour changes do not reach this label.
    this.chartCenterLabel.setTextFill(
        (Paint) this.colorPropertyProvider.getElementColorAsProperty(
            ColoredElement.AXIS ).get() );
    final BackgroundFill labelBackground= new BackgroundFill(
        (Paint) this.colorPropertyProvider.getElementColorAsProperty(
            ColoredElement.DATA_BACKGROUND ).get(),
        CornerRadii.EMPTY,
        Insets.EMPTY );
    this.chartCenterLabel.setBackground(
        new Background(
            labelBackground ) );
    this.chartCenterLabel.setFont( Font.font( "SansSerif",
        FontWeight.BOLD,
        FontPosture.REGULAR,
        32 ) );

    this.innerChartWinChartPane.getChildren().add(
        this.chartCenterLabel );

    // The label is hidden only while first data is awaited and the maximum extent is positive.
    // Zero or negative extents leave it showing.
    this.timelineWindowLocationManager.addMaximumExtentListener(
        maximumTimeExtent -> {
          if ((this.awaitingFirstData.get()) &&
              (!maximumTimeExtent.isNegative()) &&
              (!maximumTimeExtent.isZero())) {
            toggleChartCenterLabel( false, "" );
            this.awaitingFirstData.set( false );
          }
        }
    );
  }


  /** Initialize x, y1, y2 cursor bindings from Main to Timeline */

  private void initialiseCursorBindings() {
    // At least two X cursors are indexed on each chart, and the chart must have at least as many Y
    // cursors as the timeline.
    XYCursors mainChartCursors= mainChart2dCanvas.getXYCursors();
    XYCursors timelineCursors= timeline2dCanvas.getXYCursors();

    // Bind bidirectionally Common Y-Axis:
    timelineCursors.commonYAxisIdentifierProperty().bindBidirectional(
        mainChartCursors.commonYAxisIdentifierProperty() );


    // Bind the Time Cursors and Data Cursors bidirectionally between chart
    // and timeline:
    List<XWidget> chartXCursors= mainChartCursors.getXCursors();
    List<YWidget> chartYCursors= mainChartCursors.getYCursors();

    List<XWidget> timelineXCursors= timelineCursors.getXCursors();
    List<YWidget> timelineYCursors= timelineCursors.getYCursors();

    timelineXCursors.get( 0 ).getCalculatedRecNumberProperty()
        .bindBidirectional(
            chartXCursors.get( 0 ).getCalculatedRecNumberProperty() );

    timelineXCursors.get( 1 ).getCalculatedRecNumberProperty()
        .bindBidirectional(
            chartXCursors.get( 1 ).getCalculatedRecNumberProperty() );

    timelineXCursors.get( 0 ).getIsParkedProperty().bindBidirectional(
        chartXCursors.get( 0 ).getIsParkedProperty() );
    timelineXCursors.get( 1 ).getIsParkedProperty().bindBidirectional(
        chartXCursors.get( 1 ).getIsParkedProperty() );

    timelineXCursors.get( 0 ).draggingProperty().bindBidirectional(
        chartXCursors.get( 0 ).draggingProperty() );
    timelineXCursors.get( 1 ).draggingProperty().bindBidirectional(
        chartXCursors.get( 1 ).draggingProperty() );

    for (int i=0; i<timelineYCursors.size() ; i++) {

      YWidget timelineCursor= timelineYCursors.get(i);
      YWidget chartCursor= chartYCursors.get(i);

      timelineCursor.getIsParkedProperty().bindBidirectional(
          chartCursor.getIsParkedProperty() );


      // Each timeline and main chart Y cursor pair shares this one map, so a value set through
      // either cursor is seen by both. It is synchronized for access from more than one thread.
      final ObservableMap<String, Double> commonAxisValueMap=
          FXCollections.synchronizedObservableMap(
              FXCollections.observableHashMap() );

      timelineCursor.setAxisValueMap( commonAxisValueMap );
      chartCursor.setAxisValueMap( commonAxisValueMap );
    }



  }


  /** Initialize the stats cache */

  private void initialiseStatsCache(
      final DeviceChannels deviceChannels) {

    // With no channels, bin sizes and caches are left as they were.
    if (deviceChannels == null) {
      return;
    }

    final long dt_uS; // microseconds

    if (this.virtualDevice instanceof BreakerMeasureDevice breakerMeasureDevice) {
      // Converts milliseconds to microseconds, e.g. a 2 ms period gives 2000 µs.
      dt_uS= breakerMeasureDevice.getSamplePeriodMs() * 1000L;
    } else {
      final String sampleTU= this.sampleTimeController.getSampleTimeControl().getSelectedTime();
      final UnitConverter uc= new UnitConverter(
          "uS" );
      // Converts the selected sample time to microseconds and truncates it to a whole number.
      dt_uS= (long) uc.convertToBaseUnits_ValueOnly( sampleTU );
    }

    final int binSize= CacheStats.getInstance().binSizeFromSampleRate(
        dt_uS );

    // The global bin size is set first, then each enabled live cache is given the same value.
    CacheStats.getInstance().setBinSize( binSize );

    final StatsCacheLive statsCacheLive= CacheStats.getInstance().getStatsCacheLive();
    if (statsCacheLive.isEnabled()) {
      statsCacheLive.setBinSize( binSize );
      // The bin size is set before clearing here, but the stats timeline cache below is cleared
      // first.
      statsCacheLive.clear();
    }

    final TimelineCacheLive timelineCacheLive= CacheStats.getInstance().
        getTimelineCacheLive();
    if (timelineCacheLive.isEnabled()) {
      timelineCacheLive.setBinSize( binSize );
      timelineCacheLive.clear();
    }

    final StatsTimelineCacheLive statsTimelineCacheLive =
        CacheStats.getInstance().getStatsTimelineCacheLive();
    if (statsTimelineCacheLive.isEnabled()) {
      try {
        statsTimelineCacheLive.clear();
        statsTimelineCacheLive.setBinSize( binSize );
        // Headers are written after the bin size is set. An IOException is only printed, so
        // initialisation carries on with that cache possibly half reset.
        statsTimelineCacheLive.writeHeaders();
      } catch (IOException exception) {
        exception.printStackTrace(  );
      }
    }
  }


  public boolean getInitialTimelineRead() {
    return this.initialTimelineRead;
  }


  public ArchiveLoadingProgressDialog getArchiveLoadingProgressDialog() {
    return this.archiveLoadingProgressDialog;
  }


  /** Update the charts */
  private void updateCharts() {

    refreshMainView();

    // The timeline is refreshed only after the main view is initialised, or always on a live
    // connection.
    if ((this.mainViewInitialised) ||
        (this.isLiveConnection.get())) {
      refreshTimelineView();
    }

    // A stream counts as in progress only while live and running; archive views never qualify.
    final boolean streamInProgress= this.isLiveConnection.get() &&
        this.isStreamRunningProperty.get();

    final boolean mainChartMaxExtentCondition;
    if (streamInProgress) {
      // While streaming, the main chart rereads on every update unless its location is fixed, so a
      // fixed window does not follow new data.
      mainChartMaxExtentCondition=
          this.mainChartWindowLocationManager.getLocationMode() !=
          TimeLocationMode.FIXED_LOCATION;
    } else {
      mainChartMaxExtentCondition=
          this.mainChartMaxExtentUpdateRequired.get();
    }

    final boolean timelineMaxExtentCondition;
    if (streamInProgress) {
      // While streaming, the timeline always rereads so it tracks the growing extent.
      timelineMaxExtentCondition= true;
    } else {
      timelineMaxExtentCondition= this.timelineMaxExtentUpdateRequired.get();
    }

    // pauseAllReads overrides both per-chart pauses; the views are still refreshed above.
    if (!this.pauseAllReads.get()) {
      if (!this.pauseMainChartReads.get()) {
        final boolean mainChartUpdateRequired=
            this.forceMainChartReread.get() ||
                this.initialMainChartRead ||
                this.mainChartLocationUpdateRequired.get() ||
                mainChartMaxExtentCondition;

        // The flag is passed even when false, so refreshMainData runs on every unpaused update.
        refreshMainData( mainChartUpdateRequired );
      }

      if (!this.pauseTimelineReads.get()) {
        final boolean timelineUpdateRequired=
            this.forceTimelineReread.get() ||
                this.initialTimelineRead ||
                this.timelineLocationUpdateRequired.get() ||
                timelineMaxExtentCondition;

        refreshTimelineData( timelineUpdateRequired , streamInProgress);
      }
    }



    // Progress is updated even when reads are paused.
    loadingLargeRecordingProgressUpdate();
  }



}
