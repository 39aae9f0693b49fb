/*
 * Draws a stream view's channels as a chart. This canvas paints the y axes, the x-axis times and
 * the cursor readouts around a smaller data canvas, placed over the data area, that takes the grid
 * and traces. consumeReadyData, called from every draw and scale pass, rebuilds one axis per group
 * and one series per channel once the view marks a read ready, computes each group's value limits
 * and frees the view. applyScales turns those limits and the window's vertical bounds into axis
 * scales. mainDraw lays everything out, paints it and keeps the cursor and annotation marker nodes
 * in place.
 */
package chart;

import Channels.ChannelInfoRecord;

import annotations.Annotation;
import annotations.AnnotationData;
import annotations.AnnotationTypes;
import annotations.Annotations;
import annotations.UserTypeObject;

import chartSeries.Chart2dSeries;
import chartSeries.Chart2dSeries_double;
import chartSeries.DataToChart;

import color.ColorPropertyProvider;
import color.ColoredElement;

import com.quarch.channels.ChannelManager;

import dataSource.BufferDataStatsFull;
import dataSource.GroupedSourceDataBufferLists;
import dataSource.SourceDataBufferList;
import dataSource.SourceDataBuffer_double;
import dataSource.SourceDetails;
import dataSource.StreamSourceView;

import eventCanvas.ChartCustomDraw;
import eventCanvas.EcnAnnotation;
import eventCanvas.EcnDragNavigation3;

import guiUtility.Chart2dInnerRect;
import guiUtility.QFontMetrics;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.BoundingBox;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.ArcType;
import javafx.scene.text.Font;
import javafx.scene.text.TextAlignment;

import location.VerticalBounds;
import location.VerticalLocationMode;
import location.WindowLocation;
import location.WindowLocationManager;

import scale.Scale;
import scale.ScaleManager;
import scale.ScaleMode;

import axis.ChAxis;
import axis.ChYAxis;

/**
 * A chart of the channels of a stream view (the main chart or the timeline): this canvas holds the
 * y axes (one per channel group), the x-axis times and the cursor readouts around a data canvas
 * laid over its data area, on which the traces are drawn. Cursors, annotation markers and the
 * navigation box are nodes over the data area in the same pane. The data shown is the buffer list
 * last handed to the view; the time window is that of the chart's WindowLocationManager.
 */
public class FXChart2d extends Canvas {
    /**
     * Width of each labelled y-axis column; the left margin grows by this for each visible axis.
     * For example, two visible axes give 12 + 2 × 64 = 140 pixels.
     */
    private static final double AXIS_WIDTH = 64;
    private static final double NO_LABEL_AXIS_MARGIN = 12;
    private static final double TOP_MARGIN = 22;
    private static final double RIGHT_MARGIN = 12;
    private static final double X_AXIS_HEIGHT = 22;
    /**
     * Vertical grid lines split the data width into ten parts; horizontal lines use the scale
     * manager's tick count instead.
     */
    private static final int X_DIVISIONS = 10;

    public volatile StreamSourceView mainView;
    public final ProgressIndicator progressIndicator = new ProgressIndicator();
    public final axis.YAxisList yAxisList = new axis.YAxisList();
    /**
     * Set once series have been built from data. Together with streamStarted it allows the x-axis
     * times to be drawn, and clear resets it.
     */
    public volatile boolean firstDataDrawn = false;
    public final BooleanProperty hasResizedProperty = new SimpleBooleanProperty(false);

    private final String owner;
    private final Pane pane;
    private final FXChart2dOptions options;
    private final ScaleManager scaleManager;
    private final ColorPropertyProvider colorPropertyProvider;
    private final WindowLocationManager windowLocationManager;
    private final Consumer<Annotation> onGoToAnnotation;
    private final ChannelManager channelManager;

    private final Canvas dataCanvas = new Canvas();
    private final Chart2dInnerRect innerRect = new Chart2dInnerRect();
    private final XYCursors xyCursors;
    private final EcnDragNavigation3 dragNavigationHighlight;
    /**
     * A copy-on-write list, so updateAnnotationMarkers can remove markers while iterating over it.
     */
    private final List<EcnAnnotation> ecnAnnotations = new CopyOnWriteArrayList<>();
    private final IntegerProperty visibleAxisCount = new SimpleIntegerProperty(0);
    private final BooleanProperty anyVisibleAxes = new SimpleBooleanProperty(false);
    /**
     * Set by createMappedData and cleared atomically when a ready read is consumed, so each new
     * buffer list is mapped at most once.
     */
    private final AtomicBoolean dataChanged = new AtomicBoolean(false);
    /**
     * Lower-cased group name to {min, max} of the group's enabled series, recomputed on each
     * rebuild. A group with no usable value maps to null.
     */
    private final Map<String, double[]> localLimits = new HashMap<>();

    private volatile WindowLocation lastLocation = null;
    private ChartCustomDraw chartCustomDraw = null;
    private boolean disableChartData = false;
    private boolean streamStarted = false;
    private Node tbNavigation = null;
    private BooleanSupplier showYCursorSupplier = () -> true;
    /**
     * Passed to every axis when drawing. It comes from the buffer lists at rebuild, or from the
     * sample period when the lists give none.
     */
    private long fastestSampleRate_nS = 1;
    /**
     * Written by applyScales and read through getTotalVerticalBounds; it starts as the full range.
     */
    private VerticalBounds totalVerticalBounds = VerticalBounds.MAXIMIZED_BOUNDS;

