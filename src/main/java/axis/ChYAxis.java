/*
 * Draws a vertical chart axis and its data traces on a JavaFX canvas. drawLabels paints the axis
 * strip with tick lines, tick values, the group name, the units text and the cursor value badges.
 * drawData first rescales every series into pixel Y values (scaleAndMapData, run as parallel tasks
 * that are awaited), then draws each enabled series with one of two paths chosen by zoom level:
 * drawZoomLE4 joins points with lines and drawZoomGT4 draws per-pixel vertical stripes. The first
 * series drawn also fills the shared recordNumberMap, which maps pixel columns to record numbers.
 * When labels are shown and series exist, drawLabels reads highestBaseUnitsSeries, so
 * updateUnitModifiers must have run first.
 */
package axis;

import Channels.ChannelInfoRecord;

import cursorValues.YWidget;

import chartSeries.Chart2dSeries;
import chartSeries.Chart2dSeries_double;

import dataSource.SourceDataBufferListErrorCode;
import dataSource.SourceDataBuffer_double;

import guiUtility.QFontMetrics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.beans.property.ObjectProperty;
import javafx.geometry.VPos;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;
import javafx.scene.text.TextAlignment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import properties.AppProperties;

import scale.Scale;

public class ChYAxis extends ChAxis {

    private static final Logger LOGGER = LoggerFactory.getLogger(ChYAxis.class);
    /**
     * Read on every drawLabels call to clear the axis strip, so a new value shows at the next
     * redraw.
     */
    private final ObjectProperty<Color> backGroundColor;
    /**
     * Stroke colour for tick lines, tick values, the group name and the units text. Cursor badges
     * use fixed colours instead.
     */
    private final ObjectProperty<Color> labelColor;

    /**
     * With noLabels set, drawLabels only fills the background and skips tick lines, values, names
     * and cursor badges.
     */
    public ChYAxis(String ownerName, boolean noLabels, ObjectProperty<Color> backGroundColor,
                        ObjectProperty<Color> labelColor) {
        this.backGroundColor = backGroundColor;
        this.labelColor = labelColor;
        this.ownerName = ownerName;
        this.noLabels = noLabels;
        if (noLabels) {
            widthPadding = 0;
        }
    }

    /**
     * A null scale is replaced by a fixed default, so the later calls on scale in this class
     * always get an object.
     */
    @Override
    protected void applyScale(Scale newScale) {
        if (newScale == null) {
            newScale = new Scale(0d, 1d, 0.1d, 1d, 10);
        }
        scale = newScale;
    }

    /**
     * Tick values run from the bottom of the bounding box upward. Canvas Y grows downward, so i =
     * maxTicks lands at the box bottom and gets the scale minimum. Example: 10 ticks in a 200 px
     * box gives a 20 px division, with the minimum at minY + 200 and each step up adding
     * tickSpacing. Returns without drawing when tick spacing is not finite, when no series is
     * enabled (an empty list counts), or when there is no bounding box.
     */
    @Override
    public void drawLabels(GraphicsContext gc, List<YWidget> yWidgets) {

        int charHeight = 11;
        int charGroupHeight = 13;
        String labelFormat;
        boolean enabled = false;

        if (!Double.isFinite(scale.getTickSpacing())) {
            return;
        }

        // The flag is cleared only after the tick-spacing check, so a non-finite scale leaves a
        // redraw still requested.
        redrawLabelsNeeded.getAndSet(false);

        List<Chart2dSeries> serList = getSeriesList();

        // One enabled channel among the series is enough to draw the axis.
        if (!serList.isEmpty()) {
            for (Chart2dSeries cs : serList) {
                ChannelInfoRecord cir = cs.getChanelInfoRecord();
                if (cir.isEnabled()) {
                    enabled = true;
                }
            }
        }

        if (!enabled || getBoundingBox() == null) {
            return;
        }

        setDefaultFont(gc);
        gc.setStroke(labelColor.get());
        gc.setTextAlign(TextAlignment.RIGHT);
        gc.setTextBaseline(VPos.CENTER);

        double bbheight    = getBoundingBox().getHeight();
        double bbMaxX      = getBoundingBox().getMaxX();
        double areaLeft    = getBoundingBox().getMinX();
        // The fill spans the axis width plus one pixel and the full canvas height. This also
        // erases the group name drawn above the box and the previous units text.
        gc.setFill(backGroundColor.get());
        gc.fillRect(areaLeft, 0, bbMaxX - areaLeft + 1, gc.getCanvas().getHeight());

        if (!this.noLabels) {
            drawYAxisLines(gc);
        }

        double gridDivisionHeight = bbheight / scale.getMaxTicks();

        double tickSpacing = scale.getTickSpacing();

        double yScaleValue = scale.getScaleMinimum();

        // With a precision of 3 this builds "%.3f", which is also used later for the cursor
        // badges.
        int decimals = AppProperties.getInstance().getyAxisPrecision();
        labelFormat = "%." + decimals + "f";

        if (!this.noLabels) {
            for (int i = scale.getMaxTicks(); i >= 0; i--) {
                double yCoord = getBoundingBox().getMinY() + (i * gridDivisionHeight);
                try {
                    String format = String.format(labelFormat, yScaleValue);
                    // Right-aligns to 7 characters. A small negative value such as -0.0001 at 3
                    // decimals prints " -0.000" and is shown as zero. The match is exact, so it
                    // only applies to the three-decimal form.
                    String str = String.format("%7s", format);
                    if (str.equals(" -0.000")) {
                        str = "  0.000";
                    }
                    if (!str.equals("  0.000")) {
                        drawText(gc, bbMaxX, yCoord, str);
                    } else {
                        drawText(gc, bbMaxX, yCoord, str);
                    }
                } catch (Exception ignored) {
                    return;
                }
                // Each tick's value is accumulated rather than computed from i, so every step adds
                // exactly one tickSpacing to the previous value.
                yScaleValue += tickSpacing;
            }

            // The group name sits one group height (13 px) above the box top. getGroupName must be
            // non-empty or substring throws.
            double yCoord = getBoundingBox().getMinY() - charGroupHeight;
            String outName = getGroupName().substring(0, 1).toUpperCase() + getGroupName().substring(1);
            drawText(gc, bbMaxX, yCoord, outName);

            if (!serList.isEmpty()) {
                double widthPerSeriesText = getBoundingBox().getWidth();
                // Dereferences highestBaseUnitsSeries, which only updateUnitModifiers sets. The
                // units text depends on the scale's magnitude factor.
                String axisUnits = highestBaseUnitsSeries                                      // Get name from Series also
                        .getChanelInfoRecord()
                        .getUnitsStringFor(scale.getMagnitudeScaleFactor()); // from highest base units series.
                // Center with the axis
                yCoord = getBoundingBox().getMinY() + ((scale.getMaxTicks() / 2.0d) * gridDivisionHeight) + (gridDivisionHeight / 2.0d);
                gc.setFont(Font.font(largeFontDef.fontFamily, FontWeight.SEMI_BOLD, FontPosture.REGULAR,
                        xLargeFontDef.getMaxSize()));
                gc.setStroke(labelColor.get());
                gc.setTextAlign(TextAlignment.CENTER);
                gc.setTextBaseline(VPos.CENTER);
                // Centred on the box's horizontal middle with the box width as maxWidth, so longer
                // unit strings are squeezed to fit.
                gc.strokeText(axisUnits, bbMaxX - (widthPerSeriesText / 2.0d), yCoord, widthPerSeriesText);
            }

            dealWithWidgets(gc, yWidgets, charHeight, bbMaxX, labelFormat);
        }

    }


