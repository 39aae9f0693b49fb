package cursorValues;

import Channels.ChannelInfoRecord;

import chart.FXChart2d;

import application.ChartWindowController;

import axis.ChAxis;
import axis.ChYAxis;
import axis.YAxisList;

import chartSeries.Chart2dSeries;
import chartSeries.Chart2dSeries_double;

import com.quarch.qc.utils.ScalableUnits;

import dataSource.SourceDataBuffer_double;

import java.util.List;
import java.util.Optional;

import scale.Scale;

/*
 * Returns a value, as a @ValueResult by requesting data from the XYGraph.
 */

public class XYGraphValues
{
    private FXChart2d mainChart;
    
    public XYGraphValues(ChartWindowController chartWindowController)
    {
        mainChart = chartWindowController.getMainChart2dCanvas();
    }

    public FXChart2d getMainChart()
    {
        return mainChart;
    }

    public void setMainChart(FXChart2d mainChart)
    {
        this.mainChart = mainChart;
    }
    
    /**
     * Returns the value of the named series at pixel xPos, scaled to a unit prefix. Gives NO_VALUE
     * if the series is not found, xPos lies outside its drawn range, or the sample is not finite.
     */
    public ValueResult getRawSeriesValueAndUnit(String group, String channel, double xPos)
    {
        YAxisList yAxisList = mainChart.yAxisList;
        
        List<ChAxis> yAxes  = yAxisList.getyAxisList();

        for (ChAxis yAxis : yAxes)
        {
            //  get the list of series for this axis
            
            List<Chart2dSeries> yAxisSeriesList = yAxis.getSeriesList();
            
            //  iterate through each series, find the one with the correct name, then we can work out the value at xPos
            
            for (Chart2dSeries chart2dSeries : yAxisSeriesList)
            {
                //  need to access series in the context of the channel info record, to enable it to compute magic values etc
                
                ChannelInfoRecord cir = chart2dSeries.getChanelInfoRecord();
                
                // Names and groups match ignoring case. The first match ends the whole search.
                if (cir.name.equalsIgnoreCase(channel) && cir.getGroup().equalsIgnoreCase(group))  // may also need to check this is lined to the correct axis (don't think it will make a difference, since different axes comprise different groups)
                {
                    // The matching series must be a Chart2dSeries_double, otherwise this cast
                    // throws.
                    Chart2dSeries_double chart2dSeries_double = (Chart2dSeries_double)chart2dSeries;
                    
                    //  A series may not cover the full x axis; work out the position (in pixels) of the first and last points
                    //  drawn from each series. If xPos falls outside this range, we return a NO_VALUE token

                    double firstDrawPosition = chart2dSeries.getFirstLineStartPixel();
                    double lastDrawPosition  = chart2dSeries.getLastLineEndPixel();
                    
                    if (xPos < firstDrawPosition || xPos > lastDrawPosition)
                    {
                        return ValueResult.NO_VALUE;
                    }
                    
                    // Shift the drawn range so it starts at pixel 0, giving a ratio from 0 at the
                    // first point to 1 at the last. With first 100, last 500 and xPos 300, this
                    // gives 200 / 400 = 0.5.
                    double xTranslate = 0 - firstDrawPosition;
                    lastDrawPosition += xTranslate;
                    xPos             += xTranslate;

                    double ratio = xPos / lastDrawPosition;
                            
                    //  now we have a valid range, work out what the xPosition needs to be scaled by to get the value of the element that needs to be returned.
                    //  sadly this involves crawling the source data; althoguh we presumably have the index we were after in the paint() function, we don't have it here.
                    //  might be worth looking up the element in a reverse hashmap, for speed (in paint() compute and insert the x index as a key, the y index as
                    //  a lvalue) and ask for that here. Needs investigation, but probably quite a lot quicker. 
                    
                    SourceDataBuffer_double sdb = chart2dSeries_double.getyData();
                    
                    // This is the last valid index, not the count, so a ratio of 1 maps onto the
                    // final element. With 101 elements, a ratio of 0.5 gives 50.0, which becomes
                    // index 50.
                    int    numElements       = sdb.getElementCount() - 1;
                    double unroundedIndex    = ratio * (double)numElements;
                    int    index             = (int)Math.round(unroundedIndex);
                    
                    //  I thought the the extra magic for the magic numbers was just going to be on the last data point, but it appears that every 4th data point
                    //  has the magic number stuff applied as well.
                    
                    if ((index & 0x0003) == 0x0003)    //  the two low bits are only equal to 3 every 4 points 
                    {
                        int indexDown = index - 1;
                        int indexUp   = index + 1;
                        
                        double ratioDown     = (double)indexDown  / (double)numElements;
                        double ratioUp       = (double)indexUp    / (double)numElements;
                        double ratioDownDiff = Math.abs(ratio - ratioDown);
                        double ratioUpDiff   = Math.abs(ratioUp - ratio);
                                    
                        // With numElements 100 and ratio 0.068, index 7 moves down to 6, because
                        // 0.008 is less than 0.012. At the last element the index moves down,
                        // so it stays in range.
                        if (ratioDownDiff < ratioUpDiff || indexUp > numElements) index--; else index++;
                    }
                    
                    //  need to check the range in case we are supposed to return NO_VALUE (if the series doesn't cover the full range of the x axis).

                    if (index >= 0 && index < sdb.getElementCount())
                    {
                        double rawValue = sdb.getValueAsDouble(index);
                        
                        // NaN and infinite samples are reported as NO_VALUE rather than as
                        // numbers.
                        if (Double.isNaN(rawValue) || Double.isFinite(rawValue) == false)
                        {
                            return ValueResult.NO_VALUE;
                        }
                        
                        //  check the value for scaling; we may want kV, for example, but have only base units (V)
                        
                        int modifier = ScalableUnits.getUnitModifier(Math.abs(rawValue));
                        
                        // Divide by 1000 for each step of the modifier. A modifier of 1 turns 2500
                        // into 2.5. The modifier comes from the absolute value, so negative values
                        // scale the same way.
                        double value = rawValue / Math.pow(1000, modifier); 
            
                        // The units string stays empty unless the axis is a ChYAxis.
                        String units = ""; 
                        
                        if (yAxis instanceof ChYAxis)
                        {
                            ScalableUnits scalableUnits = cir.getScalableUnits();
                            
                            units = scalableUnits.getUnitsStringFor(modifier);
                        }
                            
                        return new ValueResult(value, units); 
                    }
                    else
                    {
                        return ValueResult.NO_VALUE;
                    }
                }
            }
        }
    
        //  not found, return NO_VALUE
        
        return ValueResult.NO_VALUE;
    }
    
