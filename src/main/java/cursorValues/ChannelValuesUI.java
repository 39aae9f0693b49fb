/*
 * Shows a live summary panel of channel values: one collapsible titled pane per visible channel
 * group, each holding a two-column grid of channel name and value labels. drawGrid rebuilds the
 * group model on the JavaFX thread from the channel manager's ordered visible map. It is triggered
 * by the constructor, by the channel list, order and enabled-state listeners, and by the timer
 * when the displayed channel count drifts from the visible count. showGridItems then keeps the
 * existing panes when the group list and order are unchanged, and only refills their grids with
 * the new labels. On every timer tick each value label is refreshed, either from the device's most
 * recent sample while a live stream runs or from the chart series under the mouse cursor
 * otherwise.
 */
package cursorValues;

import Channels.ChannelInfoRecord;

import chart.FXChart2d;

import application.ChartWindowController;

import timeline.ChartWindowHighlightRegion;

import color.ChannelIndicatorLabel;
import color.ColoredElement;

import com.quarch.channels.ChannelManager;
import com.quarch.jfxutils.JavaFXUtilities;
import com.quarch.qc.utils.ScalableUnits;
import com.quarch.qc.utils.Utilities;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.collections.ObservableList;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;

import properties.AppProperties;
import properties.ControlFont;

import device.virtualDevice.VirtualDevice;

import utils.javafx.QAnimationTimer;
import utils.listeners.QChangeListener;

public final class ChannelValuesUI implements QChangeListener<ControlFont>
{
    /**
     * Root node returned by getNode; showGridItems casts each of its children back to TitledPane,
     * so nothing else may be added to it.
     */
    private final VBox outerContainer = new VBox();

    private final ChannelManager channelManager;
    private final ReadOnlyBooleanProperty isStreamRunning;
    /**
     * Stays null until initialiseTimer runs; drawGrid checks it so that retiming is skipped if the
     * timer does not exist yet.
     */
    private QAnimationTimer displayUpdateTimer = null;

    /**
     * Keyed by lowercase group name in the channel manager's order; the LinkedHashMap keeps
     * insertion order, which showGridItems uses as the pane order. The synchronized wrapper guards
     * single calls, not the iterations made over it.
     */
    private final Map<String, GroupChannels> groupMap;
    /**
     * Same lowercase keys as groupMap, mapped to the pane currently shown for that group.
     */
    private final Map<String, TitledPane> groupTitledPanes;
    /**
     * Looks up series values at the cursor position for the non-live display; its main chart is
     * bound lazily in ChannelNameAndValue.updateValue.
     */
    private final XYGraphValues xyGraphValues;
    private final ChartWindowController chartWindowController;

    public ChannelValuesUI(ChartWindowController chartWindowController)
    {
        this.chartWindowController = chartWindowController;

        channelManager = chartWindowController.getChannelManager();
        isStreamRunning = chartWindowController.getIsStreamRunningProperty();

        // Registers this object for font changes; changedSimple then restyles every label held in
        // groupMap.
        AppProperties.getInstance().getAppFonts().addListener( this );
        
        groupMap = Collections.synchronizedMap( new LinkedHashMap<>() );
        groupTitledPanes = Collections.synchronizedMap( new LinkedHashMap<>() );
        xyGraphValues = new XYGraphValues( this.chartWindowController );

        outerContainer.setStyle( "-fx-background-color: -fx-quarch-color-002;" );
        outerContainer.setSpacing( 5 );

        initialiseTimer();

        // Any change to the known channels, their order or their enabled state triggers a full
        // rebuild; the listener arguments are ignored.
        channelManager.addKnownChannelChangeListener( strings -> drawGrid() );
        channelManager.addOrderChangeListener( listListMap -> drawGrid() );
        channelManager.addChannelEnabledChangeListener( listListMap -> drawGrid() );

        // If the device has no channels yet, nothing is built here. A later timer tick finds a
        // visible count above the zero displayed rows and rebuilds.
        drawGrid();
    }

    public Node getNode() { return outerContainer; }