    /**
     * Right-aligned text ends 5 px left of the axis edge. JavaFX compresses text wider than the
     * box width minus widthPadding.
     */
    private void drawText(GraphicsContext gc, double bbMaxX, double yCoord, String str) {
        int rightPadAxesTest = 5;
        gc.strokeText(str, bbMaxX - rightPadAxesTest, yCoord, getBoundingBox().getWidth() - widthPadding);
    }

    /**
     * Needs at least two widgets, because indexes 0 and 1 are read unconditionally. Each unparked
     * cursor whose value exists for this group gets a rounded dark badge at its position, measured
     * from the box top. The value is divided by the magnitude factor, as tick values are. When
     * both values exist, a third badge shows their difference. Example: 2.5 and 4.0 with factor 1
     * gives Δ 1.500, drawn charHeight (11 px) above the cursor holding the smaller value.
     */
    private void dealWithWidgets(GraphicsContext gc, List<YWidget> yWidgets, int charHeight, double bbMaxX, String labelFormat) {
        setDefaultFont(gc);
        gc.setTextAlign(TextAlignment.RIGHT);
        gc.setTextBaseline(VPos.CENTER);

        Font gcFont = gc.getFont();
        gc.setStroke(Color.WHITESMOKE);
        // Line height minus one is used as both the badge height and the corner arc, so the badge
        // ends are fully rounded.
        double txtHeight = QFontMetrics.getLineHeight(gcFont) - 1;
        gc.setFill(Color.DARKGRAY.darker().darker());               // Color - TODO: Extract

        // The extra 6 px leaves room around the text, because drawText ends the text 5 px inside
        // the badge's right edge.
        double widthAdjust = 6;
        YWidget firstCursor = yWidgets.get(0);
        YWidget secondCursor = yWidgets.get(1);

        // These stay empty for a parked cursor, which suppresses the difference badge below.
        Optional<Double> firstCursorValueOptional = Optional.empty();
        Optional<Double> secondCursorValueOptional = Optional.empty();

        if (!firstCursor.isParked()) {
            firstCursorValueOptional = firstCursor.getAxisValue(getGroupName());
            firstCursorValueOptional.ifPresent(value -> {
                double scaledValue = value / scale.getMagnitudeScaleFactor();
                String str = String.format("%7s", String.format(labelFormat, scaledValue));
                double textWidth = QFontMetrics.computeStringWidth(gcFont, str) + widthAdjust;
                double drawPosition = getBoundingBox().getMinY() + firstCursor.getPosition();
                gc.fillRoundRect(bbMaxX - textWidth, drawPosition - (txtHeight / 2), textWidth,
                        txtHeight, txtHeight, txtHeight);  // Background
                drawText(gc, bbMaxX, drawPosition, str);
            });
        }
        if (!secondCursor.isParked()) {
            secondCursorValueOptional = secondCursor.getAxisValue(getGroupName());
            secondCursorValueOptional.ifPresent(value -> {
                double scaledValue = value / scale.getMagnitudeScaleFactor();
                String str = String.format("%7s", String.format(labelFormat, scaledValue));
                double textWidth = QFontMetrics.computeStringWidth(gcFont, str) + widthAdjust;
                double drawPosition = getBoundingBox().getMinY() + secondCursor.getPosition();
                gc.fillRoundRect(bbMaxX - textWidth, drawPosition - (txtHeight / 2), textWidth,
                        txtHeight, txtHeight, txtHeight);  // Background
                drawText(gc, bbMaxX, drawPosition, str);
            });
        }

        if (firstCursorValueOptional.isPresent() && secondCursorValueOptional.isPresent()) {
            double diff;
            double drawPosition;
            Double value1 = firstCursorValueOptional.get();
            Double value2 = secondCursorValueOptional.get();
            // Equal values take the else branch, placing the difference above the second cursor.
            if (value1 < value2) {
                diff = (value2 - value1) / scale.getMagnitudeScaleFactor();
                drawPosition = getBoundingBox().getMinY() + firstCursor.getPosition() - charHeight;
            } else {
                diff = (value1 - value2) / scale.getMagnitudeScaleFactor();
                drawPosition = getBoundingBox().getMinY() + secondCursor.getPosition() - charHeight;
            }

            final String DELTA = "\u0394";
            String str = DELTA + String.format("%7s", String.format(labelFormat, diff));

            double textWidth = QFontMetrics.computeStringWidth(gcFont, str) + widthAdjust;
            gc.fillRoundRect(bbMaxX - textWidth, drawPosition - (txtHeight / 2), textWidth,
                    txtHeight, txtHeight, txtHeight);  // Background
            drawText(gc, bbMaxX, drawPosition, str);
        }
    }

