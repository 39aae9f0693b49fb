/*
 * Base for chart axes: holds the scale, the series plotted against the axis, its group name, the
 * screen box of its labels, an error code and a map of record numbers. Drawing labels, data and
 * cursor values is left to subclasses. A scale change goes through applyScale and then flags the
 * labels for redrawing. Highlighting is kept as a fade flag plus a set of channel names spared
 * from fading.
 */
package axis;

import cursorValues.YWidget;

import chartSeries.Chart2dSeries;

import dataSource.SourceDataBufferListErrorCode;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;

import scale.Scale;

/**
 * An axis of a chart: the series drawn against it, its scale, the box its labels occupy and the
 * map from pixel columns to record numbers filled while drawing.
 */
public abstract class ChAxis {

    /** A font family with the largest size it is drawn at. */
    public static class FontDef {
        public final String fontFamily;
        private final double maxSize;

        public FontDef(String fontFamily, double maxSize) {
            this.fontFamily = fontFamily;
            this.maxSize = maxSize;
        }

        public double getMaxSize() {
            return maxSize;
        }
    }

    protected String ownerName;
    protected boolean noLabels;
    protected double widthPadding = 4;
    protected Scale scale = new Scale(0d, 1d, 0.1d, 1d, 10);
    /**
     * Starts raised and is raised again by setScale after every scale change.
     */
    protected final AtomicBoolean redrawLabelsNeeded = new AtomicBoolean(true);
    protected FontDef prefFontDef = new FontDef("SansSerif", 11);
    protected FontDef largeFontDef = new FontDef("SansSerif", 13);
    protected FontDef xLargeFontDef = new FontDef("SansSerif", 15);
    protected volatile boolean fade = false;
    /**
     * Guarded by its own monitor: setFade replaces its contents under that lock, so code that
     * iterates it needs the same lock.
     */
    protected final Set<String> fadeExcludeChannels = new HashSet<>();

    private String groupName = "";
    /**
     * A copy-on-write list, so drawing can iterate it while series are added or removed on another
     * thread.
     */
    private final List<Chart2dSeries> seriesList = new CopyOnWriteArrayList<>();
    private Bounds boundingBox = new BoundingBox(0, 0, 0, 0);
    private SourceDataBufferListErrorCode errorCode = null;
    /**
     * The array is stored and returned as is, without copying, so the caller and the axis share
     * it.
     */
    private double[] recordNumberMap = new double[0];

    protected abstract void applyScale(Scale newScale);

    public abstract void drawLabels(GraphicsContext gc, List<YWidget> yWidgets);

    public abstract void drawData(GraphicsContext gc, long fastestSampleRate_nS);

    public abstract int getValueStrings(int xPos, ArrayList<String> valueStrings, int idx);

    public void setScale(Scale newScale) {
        // The new scale is applied before the flag is raised, so a redraw that sees the flag
        // already has the new scale.
        applyScale(newScale);
        redrawLabelsNeeded.set(true);
    }

    public Scale getScale() {
        return scale;
    }

    public List<Chart2dSeries> getSeriesList() {
        return seriesList;
    }

    public Bounds getBoundingBox() {
        return boundingBox;
    }

    public void setBoundingBox(Bounds boundingBox) {
        this.boundingBox = boundingBox;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public SourceDataBufferListErrorCode getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(SourceDataBufferListErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    public double[] getRecordNumberMap() {
        return recordNumberMap;
    }

    public void setRecordNumberMap(double[] recordNumberMap) {
        this.recordNumberMap = recordNumberMap;
    }

    /** A dimmed form of a trace colour for traces that are not highlighted. */
    public Color getFadeColor(Color color) {
        // Keeps the hue and scales saturation by 0.4, brightness by 0.45 and opacity by 0.6; for
        // example, opaque pure red becomes a greyish dark red at 60% opacity.
        return color.deriveColor(0, 0.4, 0.45, 0.6);
    }

    /** Sets the highlight: fade every trace except those named (none named fades all). */
    public void setFade(boolean fade, Set<String> excludeChannels) {
        // The set is filled before fade is written; with fade true, an empty set dims every trace
        // of this axis.
        synchronized (fadeExcludeChannels) {
            fadeExcludeChannels.clear();
            fadeExcludeChannels.addAll(excludeChannels);
        }
        this.fade = fade;
    }

    public boolean hasAnySeriesToShow() {
        // An axis with no series, or with only disabled or empty ones, has nothing to show.
        return seriesList.stream().anyMatch(series -> series.getChanelInfoRecord().isEnabled() && !series.isEmpty());
    }
}