    private void initialiseTimer()
    {
        // The argument is the update interval in seconds; drawGrid replaces it with the configured
        // display update interval.
        displayUpdateTimer = new QAnimationTimer( 0.5 )
        {
            @Override
            public void handleUpdate( long nowNS )
            {
                if( channelManager.hasDeviceChannels() )
                {
                    // Sums channels across all visible groups; e.g. groups of 3 and 2 give 5,
                    // compared with the label rows held in groupMap.
                    int visibleChannels = channelManager.getOrderedVisibleGroupChannelMap()
                            .values().stream().mapToInt( List::size ).sum();
                    int displayedSummaries = groupMap.values().stream().mapToInt( c-> c.channels.size() ).sum();

                    // Rebuild the grid when the set of visible channels no longer matches what is shown
                    if( visibleChannels != displayedSummaries )
                    {
                        drawGrid();
                    }

                    // Runs on every tick and refreshes whichever labels groupMap holds at that
                    // moment.
                    updateValues();
                }
            }
        };

        displayUpdateTimer.start();
    }

    public void drawGrid()
    {
        // All model and node changes are made on the JavaFX thread because they replace labels and
        // panes in the scene graph.
        JavaFXUtilities.runOnFxThread( () ->
        {
            // With no device channels, the existing grid and groupMap are left as they are.
            if( !channelManager.hasDeviceChannels() ) return;

            double updateIntervalS = AppProperties.getInstance().getDisplayUpdateInterval();

            if( displayUpdateTimer != null )
            {
                // Picks up any change to the display update interval setting on each rebuild.
                displayUpdateTimer.setTimeInterval( updateIntervalS );
            }

            // Each rebuild creates fresh ChannelNameAndValue objects and labels. The old labels
            // are discarded, so showGridItems must put the new ones into the grids.
            groupMap.clear();
            Map<String, List<ChannelInfoRecord>> order = channelManager.getOrderedVisibleGroupChannelMap();
            order.forEach( (group, channelInfoRecords) ->
            {
                GroupChannels valuesChannelUI = new GroupChannels( group );
                channelInfoRecords.forEach( valuesChannelUI::addChannel );
                // Lowercase keys match the lowercased pane titles in showGridItems; two groups
                // differing only in case share one entry, and the later one wins.
                groupMap.put( group.toLowerCase(), valuesChannelUI );
            } );

            updateValues();
            showGridItems();
        } );
    }

    /**
     * Asks each group to refresh its value labels; it is called from drawGrid and on every timer
     * tick.
     */
    private void updateValues()
    {
        for( Map.Entry<String, GroupChannels> stringGroupChannelsEntry : groupMap.entrySet() )
        {
            GroupChannels gr = stringGroupChannelsEntry.getValue();
            gr.updateValues();
        }
    }

    private void showGridItems()
    {
        // The wanted pane order is groupMap's insertion order, which is the channel manager's
        // visible group order.
        List<String> displayOrderList = new LinkedList<>( groupMap.keySet() );
        List<String> outerContainerGroupNames = new java.util.ArrayList<>();
        for( Node node : outerContainer.getChildren() )
        {
            TitledPane titledPane = (TitledPane)node;
            String titledPaneTitle = titledPane.getText();
            // Titles were capitalised when created, so lowercasing them gives back the groupMap
            // keys; e.g. title "Power" compares equal to key "power".
            outerContainerGroupNames.add( titledPaneTitle.toLowerCase() );
        }
        // Panes are recreated only when the list of groups or their order changes. An unchanged
        // list keeps the existing panes, so their expanded or collapsed state survives a rebuild.
        if( !outerContainerGroupNames.equals( displayOrderList ) )
        {
            outerContainer.getChildren().clear();
            groupTitledPanes.clear();

            for( String grpName : displayOrderList )
            {
                // Right after the clear above, this is null unless a name repeats, so each group
                // gets a new pane.
                TitledPane groupContainer = groupTitledPanes.get( grpName );

                if( groupContainer == null )
                {
                    groupContainer = createGroupContainer( grpName );
                    outerContainer.getChildren().add( groupContainer );
                    groupTitledPanes.put( grpName, groupContainer );
                }
            }
        }

        // Runs for both kept and new panes, swapping in the labels created by the latest drawGrid.
        for( String grpName : displayOrderList )
        {
            TitledPane groupContainer = groupTitledPanes.get( grpName );
            updateTitledPaneChannels( grpName, groupContainer );
        }
    }

