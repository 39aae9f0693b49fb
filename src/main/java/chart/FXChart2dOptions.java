package chart;

import annotations.Annotations;

import javafx.scene.image.Image;

import statsGrid.StatsGridController;

import utils.TimeFormatRecordGroup;

/**
 * What a chart shows and how it is handled: labels, x-axis label style, statistics, drag gestures,
 * annotation icons, time formats and the annotations drawn.
 */
public class FXChart2dOptions {
    /** y-axis labels and value readouts */
    public boolean labels = true;
    public boolean xAxisBottom = true;
    /** a label of the window length in the middle of the x axis */
    public boolean midXAxisLabel = false;
    /** time labels at every x-axis division, else only at the ends */
    public boolean fullXAxisLabels = true;
    public boolean calcStatistics = false;
    /** dragging over the data zooms to the dragged region */
    public boolean dragGesture = false;
    /** a box for the main chart's window that can be dragged */
    public boolean dragNavigation = false;
    public Image annotationIcon;
    public Image commentIcon;
    public TimeFormatRecordGroup.TimeFormatRecord timeFormatRecord;
    public TimeFormatRecordGroup.TimeFormatDuration timeFormatDuration;
    public StatsGridController statsGridController;

    private volatile Annotations annotations;

    public void setAnnotations(Annotations annotations) {
        this.annotations = annotations;
    }

    public Annotations getAnnotations() {
        return annotations;
    }
}
