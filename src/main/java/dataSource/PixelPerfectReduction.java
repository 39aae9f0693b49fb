/*
 * Reduces a buffer of doubles to four-value stripes for plotting. Each getNextPPStripe call uses
 * up one band of samples from the current offset and returns that band's first, minimum, maximum
 * and last value, feeding the same samples to the caller's stats object. One initialise fixes the
 * band size. The other takes a fractional zoom and mixes floor and ceiling band sizes so the
 * average band length follows the zoom. An initialise must run before stripes are read; null
 * signals the buffer is used up, and the returned array is reused on each call.
 */
package dataSource;

public class PixelPerfectReduction {

    double [] data;
	int dataLength;
    double reqDataPoints;

	/**
	 * Start record number of the source buffer, clamped to zero if negative.
	 */
	long start;

    /**
     * bandOffset indexes the next unread sample in data; bandIdx is how far into a band that
     * sample already lies, so only bandSize - bandIdx samples remain in the current band.
     */
    int bandIdx, bandOffset;

    private int bandSize;
    private int lowerBandSize;
    private int upperBandSize;

    public static final int stripeLength = 4;

    BufferDataStats bufferDataStats = null;

    /**
     * In stacked mode, the number of upper-size bands still to hand out before switching to the
     * lower size.
     */
    private int useUpperBandCount;

    private boolean stackUppderBandsToLHS = false;


    /**
     * These totals let updateBandSize choose floor or ceiling band sizes so the running sum of
     * band sizes tracks the running sum of the zoom.
     */
    private double reqZoom;
    private double zoomTotaliser;
    private int bandSizeTotaliser;


    /**
     * Setting the upper and lower sizes to -1 makes updateBandSize return this fixed bandSize on
     * every stripe.
     */
    public void initialise(SourceDataBuffer_double sdb, int bandSize, boolean normaliseStart, BufferDataStats bufferDataStats) {

        upperBandSize = -1; lowerBandSize = -1;
        this.bandSize = bandSize;
        commonInit(sdb, bandSize, normaliseStart, bufferDataStats);
    }


    public void initialise(SourceDataBuffer_double sdb, int reqDataLength, double zoom, boolean normaliseStart, BufferDataStats bufferDataStats) {

        this.reqZoom = zoom;
        this.zoomTotaliser = 0;
        this.bandSizeTotaliser = 0;

        // A whole-number zoom gives equal lower and upper sizes, so every band has that size.
        lowerBandSize = (int)Math.floor(zoom);
        upperBandSize = (int)Math.ceil(zoom);
        dataLength = sdb.getValidDataElementLen();
        // Integer division happens before widening; e.g. 800 requested values give 200 stripes.
        reqDataPoints = reqDataLength / stripeLength;

        if(stackUppderBandsToLHS) {

            // achieve the requested zoom of "zoom" by stacking all size "upperBandSize" on
            // the left hand side, and all size "lowerBandSize" at the right-hand side

            int remainder = (int)(dataLength - reqDataPoints * lowerBandSize);

            if (remainder <= 0) {
                useUpperBandCount = 0;
                bandSize = lowerBandSize;
            } else {
                useUpperBandCount = (int) Math.ceil((double)remainder / upperBandSize);
                bandSize = upperBandSize;
            }
        } else {

            // achieve the requested zoom of "zoom" by an even averaging process
            // alternate

            bandSize = lowerBandSize;
        }

        bandOffset = 0;
        commonInit(sdb, bandSize, normaliseStart, bufferDataStats);
    }

    /**
     * With normaliseStart, bands align to absolute record numbers: start 1003 with band size 10
     * gives bandIdx 3, so the first band covers 7 samples and the next begins at record 1010.
     */
    private void commonInit(SourceDataBuffer_double sdb, int bandSize, boolean normaliseStart, BufferDataStats bufferDataStats) {

    	data = sdb.getData();
    	dataLength = sdb.getValidDataElementLen();

        this.bufferDataStats = bufferDataStats;

    	if (sdb.getStartRecNumber() < 0) start = 0; else start = sdb.getStartRecNumber();

    	bandOffset = 0;
        if (normaliseStart)
            bandIdx = (int) (start % bandSize);
        else
            bandIdx = 0;

        localMinMax.clearAll();
    }


	private double [] retVal = new double [stripeLength];
    private final BufferDataStatsMinMax localMinMax = new BufferDataStatsMinMax();