    /**
     * Reads the cursor value for the first axis whose group matches, ignoring case. Gives NO_VALUE
     * if there is no such axis or the widget has no value for it.
     */
    public ValueResult yCursorYValueAndUnit(String group, YWidget yWidget)
    {
        YAxisList yAxisList = mainChart.yAxisList;
        
        List<ChAxis> yAxes  = yAxisList.getyAxisList();

        for (ChAxis yAxis : yAxes)
        {
            String yAxisGroupName = yAxis.getGroupName();
            
            if (yAxisGroupName.equalsIgnoreCase(group)) 
            {
                Optional<Double> optional = yWidget.getAxisValue(yAxisGroupName);
                
                Scale scale = yAxis.getScale();
                
                String unit = "";
                
                if (yAxis instanceof ChYAxis)
                {
                    ChYAxis chYAxis = (ChYAxis)yAxis;
                    
                    if (chYAxis.getHighestBaseUnitsSeries() != null)
                    {
                        unit = chYAxis.getHighestBaseUnitsSeries().getChanelInfoRecord().getUnitsStringFor(scale.getMagnitudeScaleFactor()); 
                    }
                }
                
                // A lambda can only capture effectively final locals, and unit is reassigned
                // above.
                final String fUnit = unit; 

                return optional
                      .map(value -> value / scale.getMagnitudeScaleFactor())
                      .map(aDouble -> new ValueResult(aDouble,fUnit)).orElse(ValueResult.NO_VALUE);
            }
        }

        return ValueResult.NO_VALUE;
    }
}