    /**
     * Draws two 5 px ticks at the box top and bottom and a vertical line along the right edge. The
     * caller sets the stroke colour beforehand.
     */
    private void drawYAxisLines(GraphicsContext gc) {
        double bbMaxY = getBoundingBox().getMaxY();
        // Tick lines
        gc.strokeLine(getBoundingBox().getMaxX() - 5, getBoundingBox().getMinY(),               // Upper line
                getBoundingBox().getMaxX(), getBoundingBox().getMinY());
        gc.strokeLine(getBoundingBox().getMaxX() - 5, bbMaxY,              // Lower line
                getBoundingBox().getMaxX(), bbMaxY);
        // The backing divider line
        gc.strokeLine(getBoundingBox().getMaxX(), bbMaxY,                    // Vertical Line
                getBoundingBox().getMaxX(), getBoundingBox().getMinY());
    }

    private void setDefaultFont(GraphicsContext gc) {
        // The configured "Y Axes" font size is truncated to a whole number. Only the size is
        // taken; the family comes from prefFontDef.
        int appFontSize = (int) AppProperties.getInstance().getAppFonts().getFont("Y Axes").getSize();
        gc.setFont(Font.font(prefFontDef.fontFamily, FontWeight.EXTRA_LIGHT, FontPosture.REGULAR,
                appFontSize));
    }