    /**
     * Builds a pane whose content is a VBox wrapping one GridPane, the layout that
     * updateTitledPaneChannels expects when it casts the content back. The name sits in a
     * half-width first column and the value is right-aligned in the second.
     */
    private TitledPane createGroupContainer( String key )
    {
        GroupChannels groupChannels = groupMap.get( key );
        TitledPane titledPane = new TitledPane();
        titledPane.setText( groupChannels.groupName );
        titledPane.setAnimated( false );
        titledPane.setCollapsible( true );
        GridPane gridPane = new GridPane();
        gridPane.setHgap( 5 );
        gridPane.setVgap( 2 );
        gridPane.setPadding( new Insets( 2, 2, 12, 0 ) );
        gridPane.setStyle( "-fx-background-color: -fx-quarch-color-002;");

        ObservableList<ColumnConstraints> columnConstraints = gridPane.getColumnConstraints();
        ColumnConstraints column1 = new ColumnConstraints();
        column1.setPercentWidth( 50 );
        columnConstraints.add( column1 );

        ColumnConstraints column2 = new ColumnConstraints();
        column2.setPercentWidth( 50 );
        column2.setHalignment( HPos.RIGHT );
        columnConstraints.add( column2 );

        int row = 0;
        // Each row is pinned to 22 pixels by giving it equal min, pref and max heights.
        int rowH = 22;
        ObservableList<RowConstraints> rowConstraints = gridPane.getRowConstraints();
        for( ChannelNameAndValue channel : groupChannels.channels )
        {
            gridPane.addRow( row, channel.channelNameLabel, channel.channelValueLabel );

            RowConstraints rowConstraint = new RowConstraints();
            rowConstraint.setPrefHeight( rowH );
            rowConstraint.setMinHeight( rowH );
            rowConstraint.setMaxHeight( rowH );
            rowConstraints.add( rowConstraint );

            row++;
        }

        VBox titledPaneVBox = new VBox();
        titledPaneVBox.setStyle( "-fx-background-color: -fx-quarch-color-002;");
        titledPaneVBox.setPadding( new Insets( 5, 5, 0, 5) );
        titledPaneVBox.setSpacing( 5 );
        titledPaneVBox.getChildren().add( gridPane );
        titledPane.setContent( titledPaneVBox );
        
        return titledPane;
    }

    /**
     * Refills the first GridPane under the pane's VBox with the group's current labels, row by row
     * in channel order. Row constraints stay as createGroupContainer made them.
     */
    private void updateTitledPaneChannels( String key, TitledPane groupContainer )
    {
        GroupChannels groupChannels = groupMap.get( key );
        int numGroupChannels = groupChannels.channels.size();

        VBox titledPaneVBox = (VBox) groupContainer.getContent();
        // A content VBox with no children has no grid to fill, so the pane is left unchanged.
        if( titledPaneVBox.getChildren().isEmpty() ) return;
        GridPane gridPane = (GridPane) titledPaneVBox.getChildren().getFirst();
        // Clearing first removes the discarded labels before the new ones are placed at rows 0 to
        // n-1.
        gridPane.getChildren().clear();

        for( int row = 0; row < numGroupChannels; row++ )
        {
            ChannelNameAndValue channel = groupChannels.channels.get( row );
            gridPane.addRow( row, channel.channelNameLabel, channel.channelValueLabel );
        }
    }

    /**
     * Empties only the model; the panes and their labels stay on screen. The next timer tick then
     * sees a count mismatch and rebuilds if any channels are visible.
     */
    public void clear()
    {
        groupMap.clear();
    }

    @Override
    public void changedSimple( ControlFont controlFont )
    {
        // Reads the font by its "Summary Grid" name rather than using the argument, so every label
        // gets the same current font.
        Font font = AppProperties.getInstance().getAppFonts().getFont( "Summary Grid");
        groupMap.values().stream()
                .flatMap( c -> c.channels.stream() )
                .flatMap( s -> Stream.of( s.channelNameLabel, s.channelValueLabel ) )
                .forEach( l -> l.setFont( font ) );
    }