    private FXChart2d(Builder builder) {
        this.owner = builder.owner;
        this.pane = builder.pane;
        this.options = builder.options;
        this.scaleManager = builder.scaleManager;
        this.colorPropertyProvider = builder.colorPropertyProvider;
        this.windowLocationManager = builder.windowLocationManager;
        this.onGoToAnnotation = builder.onGoToAnnotation;
        this.channelManager = builder.channelManager;

        // Only sets an initial fill; mainDraw sets the background again on every draw.
        getGraphicsContext2D().setFill(colorPropertyProvider.getElementColorAsProperty(ColoredElement.DATA_BACKGROUND).get());
        // The canvas follows the pane's size, and each size change lays out the data area and axes
        // again.
        widthProperty().bind(pane.widthProperty());
        heightProperty().bind(pane.heightProperty());
        widthProperty().addListener((observable, oldValue, newValue) -> onResized());
        heightProperty().addListener((observable, oldValue, newValue) -> onResized());

        // Added before the navigation box, so that box sits over the traces.
        pane.getChildren().add(dataCanvas);
        if (options.dragNavigation) {
            dragNavigationHighlight = new EcnDragNavigation3(innerRect,
                    colorPropertyProvider.getElementColorAsProperty(ColoredElement.AXIS).get());
            pane.getChildren().add(dragNavigationHighlight);
        } else {
            dragNavigationHighlight = null;
        }
        xyCursors = new XYCursors(this);
        // The owner adds this canvas to the pane after the data canvas and the cursors; it goes to
        // the back so that they stay over it.
        parentProperty().addListener((observable, oldParent, newParent) -> {
            if (newParent != null) {
                Platform.runLater(this::toBack);
            }
        });
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Collects the chart's collaborators. owner defaults to empty and options to a fresh
     * FXChart2dOptions. pane, colour provider, scale manager and window location manager have no
     * defaults, and the constructor or later draws use them without a null check.
     */
    public static class Builder {
        private String owner = "";
        private Pane pane;
        private FXChart2dOptions options = new FXChart2dOptions();
        private ScaleManager scaleManager;
        private ColorPropertyProvider colorPropertyProvider;
        private WindowLocationManager windowLocationManager;
        private Consumer<Annotation> onGoToAnnotation;
        private ChannelManager channelManager;

        public Builder withOwner(String owner) {
            this.owner = owner;
            return this;
        }

        public Builder withPane(Pane pane) {
            this.pane = pane;
            return this;
        }

        public Builder withFXChart2dOptions(FXChart2dOptions options) {
            this.options = options;
            return this;
        }

        public Builder withScaleManager(ScaleManager scaleManager) {
            this.scaleManager = scaleManager;
            return this;
        }

        public Builder withColorPropertyProvider(ColorPropertyProvider colorPropertyProvider) {
            this.colorPropertyProvider = colorPropertyProvider;
            return this;
        }

        public Builder withWindowLocationManager(WindowLocationManager windowLocationManager) {
            this.windowLocationManager = windowLocationManager;
            return this;
        }

        public Builder withOnGoToAnnotation(Consumer<Annotation> onGoToAnnotation) {
            this.onGoToAnnotation = onGoToAnnotation;
            return this;
        }

        public Builder withChannelManager(ChannelManager channelManager) {
            this.channelManager = channelManager;
            return this;
        }

        public FXChart2d build() {
            return new FXChart2d(this);
        }
    }

    /**
     * The progress shown over the data area while a read is outstanding: armed when a read is
     * triggered, disarmed when its data has arrived. The reader sets the percentage (x100).
     */
    public static class ProgressIndicator {
        /**
         * Percentage times 100. For example, 4550 is drawn as 46%, since 45.5 is printed with
         * %.0f.
         */
        private final AtomicInteger progressPercentage_x100 = new AtomicInteger(0);
        private volatile boolean armed = false;
        private volatile boolean showPercentage = false;
        private volatile long armedAtMillis = 0;
        /**
         * Which of 12 rotation steps the arc is at. Each tickle advances it by one, so twelve
         * tickles make one full turn.
         */
        private int phase = 0;

        public void tickleProgressIndicator() {
            phase = (phase + 1) % 12;
        }

        public void armProgressIndicator(boolean showPercentage) {
            // Arming again while armed keeps the first start time and percentage, so repeated
            // reads neither restart the 400 ms delay nor reset the progress.
            if (!armed) {
                armedAtMillis = System.currentTimeMillis();
                progressPercentage_x100.set(0);
            }
            this.showPercentage = showPercentage;
            armed = true;
        }

        public void disarmProgressIndicator() {
            armed = false;
        }

        public AtomicInteger getProgressPercentage_x100() {
            return progressPercentage_x100;
        }

        /** Armed for long enough to be worth showing. */
        boolean isVisible() {
            // A read shorter than 400 ms never shows the indicator.
            return armed && System.currentTimeMillis() - armedAtMillis > 400;
        }
    }

    // ============================================================================= layout

    private void onResized() {
        layoutChart();
        // Set false then true so that listeners see a change on every resize, not only on the
        // first.
        hasResizedProperty.set(false);
        hasResizedProperty.set(true);
    }

    private double leftMargin() {
        // Without labels the axes take no room, so the margin is a fixed 12 pixels.
        if (!options.labels) {
            return NO_LABEL_AXIS_MARGIN;
        }
        // At least one axis column is always reserved, so an empty chart still has a 12 + 64 = 76
        // pixel margin.
        return NO_LABEL_AXIS_MARGIN + AXIS_WIDTH * Math.max(1, visibleAxisCount.get());
    }

    private void layoutChart() {
        double left = leftMargin();
        // Clamped at zero, so a pane smaller than the margins gives an empty data area rather than
        // a negative one.
        double width = Math.max(0, getWidth() - left - RIGHT_MARGIN);
        double height = Math.max(0, getHeight() - TOP_MARGIN - X_AXIS_HEIGHT);
        innerRect.set(left, TOP_MARGIN, width, height);
        dataCanvas.relocate(left, TOP_MARGIN);
        // The data canvas gets whole-pixel sizes while innerRect keeps the exact ones, so the two
        // can differ by less than a pixel.
        dataCanvas.setWidth(Math.floor(width));
        dataCanvas.setHeight(Math.floor(height));
        int column = 0;
        for (ChAxis axis : yAxisList.getOrderedAxisList()) {
            // Only labelled axes with something to show get a column, counted from the left; the
            // rest get a zero-width box at the left edge.
            if (options.labels && axis.hasAnySeriesToShow()) {
                // Column n starts at 12 + n × 64 and is one pixel narrower than that step. For
                // example, the second visible axis spans 76 to 139.
                axis.setBoundingBox(new BoundingBox(NO_LABEL_AXIS_MARGIN + column * AXIS_WIDTH, TOP_MARGIN, AXIS_WIDTH - 1, height));
                column++;
            } else {
                axis.setBoundingBox(new BoundingBox(0, TOP_MARGIN, 0, height));
            }
        }
    }

    // ============================================================================= data

    /** Called when the view holds a new buffer list; the series are rebuilt on the next draw. */
    public void createMappedData() {
        // Only raises a flag. The rebuild happens in the next consumeReadyData, from a draw or a
        // scale pass.
        dataChanged.set(true);
    }

    /**
     * Takes a read the view has marked ready: rebuilds the series from a new buffer list and frees
     * the view for the next read.
     */
    private void consumeReadyData() {
        StreamSourceView view = mainView;
        // Nothing happens until the view marks its read ready; while it is busy, the current
        // series stay.
        if (view == null || !view.status.isReady()) {
            return;
        }
        GroupedSourceDataBufferLists lists = view.getDataBufferList();
        // A ready read with no new mapped data, or with no buffer list, only frees the view and
        // leaves the series as they were.
        if (dataChanged.getAndSet(false) && lists != null) {
            rebuildSeries(lists);
            firstDataDrawn = true;
        }
        // The view is freed on every ready read, rebuilt or not, so it can start its next read.
        view.status.setFree();
    }

    /** Builds one axis per group and one series per channel from the view's buffer list. */
    private void rebuildSeries(GroupedSourceDataBufferLists lists) {
        // Existing axes are reused by lower-cased group name, so they keep their other settings
        // across a rebuild; their series lists are emptied first.
        Map<String, ChAxis> axes = new LinkedHashMap<>();
        for (ChAxis axis : yAxisList.getyAxisList()) {
            axis.getSeriesList().clear();
            axes.put(axis.getGroupName().toLowerCase(), axis);
        }
        // Only axes that receive a series go into the new list, so a group missing from this read
        // drops out of the chart.
        Map<String, ChAxis> used = new LinkedHashMap<>();
        for (SourceDataBufferList list : lists.getGroupedList()) {
            if (list == null || list.bufferList == null) {
                continue;
            }
            for (SourceDataBuffer_double buffer : list.bufferList) {
                ChannelInfoRecord cir = buffer.getChanelDefinition();
                if (cir == null) {
                    continue;
                }
                // Group names match regardless of case. For example, "Power" and "POWER" share one
                // axis, named in whichever spelling created it.
                String key = cir.getGroup().toLowerCase();
                ChAxis axis = axes.computeIfAbsent(key, k -> {
                    ChYAxis newAxis = new ChYAxis(owner, !options.labels,
                            colorPropertyProvider.getElementColorAsProperty(ColoredElement.DATA_BACKGROUND),
                            colorPropertyProvider.getElementColorAsProperty(ColoredElement.AXIS));
                    newAxis.setGroupName(cir.getGroup());
                    return newAxis;
                });
                // The axis keeps the error code of the last list that added a series to it.
                axis.setErrorCode(list.errorCode);
                used.put(key, axis);
                Chart2dSeries_double series = new Chart2dSeries_double(0,
                        colorPropertyProvider.getChannelColorAsProperty(cir.getGroup(), cir.getName()));
                series.setChanelInfoRecord(cir);
                series.setyData(buffer);
                buffer.setDataToChart(new DataToChart(buffer, series));
                // Statistics are attached only when the options ask for them and the buffer
                // carries the full statistics type.
                if (options.calcStatistics && buffer.bufferDataStats instanceof BufferDataStatsFull stats) {
                    series.setStats(stats);
                }
                axis.getSeriesList().add(series);
            }
        }
        localLimits.clear();
        for (ChAxis axis : used.values()) {
            if (axis instanceof ChYAxis yAxis) {
                yAxis.updateUnitModifiers(new HashMap<>());
            }
            localLimits.put(axis.getGroupName().toLowerCase(), valueLimits(axis));
        }
        // the axes follow the channel manager's group order
        List<ChAxis> ordered = new ArrayList<>();
        if (channelManager != null) {
            for (String group : channelManager.getOrderedGroupChannelMap().keySet()) {
                // Removing each matched axis leaves only the groups the channel manager does not
                // list; these follow in the order their data arrived.
                ChAxis axis = used.remove(group.toLowerCase());
                if (axis != null) {
                    ordered.add(axis);
                }
            }
        }
        ordered.addAll(used.values());
        yAxisList.getyAxisList().clear();
        yAxisList.getyAxisList().addAll(ordered);
        // A list rate of zero or less falls back to the current sample period, which is at least 1
        // ns.
        fastestSampleRate_nS = lists.fastestSampleRate_nS > 0 ? lists.fastestSampleRate_nS : getSamplePeriod_nS();
        if (mainView != null) {
            yAxisList.setTimePerCount_nS(mainView.getSamplePeriod_nS());
        }
        // Lays the chart out again if the number of axes with something to show has changed.
        updateVisibleAxes();
    }

    private void updateVisibleAxes() {
        int count = (int) yAxisList.getyAxisList().stream().filter(ChAxis::hasAnySeriesToShow).count();
        // Layout runs only when the count changes, because the left margin depends on it.
        if (count != visibleAxisCount.get()) {
            visibleAxisCount.set(count);
            layoutChart();
        }
        anyVisibleAxes.set(count > 0);
    }

    /**
     * {min, max} of the values (in axis units) of the enabled series of an axis. In pixel-stripe
     * buffers (zoom above 4) the last element of each stripe is a record number, not a value.
     */
    private static double[] valueLimits(ChAxis axis) {
        double min = Double.POSITIVE_INFINITY;
        double max = Double.NEGATIVE_INFINITY;
        for (Chart2dSeries series : axis.getSeriesList()) {
            if (!series.getChanelInfoRecord().isEnabled()) {
                continue;
            }
            SourceDataBuffer_double buffer = ((Chart2dSeries_double) series).getyData();
            double[] data = buffer.getData();
            if (data == null) {
                continue;
            }
            // Stripes apply only above zoom level 4. With a stripe length of 3, indices 2, 5, 8
            // and so on hold record numbers and are skipped.
            int stripe = buffer.getZoomLevel() > 4 ? buffer.pixelStripeLength : 0;
            // Scans no further than the valid length, nor past the end of the array if that is
            // shorter.
            int length = Math.min(buffer.getValidDataElementLen(), data.length);
            for (int i = 0; i < length; i++) {
                if (stripe > 1 && i % stripe == stripe - 1) {
                    continue;
                }
                double value = data[i] * series.getChartUnitsMultiplier();
                // Infinities, NaN and raw values of ±Double.MAX_VALUE are skipped; the raw check
                // is made before the multiplier is applied.
                if (Double.isFinite(value) && Math.abs(data[i]) != Double.MAX_VALUE) {
                    min = Math.min(min, value);
                    max = Math.max(max, value);
                }
            }
        }
        // With no enabled series or no usable value, min stays above max and null is returned, so
        // the group has no limits.
        return min <= max ? new double[]{min, max} : null;
    }

    /**
     * Group to enabled analogue channel names, for the axes that show something.
     */
    public Map<String, List<String>> getEnabledAnalogAxisSeriesMap() {
        Map<String, List<String>> map = new LinkedHashMap<>();
        for (ChAxis axis : yAxisList.getOrderedAxisList()) {
            List<String> names = new ArrayList<>();
            for (Chart2dSeries series : axis.getSeriesList()) {
                ChannelInfoRecord cir = series.getChanelInfoRecord();
                // Digital and disabled channels are left out, and an axis with none left is left
                // out of the map.
                if (cir.isEnabled() && !cir.isDigital()) {
                    names.add(cir.getName());
                }
            }
            if (!names.isEmpty()) {
                map.put(axis.getGroupName(), names);
            }
        }
        return map;
    }

    // ============================================================================= scales

    public void reviseAndApplyScales() {
        // Uses the scale manager's current mode and never writes the all-time limits.
        applyScales(scaleManager.getScaleMode(), false);
    }

    /**
     * Scales this chart in the given mode; a chart told to fit all time limits shows the whole
     * recording (the timeline), so its limits become the all-time limits.
     */
    public void reviseAndApplyScales(ScaleMode scaleMode) {
        applyScales(scaleMode, scaleMode == ScaleMode.FIT_TO_ALL_TIME_LIMITS);
    }

    /**
     * Sets each axis' scale. In FIT_TO_ALL_TIME_LIMITS the window's vertical bounds pick the part of
     * the all-time range shown; in FIT_TO_LOCAL_LIMITS each axis fits the data in the window.
     */
    private void applyScales(ScaleMode scaleMode, boolean allTimeSource) {
        // Ready data is taken first, so the scales fit the newest limits.
        consumeReadyData();
        VerticalBounds bounds = windowLocationManager.getCurrentWindowLocation().getVerticalBounds();
        // Stays full unless an axis sets it below.
        VerticalBounds total = VerticalBounds.MAXIMIZED_BOUNDS;
        boolean firstAxis = true;
        for (ChAxis axis : yAxisList.getOrderedAxisList()) {
            String group = axis.getGroupName();
            double[] local = localLimits.get(group.toLowerCase());
            // Only a pass with allTimeSource writes the all-time limits; every other pass only
            // reads them.
            if (allTimeSource && local != null) {
                scaleManager.setAllTimeLimits(group, local[0], local[1]);
            }
            double[] allTime = scaleManager.getAllTimeLimits(group);
            Scale scale;
            // Fitting to local limits needs this axis' limits. An axis without them falls through
            // to the all-time scale, or to 0..1.
            if (scaleMode == ScaleMode.FIT_TO_LOCAL_LIMITS && local != null) {
                scale = Scale.fit(local[0], local[1], scaleManager.getMaxTicks());
                // Taken only while no axis that shows something has been scaled yet. It records
                // where the local scale lies within the all-time scale.
                if (firstAxis && allTime != null) {
                    total = boundsWithin(Scale.fit(allTime[0], allTime[1], scaleManager.getMaxTicks()), scale);
                }
            } else {
                // All-time limits take precedence over local ones here, and with neither the axis
                // gets a 0..1 scale. This branch always sets total to the window's bounds.
                double[] limits = allTime != null ? allTime : local;
                scale = limits == null ? Scale.fit(0, 1, scaleManager.getMaxTicks())
                        : Scale.fit(limits[0], limits[1], scaleManager.getMaxTicks());
                if (bounds.getVerticalLocationMode() == VerticalLocationMode.FRACTION) {
                    scale = part(scale, bounds);
                }
                total = bounds;
            }
            if (axis.hasAnySeriesToShow()) {
                firstAxis = false;
            }
            axis.setScale(scale);
        }
        totalVerticalBounds = total;
    }

    /** The part lower..upper (fractions) of a scale, with exact limits. */
    private static Scale part(Scale full, VerticalBounds bounds) {
        // For example, a 0..8 scale with bounds 0.25 to 0.75 gives a range of 8, a minimum of 2
        // and a maximum of 6.
        double range = full.getScaleMaximum() - full.getScaleMinimum();
        double min = full.getScaleMinimum() + bounds.getLower() * range;
        double max = full.getScaleMinimum() + bounds.getUpper() * range;
        // The tick step is the span divided by the full scale's tick count, so the limits stay
        // exact instead of being rounded out to ticks.
        return new Scale(min, max, (max - min) / full.getMaxTicks(), full.getMagnitudeScaleFactor(), full.getMaxTicks());
    }

    /** Where a scale lies inside a full scale, as vertical bounds. */
    private static VerticalBounds boundsWithin(Scale full, Scale inner) {
        // Both scales are compared in unscaled units, multiplied by their own magnitude factors,
        // since the two fits may choose different factors.
        double fullMin = full.getScaleMinimum() * full.getMagnitudeScaleFactor();
        double range = full.getScaleMaximum() * full.getMagnitudeScaleFactor() - fullMin;
        // For example, a full 0..10 scale and an inner 2..5 scale give fractions 0.2 and 0.5.
        double lower = (inner.getScaleMinimum() * inner.getMagnitudeScaleFactor() - fullMin) / range;
        double upper = (inner.getScaleMaximum() * inner.getMagnitudeScaleFactor() - fullMin) / range;
        return VerticalBounds.fraction(lower, upper);
    }

    /** The vertical part of the all-time range the main chart shows now. */
    public VerticalBounds getTotalVerticalBounds() {
        return totalVerticalBounds;
    }

    /**
     * The data-area y coordinates {of the lower bound, of the upper bound} of vertical bounds,
     * on the scale of this chart's first visible axis.
     */
    public double[] getYCoordsFromVerticalBounds(VerticalBounds bounds) {
        double height = innerRect.getHeight();
        ChAxis axis = firstVisibleAxis();
        double[] limits = axis == null ? null : scaleManager.getAllTimeLimits(axis.getGroupName());
        // Without a visible axis or its all-time limits, the fractions map straight onto the
        // height from the bottom. For example, 0.25..0.75 of 400 pixels gives 300 and 100.
        if (axis == null || limits == null) {
            return new double[]{(1 - bounds.getLower()) * height, (1 - bounds.getUpper()) * height};
        }
        Scale full = Scale.fit(limits[0], limits[1], scaleManager.getMaxTicks());
        Scale shown = axis.getScale();
        // The fractions are taken of the all-time range and then placed with the axis' current
        // scale, so they land where those values appear on screen.
        double fullMin = full.getScaleMinimum() * full.getMagnitudeScaleFactor();
        double range = full.getScaleMaximum() * full.getMagnitudeScaleFactor() - fullMin;
        return new double[]{shown.getPosition(fullMin + bounds.getLower() * range, height),
                shown.getPosition(fullMin + bounds.getUpper() * range, height)};
    }

    private ChAxis firstVisibleAxis() {
        return yAxisList.getOrderedAxisList().stream().filter(ChAxis::hasAnySeriesToShow).findFirst().orElse(null);
    }

    // ============================================================================= time mapping

    public long getSamplePeriod_nS() {
        StreamSourceView view = mainView;
        long period = view != null ? view.getSamplePeriod_nS() : yAxisList.getTimePerCount_nS();
        // Never less than 1 ns, so callers can divide by it.
        return period > 0 ? period : 1;
    }

    public double getDataAreaWidth() {
        return dataCanvas.getWidth();
    }

    /** The data-area x of a time in the current window. */
    public double timeToX(Duration time) {
        WindowLocation location = windowLocationManager.getCurrentWindowLocation();
        double length = location.getDuration().toNanos();
        // A zero-length window maps every time to the left edge instead of dividing by zero.
        if (length <= 0) {
            return 0;
        }
        // Linear over the window. For example, with a start of 1 ms, a length of 2 ms and 500
        // pixels, 2 ms maps to 250; times outside the window give x below 0 or beyond the width.
        return (time.toNanos() - location.getStartTime().toNanos()) / length * getDataAreaWidth();
    }

    /** The time at a data-area x in the current window. */
    public Duration xToTime(double x) {
        WindowLocation location = windowLocationManager.getCurrentWindowLocation();
        double width = getDataAreaWidth();
        // Before the data area has any width, every x maps to the window start.
        if (width <= 0) {
            return location.getStartTime();
        }
        return location.getStartTime().plusNanos(Math.round(x / width * location.getDuration().toNanos()));
    }

    public double xFromRecNumber(long recordNumber) {
        // Record numbers count from time zero at the sample period. For example, record 1000 at
        // 1000 ns is at 1 ms.
        return timeToX(Duration.ofNanos(recordNumber * getSamplePeriod_nS()));
    }

    public long xToRecNumber(double x) {
        // Rounded to the nearest record.
        return Math.round((double) xToTime(x).toNanos() / getSamplePeriod_nS());
    }

    /**
     * Per group of the view's data: its record range, last record time and sample period. A group
     * without data gets an invalid range, so entry i stays that of group i (the saves pair them
     * with the recording's file sets by index).
     */
    public SourceDetails[] getSourceDetails() {
        StreamSourceView view = mainView;
        GroupedSourceDataBufferLists lists = view == null ? null : view.getDataBufferList();
        List<SourceDetails> details = new ArrayList<>();
        if (lists != null) {
            for (SourceDataBufferList list : lists.getGroupedList()) {
                // An empty group still adds an entry of -1 values, so the later entries keep their
                // index.
                if (list == null || list.bufferList == null || list.bufferList.isEmpty()) {
                    details.add(new SourceDetails(-1, -1, -1, getSamplePeriod_nS()));
                    continue;
                }
                SourceDataBuffer_double first = list.bufferList.get(0);
                // The period comes from the channel definition when there is one, else from the
                // buffer's own time per count.
                long period = first.getChanelDefinition() != null ? first.getChanelDefinition().getSampleTime_nS()
                        : first.getTimePerCount_nS();
                // the view's dataset end is exclusive (last record + 1); a SourceDetails range is inclusive
                long last = list.datasetFinalRecNo - 1;
                // The last record time is last × period. For example, a final record of 1000 gives
                // last 999 and, at 1000 ns, 999000 ns; an empty range gives -1.
                details.add(new SourceDetails(list.datasetStartRecNo, last, last >= 0 ? last * period : -1, period));
            }
        }
        // A view with no groups still returns one invalid entry, so callers always get at least
        // one.
        if (details.isEmpty()) {
            details.add(new SourceDetails(-1, -1, -1, getSamplePeriod_nS()));
        }
        return details.toArray(new SourceDetails[0]);
    }

    // ============================================================================= drawing

    /** Nothing to do: the display timer redraws the whole chart on every tick. */
    public void setNeedRedraw() {
    }

    /** Nothing to do: the display timer redraws the whole chart on every tick. */
    public void fullRedrawNeeded() {
    }

    /**
     * Draws the chart: traces (unless blocked until a reread), custom drawing, axes, x-axis times,
     * cursors and their readouts, annotation markers and the progress indicator.
     */
    public void mainDraw(boolean blockDataDraw) {
        // Ready data is taken first so this draw shows it; the visible-axis count and the layout
        // then follow the new axes.
        consumeReadyData();
        updateVisibleAxes();
        layoutChart();

        Color background = colorPropertyProvider.getElementColorAsProperty(ColoredElement.DATA_BACKGROUND).get();
        Color axisColor = colorPropertyProvider.getElementColorAsProperty(ColoredElement.AXIS).get();
        GraphicsContext gc = getGraphicsContext2D();
        gc.setFill(background);
        // The whole outer canvas is repainted each time, which wipes the previous axes and labels.
        gc.fillRect(0, 0, getWidth(), getHeight());

        GraphicsContext dataGc = dataCanvas.getGraphicsContext2D();
        double width = dataCanvas.getWidth();
        double height = dataCanvas.getHeight();
        dataGc.setFill(background);
        dataGc.fillRect(0, 0, width, height);
        drawGrid(dataGc, axisColor, width, height);
        // A blocked draw still paints the background, the grid and any custom drawing.
        if (!blockDataDraw && !disableChartData) {
            for (ChAxis axis : yAxisList.getOrderedAxisList()) {
                axis.drawData(dataGc, fastestSampleRate_nS);
            }
        }
        if (chartCustomDraw != null) {
            // Custom drawing goes over the traces; when disableChartData is set, it is drawn
            // instead of them.
            chartCustomDraw.draw(dataGc, width, height);
        }

        // Cursors are placed before the axis labels, which are handed the y cursors.
        updateCursors();
        if (options.labels) {
            List<cursorValues.YWidget> yCursors = xyCursors.getYCursors();
            for (ChAxis axis : yAxisList.getOrderedAxisList()) {
                if (axis.hasAnySeriesToShow()) {
                    axis.drawLabels(gc, yCursors);
                }
            }
        }
        gc.setStroke(axisColor);
        gc.setLineWidth(1);
        // The border sits half a pixel outside the data area, so its one-pixel line falls on pixel
        // centres around it.
        gc.strokeRect(innerRect.getLeft() - 0.5, innerRect.getTop() - 0.5, width + 1, height + 1);
        // a live chart has no times to show until its stream has delivered data
        if (options.xAxisBottom && (streamStarted || firstDataDrawn)) {
            drawXAxis(gc, axisColor);
        }
        drawCursorReadouts(gc, dataGc);
        updateAnnotationMarkers();
        if (progressIndicator.isVisible()) {
            drawProgress(dataGc, axisColor, width, height);
        }
    }

    private void drawGrid(GraphicsContext gc, Color axisColor, double width, double height) {
        gc.setStroke(axisColor.deriveColor(0, 1, 1, 0.15));
        gc.setLineWidth(1);
        int yDivisions = scaleManager.getMaxTicks();
        for (int i = 1; i < yDivisions; i++) {
            // Floor plus 0.5 puts each one-pixel line on a pixel centre. For example, 10 divisions
            // of 403 pixels put the first line at 40.5.
            double y = Math.floor(i * height / yDivisions) + 0.5;
            gc.strokeLine(0, y, width, y);
        }
        for (int i = 1; i < X_DIVISIONS; i++) {
            double x = Math.floor(i * width / X_DIVISIONS) + 0.5;
            gc.strokeLine(x, 0, x, height);
        }
    }

    /** A time on the x axis, as the x-axis mode shows it (from the recording or the window start). */
    private String formatTime(long nanos) {
        if (options.timeFormatRecord != null) {
            // The record format also receives the window start.
            return options.timeFormatRecord.format(nanos, windowLocationManager.getCurrentWindowLocation().getStartTime().toNanos());
        }
        // Without a format, times print in milliseconds to three places. For example, 1234567 ns
        // prints as 1.235 mS.
        return String.format("%.3f mS", nanos / 1e6);
    }

    private String formatDuration(long nanos) {
        if (options.timeFormatDuration != null) {
            return options.timeFormatDuration.format(nanos);
        }
        return String.format("%.3f mS", nanos / 1e6);
    }

    private void drawXAxis(GraphicsContext gc, Color axisColor) {
        WindowLocation location = windowLocationManager.getCurrentWindowLocation();
        long start = location.getStartTime().toNanos();
        long length = location.getDuration().toNanos();
        double y = innerRect.getTop() + innerRect.getHeight() + 4;
        gc.setFill(axisColor);
        gc.setFont(Font.font("SansSerif", 11));
        gc.setTextBaseline(VPos.TOP);
        if (options.fullXAxisLabels) {
            Font font = gc.getFont();
            // The window-end label is measured as the width of every label, plus a 16-pixel gap.
            double labelWidth = QFontMetrics.computeStringWidth(font, formatTime(start + length)) + 16;
            // the end labels are aligned inwards, so a division holds one and a half labels
            int labels = Math.max(1, Math.min(X_DIVISIONS, (int) (innerRect.getWidth() / (1.5 * labelWidth))));
            for (int i = 0; i <= labels; i++) {
                gc.setTextAlign(i == 0 ? TextAlignment.LEFT : i == labels ? TextAlignment.RIGHT : TextAlignment.CENTER);
                double x = innerRect.getLeft() + i * innerRect.getWidth() / labels;
                gc.fillText(formatTime(start + length * i / labels), x, y);
            }
        } else {
            gc.setTextAlign(TextAlignment.LEFT);
            gc.fillText(formatTime(start), innerRect.getLeft(), y);
            gc.setTextAlign(TextAlignment.RIGHT);
            gc.fillText(formatTime(start + length), innerRect.getLeft() + innerRect.getWidth(), y);
        }
        // The window length is drawn centred, in addition to either set of time labels.
        if (options.midXAxisLabel) {
            gc.setTextAlign(TextAlignment.CENTER);
            gc.fillText(formatDuration(length), innerRect.getLeft() + innerRect.getWidth() / 2, y);
        }
    }

    /** Puts the cursors where their record numbers and values now are on this chart. */
    private void updateCursors() {
        double width = innerRect.getWidth();
        for (cursorValues.XWidget cursor : xyCursors.getXCursors()) {
            // the cursor under the mouse stays where it is dragged; its twin on the other chart follows
            if (!cursor.isParked() && !cursor.isPressed()) {
                double x = xFromRecNumber(cursor.getCalculatedRecNumber());
                cursor.setPosition(x);
                // A cursor whose record lies outside the window is hidden instead of being drawn
                // off the data area.
                cursor.setVisible(x >= 0 && x <= width);
            } else {
                cursor.setVisible(true);
            }
        }
        String identifier = xyCursors.getCommonYAxisIdentifier();
        // Y cursors follow only the axis named by the common identifier; without one, they keep
        // their position.
        ChAxis axis = identifier == null || identifier.isEmpty() ? null : yAxisList.getAxis(identifier);
        boolean showYCursors = showYCursorSupplier.getAsBoolean();
        for (cursorValues.YWidget cursor : xyCursors.getYCursors()) {
            cursor.setVisible(showYCursors);
            // A parked y cursor, or one with no value for this group, keeps its position and is
            // shown or hidden by the supplier alone.
            if (!cursor.isParked() && axis != null) {
                cursor.getAxisValue(axis.getGroupName()).ifPresent(value -> {
                    double y = axis.getScale().getPosition(value, innerRect.getHeight());
                    // A position that is not finite leaves the cursor where it was.
                    if (Double.isFinite(y)) {
                        cursor.setPosition(y);
                        cursor.setVisible(showYCursors && y >= 0 && y <= innerRect.getHeight());
                    }
                });
            }
        }
    }

    /** The times of the time cursors at the foot of their lines (on the data canvas), and the time between them. */
    private void drawCursorReadouts(GraphicsContext gc, GraphicsContext dataGc) {
        if (!options.labels) {
            return;
        }
        List<cursorValues.XWidget> cursors = xyCursors.getXCursors();
        gc.setFont(Font.font("SansSerif", 11));
        gc.setTextBaseline(VPos.BOTTOM);
        dataGc.setFont(Font.font("SansSerif", 11));
        dataGc.setTextBaseline(VPos.BOTTOM);
        dataGc.setTextAlign(TextAlignment.LEFT);
        long period = getSamplePeriod_nS();
        List<Long> times = new ArrayList<>();
        for (int i = 0; i < cursors.size(); i++) {
            cursorValues.XWidget cursor = cursors.get(i);
            if (cursor.isParked() || !cursor.isVisible()) {
                continue;
            }
            // Readout times count from record zero at the chart's sample period.
            long time = cursor.getCalculatedRecNumber() * period;
            times.add(time);
            // The first cursor in the list takes cursor A's colour, and every later one takes
            // cursor B's.
            ColoredElement element = i == 0 ? ColoredElement.CURSOR_A : ColoredElement.CURSOR_B;
            dataGc.setFill(colorPropertyProvider.getElementColorAsProperty(element).get());
            dataGc.fillText(formatTime(time), cursor.getPosition() + 4, innerRect.getHeight() - 2);
        }
        // The difference is shown only when exactly two cursors are drawn, right-aligned above the
        // data area.
        if (times.size() == 2) {
            gc.setFill(colorPropertyProvider.getElementColorAsProperty(ColoredElement.AXIS).get());
            gc.setTextAlign(TextAlignment.RIGHT);
            gc.fillText("\u0394 " + formatDuration(Math.abs(times.get(1) - times.get(0))),
                    innerRect.getLeft() + innerRect.getWidth() - 4, innerRect.getTop() - 2);
        }
    }

    /** Keeps one marker node per annotation in the window, placed at its time. */
    private void updateAnnotationMarkers() {
        Annotations annotations = options.getAnnotations();
        if (annotations == null) {
            clearAnnotations();
            return;
        }
        WindowLocation location = windowLocationManager.getCurrentWindowLocation();
        // Annotation record numbers use the annotations' own sample period when it is set, else
        // the chart's.
        long period = annotations.getSamplePeriod_nS() > 0 ? annotations.getSamplePeriod_nS() : getSamplePeriod_nS();
        // The window's start and end become record numbers by integer division. For example, 2.5
        // ms to 3.5 ms at 1000 ns gives 2500..3500.
        long first = location.getStartTime().toNanos() / period;
        long last = location.getEndTime().toNanos() / period;
        List<Annotation> shown = new ArrayList<>();
        for (Annotation annotation : annotations.getInRange(first, last)) {
            if (!annotation.isDeleted()) {
                shown.add(annotation);
            }
        }
        // Markers of annotations that are no longer shown leave both the list and the pane.
        for (EcnAnnotation marker : ecnAnnotations) {
            if (!shown.contains(marker.getAnnotation())) {
                ecnAnnotations.remove(marker);
                pane.getChildren().remove(marker);
            }
        }
        for (Annotation annotation : shown) {
            EcnAnnotation marker = ecnAnnotations.stream().filter(m -> m.getAnnotation() == annotation).findFirst().orElse(null);
            if (marker == null) {
                boolean comment = annotation.getAnnotationType() == AnnotationTypes.COMMENT;
                marker = new EcnAnnotation(annotation, innerRect, comment ? options.commentIcon : options.annotationIcon,
                        markerColor(annotation, comment), onGoToAnnotation, x -> Math.round(xToTime(x).toNanos() / (double) period));
                marker.setShowText(options.labels);
                ecnAnnotations.add(marker);
                pane.getChildren().add(marker);
            }
            // Placed on every draw, so the markers follow the window as it moves or zooms.
            marker.place(timeToX(Duration.ofNanos(annotation.getStartRecordNumber() * period)));
        }
    }

    /** The colour of a marker: that of its user type when it names one with a colour, else the chart's. */
    private ObjectProperty<Color> markerColor(Annotation annotation, boolean comment) {
        String userType = annotation.getUserType();
        // A missing user type, a type without a colour, or a conversion that gives null falls back
        // to the chart's comment or annotation colour.
        UserTypeObject type = userType == null ? null : AnnotationData.getInstance().userTypes.getSpecificType(userType);
        Color color = type == null || type.getTypeColor() == null ? null : Annotations.stringToColor(type.getTypeColor());
        if (color != null) {
            // A fixed property, so a user-type colour is taken once, when the marker is made.
            return new SimpleObjectProperty<>(color);
        }
        return colorPropertyProvider.getElementColorAsProperty(comment ? ColoredElement.COMMENTS : ColoredElement.ANNOTATIONS);
    }

    private void drawProgress(GraphicsContext gc, Color color, double width, double height) {
        // The spinner is 40 pixels across, or half the height on short charts, and is centred in
        // the data area.
        double size = Math.min(40, height / 2);
        double x = width / 2 - size / 2;
        double y = height / 2 - size / 2;
        gc.setStroke(color);
        gc.setLineWidth(3);
        // Each phase turns the 270-degree arc a further 30 degrees clockwise.
        gc.strokeArc(x, y, size, size, -progressIndicator.phase * 30, 270, ArcType.OPEN);
        int percentage = progressIndicator.getProgressPercentage_x100().get();
        // The number appears only when it was asked for at arming and the percentage is above
        // zero.
        if (progressIndicator.showPercentage && percentage > 0) {
            gc.setFill(color);
            gc.setFont(Font.font("SansSerif", 11));
            gc.setTextAlign(TextAlignment.CENTER);
            gc.setTextBaseline(VPos.CENTER);
            gc.fillText(String.format("%.0f%%", percentage / 100d), width / 2, height / 2);
        }
    }

    // ============================================================================= state

    public XYCursors getXYCursors() {
        return xyCursors;
    }

    public WindowLocation getLastLocation() {
        return lastLocation;
    }

    public void setLastLocation(WindowLocation lastLocation) {
        this.lastLocation = lastLocation;
    }

    public EcnDragNavigation3 getDragNavigationHighlight() {
        return dragNavigationHighlight;
    }

    public List<EcnAnnotation> getEcnAnnotations() {
        return ecnAnnotations;
    }

    public void clearAnnotations() {
        // a new stream clears them from its poll thread; the nodes leave the pane on the FX thread
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(this::clearAnnotations);
            return;
        }
        pane.getChildren().removeAll(ecnAnnotations);
        ecnAnnotations.clear();
    }