    /**
     * Processing order per call: skip if the canvas has no width or the data source reports an
     * error, rescale all series to the current height, size the record map to the canvas width,
     * then draw each series. The zoom level picks the path: 0 skips, up to 4 draws lines, above 4
     * draws pixel stripes.
     */
    @Override
    public void drawData(GraphicsContext gc, long fastestSampleRate_nS) {

        double areaWidth = gc.getCanvas().getWidth();
        double areaHeight = gc.getCanvas().getHeight();

        if (areaWidth <= 0) {   // Handle if called before chart completely constructed.
            return;
        }

        // A null error code is treated the same as Ok.
        if (getErrorCode() != null && getErrorCode() != SourceDataBufferListErrorCode.Ok) {
            return;
        }

        // Must run before drawing, because both draw paths read mappedData, which holds pixel Y
        // values for this height.
        scaleAndMapData(areaHeight);

        boolean firstSeries = true;
        // recordNumberMap contains an array with an element for every pixel.
        // If there are multiple series each can have recorded points in different locations.
        if (getRecordNumberMap().length != (int) Math.ceil(areaWidth)) {
            // One slot per pixel column, rounded up. A width of 800.4 gives 801 slots.
            setRecordNumberMap(new double[(int) Math.ceil(areaWidth)]);
        }

        for (Chart2dSeries ser : getSeriesList()) {
            ser.clearDomainDimensions();

            // Every series must be the double variant, or this cast throws.
            Chart2dSeries_double series = (Chart2dSeries_double) ser;

            SourceDataBuffer_double seriesData = series.getyData();
            double zoomLevel = seriesData.getZoomLevel();
            long startRecNumber = seriesData.getStartRecNumber();
            long endRecNumber = seriesData.getEndRecNumber();

            if (zoomLevel == 0) {
                continue;
            }
            // The map is refilled with -99 for each series reached while no series has drawn yet.
            // Slots still at or below -1 therefore mean the column has no record.
            if (firstSeries) {                                 // Reset recordNumberMap, needed by PPR mode.
                Arrays.fill(getRecordNumberMap(), -99.0);
            }
            if (!ser.getChanelInfoRecord().isEnabled()) {
                continue;
            }
            // At least two valid points are needed to draw a segment.
            if (seriesData.getValidDataElementLen() <= 1) {
                continue;
            }
            if (fade) {
                if (fadeExcludeChannels.contains(ser.getChanelInfoRecord().getName())) { // Color, no fade if it was selected
                    gc.setStroke(series.getColor());
                    gc.setLineWidth(2.5d);
                } else {                                                           // Color the same as slider in chart fader.
                    gc.setStroke(getFadeColor(series.getColor()));
                    gc.setLineWidth(1.5d);
                }
            } else {
                gc.setStroke(series.getColor());
                gc.setLineWidth(1.5d);
            }
            // Example: 500 valid points on an 800 px canvas gives 500. At zoom 2 that becomes
            // 1000.
            int pointsToDraw =  Integer.min(seriesData.getValidDataElementLen(), (int) areaWidth);
            if (zoomLevel > 1.0d) {
                // User is zooming the view (zoom factor will be greater than 1.0)
                // So in this code the view will be zooming the data.
                // Since many screen pixels will represent just one data point the loop needs to
                // only draw the available data points - not areaWidth number of lines.
                pointsToDraw = (int)(pointsToDraw * zoomLevel);
            }

            if (zoomLevel <= 4.0d) {   // Zoom Less than or equal 4, drawing lines.

                double calcZoomLevel = zoomLevel;
                double xPixelIncrement;     // adjust for stretchtofill and/or compression.
                double leftPixelOffset = 0; // Default to zero but adjusted if not a full zoom view.
                // Pixels per point come from the valid length, scaled by the ratio of the
                // calculated to the data record range. Example: 800 px and 400 points gives 2 px.
                // A calculated range of 200 over a data range of 100 halves it to 1 px. The
                // product and quotient are integer arithmetic, so the divisor is truncated before
                // the double division.
                if (seriesData.isAllowStretchTofill()) {
                    long dataRecordRange = seriesData.getDataRecordRange();
                    long calculatedRecordRange = seriesData.getCalculatedRecordRange();

                    if (dataRecordRange == calculatedRecordRange) {
                        xPixelIncrement = areaWidth / (seriesData.getValidDataElementLen());
                    } else {
                        xPixelIncrement = areaWidth / ((seriesData.getValidDataElementLen() * calculatedRecordRange) / dataRecordRange);
                    }
                    // Records per pixel for the record map. Example: records 0 to 1600 on 800 px
                    // gives 2.
                    calcZoomLevel = (seriesData.getEndRecNumber() - seriesData.getStartRecNumber()) / areaWidth;
                } else {
                    if (zoomLevel < 1.0) {
                        // Zoom level less than 1.0, un-zooming, zoom out, making pixel spacing less than 1.
                        // Compute how much space between points will need to be.
                        double availDisplayTime;
                        double minDisplayTimeNanos;
                        double maxDisplayTimeNanos;
                        double dataAvailTimeStartNanos;
                        double dataAvailTimeEndNanos;
                        double nanosPerPixel;

                        // what we have now for the uncompressed data
                        long channelSampleTime = seriesData.getChanelDefinition().getSampleTime_nS();
                        // A sample time of -1 falls back to the fastest sample rate, so the
                        // channel is placed on the fastest channel's time base.
                        if (channelSampleTime == -1) {
                            channelSampleTime = fastestSampleRate_nS;   // Fastest sample rate.
                        }
                        double actualStartTimeNanos = seriesData.getStartRecNumber() * channelSampleTime;
                        double actualEndTimeNanos = seriesData.getEndRecNumber() * channelSampleTime;
                        minDisplayTimeNanos = seriesData.getMinDisplayTimeNanos();
                        maxDisplayTimeNanos = seriesData.getMaxDisplayTimeNanos();
                        // Converts the displayed time window into pixels. Example: 0 to 8000 ns on
                        // 800 px gives 10 ns per pixel.
                        nanosPerPixel = (maxDisplayTimeNanos - minDisplayTimeNanos) / areaWidth;

                        // Determine the minimum and maximum bounds of the recorded time value recorded.
                        dataAvailTimeStartNanos = actualStartTimeNanos;
                        long startRecord = seriesData.getStartRecNumber();
                        // When the data starts after the display window, the start record is moved
                        // back to the window start, so the spacing accounts for the empty part of
                        // the window.
                        if (actualStartTimeNanos > minDisplayTimeNanos) {
                            startRecord = (long) Math.floor(minDisplayTimeNanos / channelSampleTime);
                            dataAvailTimeStartNanos = startRecord * channelSampleTime;
                        }
                        dataAvailTimeEndNanos = actualEndTimeNanos;
                        long endRecord = seriesData.getEndRecNumber();
                        if (dataAvailTimeEndNanos < maxDisplayTimeNanos) {
                            endRecord = (long) Math.ceil(maxDisplayTimeNanos / channelSampleTime);
                            dataAvailTimeEndNanos = endRecord * channelSampleTime;
                        }

                        // This is the available time values we have in available pixels.
                        availDisplayTime = (dataAvailTimeEndNanos - dataAvailTimeStartNanos) / nanosPerPixel;

                        // Positive when the window starts after the data does. The first points
                        // are then placed left of x = 0, off screen.
                        leftPixelOffset = (minDisplayTimeNanos - actualStartTimeNanos) / nanosPerPixel;  // How much off the left side.

                        long revisedPointsToDraw = endRecord - startRecord;
                        // Spreads the available pixels over the gaps between records. Example:
                        // records 0 to 80 at 100 ns over 800 px gives 800 / 79, about 10.13 px.
                        xPixelIncrement = (availDisplayTime / (double)(revisedPointsToDraw-1));

                    } else if (zoomLevel == 1) {
                        xPixelIncrement = 1d;   // Line spacing is 1 pixel.
                    } else {
                        // A zoom between 1 and 4 packs that many points into each pixel. Zoom 2
                        // gives 0.5 px steps.
                        xPixelIncrement = 1d / zoomLevel;  // Calculate the spacing between the start of each pixel column
                    }
                }

                // Point 0 seeds the first segment, so drawing starts from index 1.
                double yPrev = series.getMappedData(0);
                int dataIdx = 1;
                int dataLimit = seriesData.getValidDataElementLen();

                double x = 0.0D - leftPixelOffset;

                drawZoomLE4(gc, firstSeries, series, pointsToDraw, xPixelIncrement,
                                calcZoomLevel, yPrev, dataIdx, dataLimit, x, startRecNumber, endRecNumber);

                firstSeries = false;
                continue;
            }

            // Above zoom 4, each pixel column owns pixelStripeLength consecutive mapped elements.
            // They are drawn as vertical segments within the column, and one element per stripe is
            // skipped rather than drawn. The first column is drawn here at x = 0.5, and
            // drawZoomGT4 continues from column 1.5.
            double recNo;

            double xPixelIncrement = 0d;
            int pixelStripeLength = seriesData.pixelStripeLength;
            double effectiveZoom;

            if (seriesData.isAllowStretchTofill()) {
                // Number of pixel columns held in the data. Example: 4000 elements in 5-element
                // stripes gives 800 columns.
                int dataPointsAvailable = seriesData.getValidDataElementLen() / pixelStripeLength;
                long dataRecordRange = seriesData.getDataRecordRange();
                long calculatedRecordRange = seriesData.getCalculatedRecordRange();

                if (dataRecordRange == calculatedRecordRange) {
                    xPixelIncrement = Math.floor(areaWidth) / (dataPointsAvailable);
                } else {
                    xPixelIncrement = Math.floor(areaWidth) / ((dataPointsAvailable * calculatedRecordRange) / dataRecordRange);
                }

                // This is the multiplier for the PPR map.
                effectiveZoom = zoomLevel / xPixelIncrement;
            } else {
                xPixelIncrement = 1d;
                effectiveZoom = zoomLevel;
            }

            double yPrev;
            double x;
            int dataLimit = seriesData.getValidDataElementLen();

            // The half-pixel X puts the 1 px vertical strokes on whole pixel columns.
            x = 0.5d;
            int dataIdx = 0;
            yPrev = series.getMappedData(dataIdx++);

            // Rounds the start down to a multiple of the zoom. Example: start 1003, zoom 8 gives
            // 125 × 8 = 1000.
            recNo = (long)(startRecNumber / zoomLevel) * zoomLevel;
            for (int i = 1; i < (pixelStripeLength - 1); i++) {
                if (dataIdx < dataLimit) {
                    double y = series.getMappedData(dataIdx++);
                    if (Double.isFinite(yPrev) && Double.isFinite(y)) {
                        gc.strokeLine(x, yPrev, x, y);
                    }
                    yPrev = y;

                    // Slot 0 is written only while it still holds the -99 fill, which in practice
                    // means once. A raw data value is used as the record number unless it is at or
                    // below -1, in which case the computed recNo is used.
                    if (firstSeries && (getRecordNumberMap()[0] <= -1.0d)) {
                        long recNoFromPPR = -1L;
                        double[] seriesYData = series.getyData().getData();
                        if (seriesYData != null) {
                            recNoFromPPR = (long)seriesYData[dataIdx + 1];
                        }
                        if (recNoFromPPR <= -1) {
                            getRecordNumberMap()[0] = (long) recNo;
                        } else {
                           getRecordNumberMap()[0] = recNoFromPPR;
                        }
                        recNo+= (long) effectiveZoom;
                    }
                } else {
                    break;
                }
            }
            // Skips the stripe's last element, as drawZoomGT4 does after each column.
            dataIdx++;

            // PPR Enabled Zoom Greater Than 4.0
            drawZoomGT4(gc, firstSeries, series, effectiveZoom, pointsToDraw, xPixelIncrement,
                    pixelStripeLength, yPrev, dataLimit, dataIdx, recNo);
            // Domain extent for this path is the full canvas width, from x 0 to areaWidth.
            series.updateDomainDimensions(startRecNumber,0, endRecNumber, areaWidth);
            firstSeries = false;
        }
    }

