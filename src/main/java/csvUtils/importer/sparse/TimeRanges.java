package csvUtils.importer.sparse;

import application.Globals;

import com.quarch.qc.utils.TimeUnit;

import dataSource.StreamSource;

/**
 * The time span of the open recording and that of the custom channel values in a CSV file, for the
 * sparse channel importer's time range fields.
 */
public class TimeRanges {
    private TimeUnit recordingStartTime = new TimeUnit(0, "nS");
    private TimeUnit recordingEndTime = new TimeUnit(0, "nS");
    private TimeUnit customChannelsStartTime = new TimeUnit(0, "nS");
    private TimeUnit customChannelsEndTime = new TimeUnit(0, "nS");

    /**
     * Takes the first and last record times of the current stream source; 0 when there is none.
     */
    public void setRecordingStartEndTimes() {
        StreamSource streamSource = Globals.STREAM_CONTROL_PROPERTIES.getStreamSource();
        if (streamSource == null)
            return;
        long dt_nS = streamSource.getSamplePeriod_nS();
        recordingStartTime = new TimeUnit((double) streamSource.getFirstRecordNumber() * dt_nS, "nS");
        recordingEndTime = new TimeUnit((double) streamSource.getLastRecordNumber() * dt_nS, "nS");
    }

    public void setCustomChannelsStartEndTimes(long minTime, long maxTime, String units) {
        customChannelsStartTime = new TimeUnit(minTime, units);
        customChannelsEndTime = new TimeUnit(maxTime, units);
    }

    public TimeUnit getRecordingStartTime() {
        return recordingStartTime;
    }

    public TimeUnit getRecordingEndTime() {
        return recordingEndTime;
    }

    public TimeUnit getCustomChannelsStartTime() {
        return customChannelsStartTime;
    }

    public TimeUnit getCustomChannelsEndTime() {
        return customChannelsEndTime;
    }
}