    /** Drops the series shown; the chart is empty until new data is mapped. */
    public void clear() {
        // Axes are dropped entirely, not just emptied, so the next rebuild creates them again.
        yAxisList.getyAxisList().clear();
        localLimits.clear();
        firstDataDrawn = false;
        // Brings the visible-axis count to zero and lays the chart out again, so the margin
        // returns to its minimum.
        updateVisibleAxes();
    }

    public void shutdown() {
        clearAnnotations();
        // After this no more data is consumed, since consumeReadyData needs a view.
        mainView = null;
    }

    public void setUserInteractionEnabled(boolean enabled) {
        // Transparent nodes let mouse events pass through to whatever lies beneath them.
        dataCanvas.setMouseTransparent(!enabled);
        xyCursors.getXCursors().forEach(cursor -> cursor.setMouseTransparent(!enabled));
        xyCursors.getYCursors().forEach(cursor -> cursor.setMouseTransparent(!enabled));
        if (dragNavigationHighlight != null) {
            dragNavigationHighlight.setMouseTransparent(!enabled);
        }
    }

    public void setStreamStarted(boolean streamStarted) {
        this.streamStarted = streamStarted;
    }

    public void setHideCanvas(boolean hide) {
        setVisible(!hide);
        // Hides the data canvas too, since it is a separate node in the pane.
        dataCanvas.setVisible(!hide);
    }