    /**
     * Holds the futures of the current scaling pass. It is cleared at the start of each pass, so
     * it only ever holds one pass's tasks.
     */
    List<CompletableFuture<Void>> trackerForModified_1 = new ArrayList<>();
    List<CompletableFuture<Void>> trackerForModified_2 = new ArrayList<>();
    AtomicInteger trackerForModified_3 = new AtomicInteger(0);


    private static final String SCALE_AND_MAP_DATA_OG_THREADED_LOOP_TIME_NS =          "scaleAndMapData OG threaded Future tracking, Test in loop      (ns) : ";
    private static final String SCALE_AND_MAP_DATA_MODIFIED_1_THREADED_LOOP_TIME_NS =  "scaleAndMapData Modified(1) threaded Future tracking, End test (ns) : ";
    private static final String SCALE_AND_MAP_DATA_MODIFIED_2_THREADED_LOOP_TIME_NS =  "scaleAndMapData Modified(2) threaded Future tracking, No test  (ns) : ";
    private static final String SCALE_AND_MAP_DATA_MODIFIED_3_THREADED_LOOP_TIME_NS =  "scaleAndMapData Modified(3) threaded Atomic tracking           (ns) : ";
    private static final String SCALE_AND_MAP_DATA_MODIFIED_4_THREADED_LOOP_TIME_NS =  "scaleAndMapData Modified(4) threaded No tracking               (ns) : ";
    private static final String SCALE_AND_MAP_DATA_NOT_THREADED_LOOP_TIME_NS =         "scaleAndMapData NOT threaded loop time                         (ns) : ";
    private static final String STATIC_SCALE_AND_MAP_DATA_NOT_THREADED_LOOP_TIME_NS = "scaleAndMapData Static NOT threaded loop time                  (ns) : ";