    /**
     * One group's channel rows in display order, with the group name capitalised for the pane
     * title.
     */
    private final class GroupChannels
    {
        private final List<ChannelNameAndValue> channels;
        private final String groupName;

        public GroupChannels( String groupName )
        {
            this.groupName = Utilities.capitaliseFirstLetter( groupName );
            this.channels = new java.util.ArrayList<>();
        }

        public GroupChannels( ChannelInfoRecord cir )
        {
            this.groupName = Utilities.capitaliseFirstLetter( cir.getGroup() );
            this.channels = new java.util.ArrayList<>();
            addChannel( cir );
        }

        public void updateValues()
        {
            for( ChannelNameAndValue channelNameAndValue : channels )
            {
                channelNameAndValue.updateValue();
            }
        }

        public void addChannel( ChannelInfoRecord cir )
        {
            channels.add( new ChannelNameAndValue( cir ) );
        }

        /**
         * Name matching here and in removeChannel ignores case.
         */
        public boolean isChannel( String chName )
        {
            for( ChannelNameAndValue channelNameAndValue : channels )
            {
                if( channelNameAndValue.chName().equalsIgnoreCase( chName ) ) return true;
            }

            return false;
        }

        /**
         * Removes only the first match and returns at once, so the index loop never continues over
         * a shifted list.
         */
        public void removeChannel( String chName )
        {
            for( int i = 0; i < channels.size(); i++ )
            {
                ChannelNameAndValue channelNameAndValue = channels.get( i );

                if( channelNameAndValue.chName().equalsIgnoreCase( chName ) )
                {
                    channels.remove( i );
                    return;
                }
            }
        }

        public boolean isChannelsEmpty()
        {
            return channels.isEmpty();
        }
    }

    /**
     * Name and value labels for one channel. The channel is identified by group and name, so its
     * ChannelInfoRecord is looked up again on each refresh rather than held.
     */
    private final class ChannelNameAndValue implements QChangeListener<ControlFont>
    {
        private final Label channelNameLabel;
        private final Label channelValueLabel;
        private final String group;
        private final String name;

        public ChannelNameAndValue( ChannelInfoRecord cir )
        {
            this.group = cir.getGroup();
            this.name = cir.getName();

            // Colours are passed to the indicator label factory as properties rather than as fixed
            // values.
            ObjectProperty<Color> backgroundColor = chartWindowController.getColorPropertyProvider()
                    .getElementColorAsProperty( ColoredElement.DATA_BACKGROUND );
            ObjectProperty<Color> foregroundColor = chartWindowController.getColorPropertyProvider()
                    .getChannelColorAsProperty( cir.getGroup(), cir.getName() );

            channelNameLabel = ChannelIndicatorLabel.createChannelIndicatorLabel(
                    Utilities.capitaliseFirstLetter( name ), backgroundColor, foregroundColor );
            channelNameLabel.setStyle( "-fx-text-fill : -fx-quarch-color-001;" );
            channelNameLabel.setFont( AppProperties.getInstance().getAppFonts().getFont( "Summary Grid") );

            channelValueLabel = new Label();
            channelValueLabel.setStyle( "-fx-text-fill : -fx-quarch-color-001;" );
            channelValueLabel.setFont( AppProperties.getInstance().getAppFonts().getFont( "Summary Grid") );
            
            // Hovering over either label highlights this channel in the chart, and moving off
            // clears the highlight.
            channelNameLabel.setOnMouseEntered( event -> 
                chartWindowController.onHighlightChannel( group, name ) );
            channelNameLabel.setOnMouseExited( event -> chartWindowController.onStopHighlightChannel() );            
            channelValueLabel.setOnMouseEntered( event -> 
                chartWindowController.onHighlightChannel( group, name ) );
            channelValueLabel.setOnMouseExited( event -> chartWindowController.onStopHighlightChannel() );
        }