    public void setTbNavigation(Node tbNavigation) {
        this.tbNavigation = tbNavigation;
    }

    public void setShowYCursorSupplier(BooleanSupplier showYCursorSupplier) {
        // Asked on every cursor update, so the y cursors follow it from the next draw.
        this.showYCursorSupplier = showYCursorSupplier;
    }

    public IntegerProperty visibleAxisCountProperty() {
        return visibleAxisCount;
    }

    public BooleanProperty anyVisibleAxesProperty() {
        return anyVisibleAxes;
    }

    public ChartCustomDraw getChartCustomDraw() {
        return chartCustomDraw;
    }

    public void setChartCustomDraw(ChartCustomDraw chartCustomDraw, boolean disableChartData) {
        this.chartCustomDraw = chartCustomDraw;
        // With disableChartData set, mainDraw draws no traces, only the grid and the custom
        // drawing.
        this.disableChartData = disableChartData;
    }

    public ColorPropertyProvider getColorPropertyProvider() {
        return colorPropertyProvider;
    }

    public Chart2dInnerRect getChart2dInnerRect() {
        return innerRect;
    }

    /** The pane holding the chart, its data canvas and the nodes over it. */
    public Pane getContent() {
        return pane;
    }

    /** The canvas the traces are drawn on, covering the data area; it receives the mouse there. */
    public Canvas getDataCanvas() {
        return dataCanvas;
    }

    public FXChart2dOptions getOptions() {
        return options;
    }
}