    int callCount = 0;
    int testSelector = 0;

    /**
     * Scaling is delegated to threadedModified_1, so drawData resumes only after every series has
     * been rescaled.
     */
    private void scaleAndMapData(double chartHeight) {

        int selectTest = 6;

        threadedModified_1(chartHeight);
    }


    private static void s_notThreaded(double chartHeight, List<Chart2dSeries> seriesList, Scale scale) {
        long dbgStartTime = System.nanoTime();

        for (Chart2dSeries ser : seriesList) {
            Chart2dSeries_double doubleSeries = (Chart2dSeries_double)ser;
            if (doubleSeries.getyData().getDataToChart() != null ) {
                doubleSeries.mappedData = doubleSeries.getyData().getDataToChart().getChartScaledData(scale, chartHeight, false);
            }
        }
        System.out.println(STATIC_SCALE_AND_MAP_DATA_NOT_THREADED_LOOP_TIME_NS + (System.nanoTime() - dbgStartTime));

    }

    private void notThreaded(double chartHeight) {

        long dbgStartTime = System.nanoTime();
        for (Chart2dSeries ser : getSeriesList()) {
            Chart2dSeries_double doubleSeries = (Chart2dSeries_double)ser;
            if (doubleSeries.getyData().getDataToChart() != null) {
                doubleSeries.mappedData = doubleSeries.getyData().getDataToChart().getChartScaledData(scale, chartHeight, false);
            }
        }
        System.out.println(SCALE_AND_MAP_DATA_NOT_THREADED_LOOP_TIME_NS + (System.nanoTime() - dbgStartTime));
    }

    private void threadedModified_4(double chartHeight) {
        long dbgStartTime = System.nanoTime();
        for (Chart2dSeries ser : getSeriesList()) {
            Chart2dSeries_double doubleSeries = (Chart2dSeries_double)ser;
            if (doubleSeries.getyData().getDataToChart() != null) {
                CompletableFuture.runAsync(() -> {
                    doubleSeries.mappedData = doubleSeries.getyData().getDataToChart().getChartScaledData(scale, chartHeight, false);

                });
            }
        }
        System.out.println(SCALE_AND_MAP_DATA_MODIFIED_4_THREADED_LOOP_TIME_NS + (System.nanoTime() - dbgStartTime));
    }

    private void threadedModified_3(double chartHeight) {
        long dbgStartTime = System.nanoTime();
        trackerForModified_3.set(0);
        for (Chart2dSeries ser : getSeriesList()) {
            Chart2dSeries_double doubleSeries = (Chart2dSeries_double)ser;
            if (doubleSeries.getyData().getDataToChart() != null) {
                trackerForModified_3.incrementAndGet();
                CompletableFuture.runAsync(() -> {
                    doubleSeries.mappedData = doubleSeries.getyData().getDataToChart().getChartScaledData(scale, chartHeight, false);
                    trackerForModified_3.decrementAndGet();
                });
            }
        }
        System.out.println(SCALE_AND_MAP_DATA_MODIFIED_3_THREADED_LOOP_TIME_NS + (System.nanoTime() - dbgStartTime));

    }

    private void threadedModified_2(double chartHeight) {
        long dbgStartTime = System.nanoTime();
        trackerForModified_2.clear();
        for (Chart2dSeries ser : getSeriesList()) {
            Chart2dSeries_double doubleSeries = (Chart2dSeries_double)ser;
            if (doubleSeries.getyData().getDataToChart() != null) {
                CompletableFuture<Void> future = CompletableFuture.runAsync(() -> {
                    doubleSeries.mappedData = doubleSeries.getyData().getDataToChart().getChartScaledData(scale, chartHeight, false);
                });
                trackerForModified_2.add(future);
            }
        }
        System.out.println(SCALE_AND_MAP_DATA_MODIFIED_2_THREADED_LOOP_TIME_NS + (System.nanoTime() - dbgStartTime));

    }