        /**
         * Chooses the value source: the most recent device sample while a live connection is
         * streaming, otherwise the chart series value at the cursor x position. A channel no
         * longer found, a non-finite value or a missing main chart shows "---".
         */
        public void updateValue()
        {
            ChannelInfoRecord cir = channelManager.getDeviceChannels().getByGroupAndName( group, name );
            if( cir == null )
            {
                channelValueLabel.setText( "---" );
                return;
            }

            ScalableUnits scalableUnits = cir.getScalableUnits();

            VirtualDevice virtualDevice = chartWindowController.getVirtualDevice();
            boolean isLive = virtualDevice != null && virtualDevice.isLiveConnection();
            if( isLive && isStreamRunning.get() )
            {
                double value = cir.getMostRecentValue();
                int modifier = 1;
                // NaN skips scaling and keeps modifier 1 for the units string. Otherwise the value
                // is divided by 1000 to the power of the modifier; e.g. a modifier of 1 turns 2500
                // into 2.5, and -1 turns 0.002 into 2.
                if( !Double.isNaN( value ))
                {
                    modifier = ScalableUnits.getUnitModifier( Math.abs( value ) );
                    value /= Math.pow( 1000.0, modifier );
                }

                // NaN never compares equal, so a NaN reading falls through to "---".
                if( value == ChannelInfoRecord.NoValueAvailable.doubleValue() )
                {
                    String value_units = "N.A. " + scalableUnits.getUnitsStringFor( modifier );
                    channelValueLabel.setText( value_units );
                }
                else if( Double.isFinite( value ) )
                {
                    String unit = scalableUnits.getUnitsStringFor( modifier );
                    int valuePrecision = AppProperties.getInstance().getDisplayValuePrecision();
                    String valueToDisplay = valueAsString( value, valuePrecision, unit );
                    channelValueLabel.setText( valueToDisplay );
                }
                else
                {
                    channelValueLabel.setText( "---" );
                }
            }
            else
            {
                String group = cir.getGroup();
                String channel = cir.name;
                // Uses x = 0 when there is no highlight region.
                double mouseX = 0.0;
                ChartWindowHighlightRegion chartWindowHighlightRegion =
                        chartWindowController.getChartWindowHighlightRegion();
                if( chartWindowHighlightRegion != null )
                {
                    Point2D mousePoint = chartWindowHighlightRegion.getMouseMovedPoint();
                    mouseX = mousePoint.getX();
                }

                FXChart2d mainChart = chartWindowController.getMainChart2dCanvas();
                if( mainChart != null )
                {
                    // Binds the main chart only the first time one exists.
                    if( xyGraphValues.getMainChart() == null )
                    {
                        xyGraphValues.setMainChart( mainChart );
                    }

                    ValueResult valueAndUnit = xyGraphValues.getRawSeriesValueAndUnit( group, channel, mouseX );
                    double value = valueAndUnit.getValue();
                    String unit = valueAndUnit.getUnit();
                    int valuePrecision = AppProperties.getInstance().getDisplayValuePrecision();

                    if( Double.isFinite( value ) )
                    {
                        String valueToDisplay = valueAsString( value, valuePrecision, unit );
                        channelValueLabel.setText( valueToDisplay );
                    }
                    else
                    {
                        channelValueLabel.setText( "---" );
                    }
                }
                else
                {
                    channelValueLabel.setText( "---" );
                }
            }
        }

        private String chName()
        {
            return name;
        }

        /**
         * Whole numbers print without decimals; e.g. 12.0 gives "12". Other values use the %,.Nf
         * format with grouping in the default locale; e.g. precision 3 and 1234.5678 give
         * "1,234.568" in an English locale. Units are appended with no space.
         */
        private String valueAsString( double value, int valuePrecision, String units )
        {
            String valueToDisplay;
            if( Utilities.isInteger( value ) )
            {
                valueToDisplay = String.valueOf( (int) value );
            }
            else
            {
                String valuePrecisionFormatStr = "%,." + valuePrecision + "f";
                valueToDisplay = String.format( valuePrecisionFormatStr, value );
            }

            if( !units.isEmpty() )
                valueToDisplay += units;
            return valueToDisplay;
        }

        @Override
        public void changedSimple( ControlFont controlFont )
        {
            Font font = AppProperties.getInstance().getAppFonts().getFont( "Summary Grid");
            channelNameLabel.setFont( font );
            channelValueLabel.setFont( font );
        }
    }
}
