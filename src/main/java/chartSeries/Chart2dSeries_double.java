/*
 * Holds a series's y-values in a double source buffer and works out min/max statistics for them.
 * calcYMinMax reuses stats already attached to the buffer unless they are flagged preset;
 * otherwise it clears them and recalculates from the buffer's data, sample time and zoom level.
 * setyData drops any cached minMax so the next calcYMinMax builds it for the new buffer. isEmpty
 * reports true while the buffer's start record number is negative, and mappedData is a public
 * array read by index through getMappedData.
 */
package chartSeries;

import dataSource.BufferDataStatsFull;
import dataSource.BufferDataStatsMinMax;
import dataSource.SourceDataBuffer_double;

import javafx.beans.property.ObjectProperty;
import javafx.scene.paint.Color;

public class Chart2dSeries_double extends Chart2dSeries {
    private SourceDataBuffer_double yData;

    public double[] mappedData;

    //=========================================================
    // ctor
    //
    public Chart2dSeries_double(int len, ObjectProperty<Color> fillProperty) {
        super(fillProperty);
        capacity = len;
        setyData(new SourceDataBuffer_double(-1l, len, len));
    }

    //=========================================================
    // getters and setters
    //
    public void setyData(SourceDataBuffer_double dataBuf) {
        this.yData = dataBuf;
        // Clearing minMax keeps stats from the previous buffer from being used with the new one
        // until calcYMinMax runs again.
        this.minMax = null;
    }

    public SourceDataBuffer_double getyData() {
        return yData;
    }

    @Override
    public void calcYMinMax() {
        SourceDataBuffer_double yData = getyData();

        // Stats already on the buffer are taken as-is unless marked preset; absent or preset stats
        // go through the branch below.
        if (yData.bufferDataStats != null && !yData.bufferDataStats.isPreSet) {
            // use the previously calculated data stats
            minMax = (BufferDataStatsMinMax) yData.bufferDataStats;
        } else {
        		if (yData.bufferDataStats == null) {
            		minMax = new BufferDataStatsMinMax();
        		} else {
            		minMax = (BufferDataStatsMinMax) yData.bufferDataStats;
        		}


	        // An object already marked complete is not recalculated.
	        if (minMax.isCalcComplete()) {
            		minMax.setCalcComplete(true);

	        } else {
	        		minMax.clearStats();
	        		
	            // Zoom level 0 leaves the stats cleared and not complete; above 4 passes true to
	            // calcStats (e.g. zoom 5), while 1 to 4 or negative levels pass false (e.g. zoom
	            // 3).
	            if (yData.getZoomLevel() != 0) {
	            		if (yData.getZoomLevel() > 4) {
	                    minMax.calcStats(true, yData.getData(), yData.getValidDataElementLen(), chanelInfoRecord.getSampleTime_nS());
	            		} else {
	                    minMax.calcStats(false, yData.getData(), yData.getValidDataElementLen(), chanelInfoRecord.getSampleTime_nS());
	            		}
            			minMax.setCalcComplete(true);
	            }
	        }
	     }
    }

    public void setStats(BufferDataStatsFull bufferDataStats) {
        seriesStatistics.setStats(bufferDataStats);
    }

    //=========================================================
    // data handling - General
    // returns value mapped for Y axis
    //
    public double	getMappedData(int idx) {
        // A null array or an out-of-range index is caught and gives -1, so -1 also serves as the
        // failure value.
        try {
            return mappedData[idx];
        } catch (Exception ex) {
            return -1;
        }
    }

    public void invalidateDataMap() {
        if (yData != null) {
            yData.setDataToChart(null);
        }
    }

    //=========================================================
    @Override
    public boolean isEmpty() {
        return (yData.getStartRecNumber() < 0);
    }
}