    /**
     * Starts one async task per series that has data to chart. runAsync with no executor uses the
     * common fork-join pool. It then waits on each task in order. A failure is logged and not
     * rethrown; that series keeps its previous mappedData, because the assignment never runs.
     */
    private void threadedModified_1(double chartHeight) {

        long dbgStartTime = System.nanoTime();
        trackerForModified_1.clear();

          for (Chart2dSeries ser : getSeriesList()) {
              Chart2dSeries_double doubleSeries = (Chart2dSeries_double)ser;
              if (doubleSeries.getyData().getDataToChart() != null) {
                  CompletableFuture<Void> future = CompletableFuture.runAsync(() -> {
                      doubleSeries.mappedData = doubleSeries.getyData().getDataToChart().getChartScaledData(scale, chartHeight, false);
                  });
                  trackerForModified_1.add(future);
              }
          }

          for (CompletableFuture<Void> future : trackerForModified_1) {
              try {
                  future.get();
              } catch (InterruptedException | ExecutionException e) {
                  LOGGER.error("Error during scaling", e);
              }
          }

    }

    private void threaded(double chartHeight) {

        long dbgStartTime = System.nanoTime();

        for (Chart2dSeries ser : getSeriesList()) {
            Chart2dSeries_double doubleSeries = (Chart2dSeries_double)ser;
            if (doubleSeries.getyData().getDataToChart() != null) {
                CompletableFuture<Void> future = CompletableFuture.runAsync(() -> {
                    doubleSeries.mappedData = doubleSeries.getyData().getDataToChart().getChartScaledData(scale, chartHeight, false);
                });
                try {
                    future.get();
                } catch (InterruptedException | ExecutionException e) {
                    LOGGER.error("Error during scaling", e);
                }
            }
        }
    }

    /**
     * Joins consecutive mapped points with lines spaced xPixelIncrement apart. Drawing stops at
     * pointsToDraw or the valid data length, whichever comes first. A non-finite Y on either end
     * leaves a gap. For the first series, each point writes its record number into the map slot at
     * its truncated X, clamped to 0. When several points share a pixel, the last one wins.
     * Example: zoom 2 gives 0.5 px steps and recNo advances by 0.5 × 2 = 1 per point.
     */
    private void drawZoomLE4(GraphicsContext gc, boolean firstSeries, Chart2dSeries_double series, int pointsToDraw, double xPixelIncrement,
                             double calcZoomLevel, double yPrev, int dataIdx, int dataLimit, double startingX,long startRecNo, long endRecNo) {
        double recNo = startRecNo;
        double xPoint = startingX;

        for (;(dataIdx < pointsToDraw) && (dataIdx < dataLimit); dataIdx++) {
            double xNext = xPoint + xPixelIncrement;
            double yNext = series.getMappedData(dataIdx);
            if (Double.isFinite(yPrev) && Double.isFinite(yNext)) {
                gc.strokeLine(xPoint, yPrev, xNext, yNext);
            }
            yPrev = yNext;

            // Map x axis pixels to record numbers.
            // If there are more than areaWidth points of data there may be many points at the same pixel.
            // In this case the last point over written the other points.
            // The PointsPerPixelRecord should be used to show the remaining points.
            if (firstSeries && (xPoint < getRecordNumberMap().length) ) {
                int mapIndex = (int)Math.max(xPoint, 0);
                getRecordNumberMap()[mapIndex] = (long) recNo;
                recNo += (xPixelIncrement * calcZoomLevel);
            }
            xPoint = xNext;
        }
        // Reports the actual drawn span, from startingX to the final X, which may lie outside the
        // canvas when there is a left offset.
        series.updateDomainDimensions(startRecNo,startingX, endRecNo, xPoint);
    }

    /**
     * Each step handles one pixel column. A line joins the previous column's last Y to this
     * column's first element, the rest of the stripe is drawn vertically at pointX, and one
     * element is skipped. For the first series, a map slot is written only if it is still unset
     * and its record number exceeds the last one written, so the map only increases. recNo
     * advances by the zoomLevel argument only when a slot is written. Example: effective zoom 4
     * from recNo 1000 writes 1000, 1004, 1008, and so on.
     */
    private void drawZoomGT4(GraphicsContext gc, boolean firstSeries, Chart2dSeries_double series, double zoomLevel, int pointsToDraw, double xPixelIncrement,
                             int pixelStripeLength, double yPrev, int dataLimit, int dataIdx, double recNo) {
        long recordNum = -1L;
        long recordNumPrev = -1L;

        for (double pointX = 1.5d; pointX < pointsToDraw; pointX += xPixelIncrement) {

            if (dataIdx >= dataLimit) {
                break;
            }
            double y = series.getMappedData(dataIdx++);

            if (Double.isFinite(yPrev) && Double.isFinite(y)) {
                gc.strokeLine(pointX - 1, yPrev, pointX, y);
            }
            yPrev = y;
            for (int i = 1; i < (pixelStripeLength - 1); i++) {
                if (dataIdx < series.getyData().getValidDataElementLen()) {
                    y = series.getMappedData(dataIdx++);
                    if (Double.isFinite(yPrev) && Double.isFinite(y)) {
                        gc.strokeLine(pointX, yPrev, pointX, y);
                    }
                    yPrev = y;
                } else {
                    break;
                }
            }

            if (dataIdx < series.getyData().getValidDataElementLen()) {
                dataIdx++;
            }
            if (firstSeries) {
                // Columns past the map, or ones already set by an earlier pass, are skipped.
                if ((pointX >= getRecordNumberMap().length) || !(getRecordNumberMap()[(int) pointX] <= -1.0d)) {
                    continue;
                }
                double[] seriesYData = series.getyData().getData();
                long recNoFromPPR = -1L;
                if (seriesYData != null) {
                    // Reads the raw value at the element just skipped as a record number. A value
                    // at or below -1 falls back to the computed recNo.
                    recNoFromPPR = (long) seriesYData[dataIdx - 1];
                }

                if (recNoFromPPR <= -1) {
                    recordNum = (long) recNo;
                } else {
                    recordNum = recNoFromPPR;
                }
                if (recordNum > recordNumPrev) {
                    getRecordNumberMap()[(int) pointX] = recordNum;
                }
                recNo += zoomLevel;
                recordNumPrev = recordNum;
            }
        }
    }