    public double [] getNextPPStripe(final long sampleTime_nS) {

    	boolean needGTE_4 = true;


        // is there sufficient data for processing?

    	if (bandOffset + bandIdx >= dataLength) return null;

    	bandSize = updateBandSize();

    	if (bandIdx > 0) {

            // Example: band size 10 with bandIdx 7 leaves 3 samples, which are copied raw and
            // padded into the four slots.
            if ((bandSize - bandIdx) <= stripeLength) {

                getDataLT_4(retVal, bandSize - bandIdx);

                // Stats are taken over the four padded values, so repeated entries are counted
                // again.
                bufferDataStats.calcStats(true, retVal, 0, retVal.length, sampleTime_nS);

                bandOffset = bandSize - bandIdx;
                bandIdx = 0;
                needGTE_4 = false;
            } else {
    			needGTE_4 = true;
    		}
    	}


    	if (needGTE_4) {

            // dashBandSize is the part of the current band still unread; endOffset is clamped so a
            // short final band stops at the end of the valid data.
            int dashBandSize = bandSize - bandIdx;
            int endOffset = bandOffset + dashBandSize;
            if (endOffset > dataLength) endOffset = dataLength;

    		if ((endOffset - bandOffset) >= stripeLength) {

        		// Stripe layout here: [0] first sample of the band, [1] minimum, [2] maximum, [3] last
        		// sample of the band.
        		retVal[0] = data[bandOffset];

                // -0.0 == 0.0 is true, so this assignment turns a negative zero into positive
                // zero.
                if (retVal[0] == 0.0) {
                    retVal[0] = 0.0;
                }

                // Cleared every stripe so that the min and max describe only this band.
                localMinMax.clearAll();

                bufferDataStats.calcStats(true, data,   bandOffset, Integer.min(endOffset - bandOffset, dashBandSize), sampleTime_nS);
                localMinMax.calcStats(true, data,   bandOffset, Integer.min(endOffset - bandOffset, dashBandSize), sampleTime_nS);

                retVal[1] = localMinMax.min;
                retVal[2] = localMinMax.getMax();
                retVal[3] = data[bandOffset + Integer.min(endOffset - bandOffset, dashBandSize) - 1];

                // The advance ignores the clamp, so a clamped final band pushes bandOffset past
                // dataLength and the next call returns null.
                bandOffset += bandSize - bandIdx;
            	bandIdx = 0;

            } else {

                // Fewer than four samples remain, so they are copied raw instead of reduced.
                getDataLT_4(retVal, endOffset  - bandOffset);

                bufferDataStats.calcStats(true, retVal, 0, retVal.length, sampleTime_nS);

                bandOffset += endOffset  - bandOffset;
            	bandIdx = 0;
            }
    	}

        return retVal;
    }

    /**
     * Example of the alternating mode with zoom 2.5: the totals give band sizes 2, 3, 2, 3, which
     * average 2.5.
     */
    private int updateBandSize() {

        if(upperBandSize == -1) {
            return bandSize;
        }

        // achieve the requested zoom of "zoom" by stacking all size "upperBandSize" on
        // the left hand side, and all size "lowerBandSize" at the right-hand side

        if(stackUppderBandsToLHS) {
            if (useUpperBandCount <= 0) {
                return lowerBandSize;
            } else {
                useUpperBandCount--;
                return upperBandSize;
            }
        }

        // achieve the requested zoom of "zoom" by an even averaging process
        // alternate

        int retBand;

        if(zoomTotaliser > bandSizeTotaliser) {
            retBand = upperBandSize;
        } else {
            retBand = lowerBandSize;
        }

        bandSizeTotaliser += retBand;
        zoomTotaliser += reqZoom;

        return retBand;
    }



	/**
	 * Double.MIN_VALUE, the smallest positive double, marks empty slots, which are then filled
	 * from the slot before. For example, two samples a and b give [a, a, b, b], and one sample
	 * fills all four slots with a. An out-of-range read is swallowed, so the remaining slots also
	 * take earlier values.
	 */
	private double [] getDataLT_4(double [] dArr, int availableData) {

        dArr[1] = Double.MIN_VALUE;
        dArr[2] = Double.MIN_VALUE;
        dArr[3] = Double.MIN_VALUE;
        dArr[0] = data[bandOffset];

        try {
            switch (availableData) {
                case 2:
                    dArr[2] = data[bandOffset + 1];
                    break;
                case 3:
                    dArr[1] = data[bandOffset + 1];
                    dArr[2] = data[bandOffset + 2];
                    break;
                case 4:
                    dArr[1] = data[bandOffset + 1];
                    dArr[2] = data[bandOffset + 2];
                    dArr[3] = data[bandOffset + 3];
                    break;
            }
        } catch (IndexOutOfBoundsException e) {
        }

        // fill unset entries with the preceding value
        for(int i=1; i<dArr.length; i++) {
            if(dArr[i] == Double.MIN_VALUE) {
                dArr[i] = dArr[i-1];
            }
        }

        return (dArr);
    }


    /**
     * Writes the four stripe values to lhsBuffer starting at lhsIndex. The increments change only
     * the local copy, so the caller must advance its own index by four.
     */
    public static void stripeToBufferListData(double[] lhsBuffer, int lhsIndex, int channel, double[] stripe) {
        lhsBuffer[lhsIndex] = stripe[0];
        lhsIndex++;
        lhsBuffer[lhsIndex] = stripe[1];
        lhsIndex++;
        lhsBuffer[lhsIndex] = stripe[2];
        lhsIndex++;
        lhsBuffer[lhsIndex] = stripe[3];
    }
}