    /**
     * Set by updateUnitModifiers to the series with the largest initial units modifier index. Ties
     * keep the earliest series because the comparison is strict. Stays null until a series with an
     * index of at least 0 is seen.
     */
    private Chart2dSeries highestBaseUnitsSeries = null;

    public Chart2dSeries getHighestBaseUnitsSeries() {
        return highestBaseUnitsSeries;
    }

    /**
     * Sets each series' chart units multiplier relative to the series with the highest initial units modifier index
     * and records the multipliers by group and channel name.
     * @return true if the highest base units series changed.
     */
    public boolean updateUnitModifiers(Map<String, Map<String, Double>> multiplierMap) {
        // Each multiplier is 1000 raised to the series' index minus the highest index, so it is at
        // most 1. Example: highest 2 and series 1 gives 1000^-1 = 0.001. Group and channel keys
        // are lower-cased, so lookups in the map are case-insensitive.
        List<Chart2dSeries> chart2dSeries = getSeriesList();  // Process the multipliers by initial units index
        int highestInitialUnitsIdx = -1;
        // The field is not reset before the search. An empty list therefore keeps the previous
        // series and the method returns false.
        Chart2dSeries initialHighestBaseUnitSeries = highestBaseUnitsSeries;
        for (Chart2dSeries cs : chart2dSeries) {
            ChannelInfoRecord cir = cs.getChanelInfoRecord();
            int initialUnitsModifierIdx = cir.getScalableUnits().getInitialUnitsModifierIdx();
            if (initialUnitsModifierIdx > highestInitialUnitsIdx) {
                highestInitialUnitsIdx = initialUnitsModifierIdx;
                highestBaseUnitsSeries = cs;
            }
        }

        for (Chart2dSeries cs : chart2dSeries) {
            ChannelInfoRecord cir = cs.getChanelInfoRecord();
            int chanUnitsModifierIndex = cir.getScalableUnits().getInitialUnitsModifierIdx();
            double multiplier = chanUnitsModifierIndex - highestInitialUnitsIdx;
            multiplier = Math.pow(1000d, multiplier);
            cs.setChartUnitsMultiplier(multiplier);
            multiplierMap.computeIfAbsent(cir.getGroup().toLowerCase(), s -> new HashMap<>())
                    .put(cir.getName().toLowerCase(), multiplier);
        }
        // Reference comparison: true only when a different series object became the highest.
        return (highestBaseUnitsSeries != initialHighestBaseUnitSeries);
    }

    /**
     * Adds a value string entry for each series to the list.
     * @param xPos screen pixel XPosition
     * @param valueStrings list the new entries are appended to.
     * @param idx index for the new entries; not used.
     * @return number of value strings added.
     */
    @Override
    public int getValueStrings(int xPos, ArrayList<String> valueStrings, int idx) {
        // Reads the first element of the stripe for pixel xPos from raw data, not mapped data.
        // Example: xPos 10 with 5-element stripes reads index 50. Indexes past the data give "?".
        // Exactly one entry is added per series, in the form group:name:value.
        int added = 0;
        // Process data for one pixel from the pixel stripe.
        for (Chart2dSeries ser : getSeriesList()) {
            Chart2dSeries_double series = (Chart2dSeries_double) ser;
            int arrayX = xPos * series.getyData().pixelStripeLength;
            if (arrayX < series.getyData().getData().length) {
                double value = series.getyData().getData()[arrayX];
                valueStrings.add(getGroupName() + ":" + series.getChanelInfoRecord().name + ":" + value);
            } else {
                valueStrings.add(getGroupName() + ":" + series.getChanelInfoRecord().name + ":?");
            }
            added += 1;
        }

        return added;
    }

    /**
     * Maps a raw value to a pixel offset from the box top: the value is divided by the magnitude
     * factor, the scale maximum maps to 0 and the minimum to the box height. Example: scale 0 to
     * 10, height 200, factor 1, raw 2.5 gives (10 − 2.5) × 20 = 150. The result does not include
     * the box's minY.
     */
    public double getYFromRawValue(double rawDataValue) {
        double range = scale.getScaleMaximum() - scale.getScaleMinimum();
        double height = getBoundingBox().getHeight();
        double factor = height / range;
        double magnitudeScaleFactor = scale.getMagnitudeScaleFactor();
        double datum = rawDataValue / magnitudeScaleFactor;
        return (range - (datum - scale.getScaleMinimum())) * factor;
    }

}
