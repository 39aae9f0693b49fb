/*
 * Reads and rewrites window.properties in a recording folder, reading the file again on every
 * call. The range check compares the stored start and end with the record span read from
 * data000.dat. The update replaces only the start and end, so every other key in the file is
 * written back unchanged.
 */
package FileIO;

import FileIndex.RecordingMetaData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.time.format.DateTimeParseException;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A recording's window.properties: the chart window's start and end (ISO-8601 durations from the recording
 * start) plus the scale, bounds and cursor settings stored beside them.
 */
public class WindowProperties
{
    private static final Logger LOGGER = LoggerFactory.getLogger(WindowProperties.class);
    private static final String FILE_NAME = "window.properties";
    private static final String START_KEY = "window.start";
    private static final String END_KEY = "window.end";
    private static final String COMMENT = "Times are ISO-8601 duration format PnDTnHnMn.nS";

    private final File recDir;

    public WindowProperties(File recDir)
    {
        this.recDir = recDir;
    }

    /**
     * The text goes to File, which drops a trailing separator, so the separator does no harm.
     */
    public WindowProperties(String recDirWithSeparator)
    {
        this(new File(recDirWithSeparator));
    }

    private Properties load()
    {
        Properties p = new Properties();
        File f = new File(recDir, FILE_NAME);
        // A missing file or a read error gives an empty set, so every key then reads as absent.
        if (f.exists())
        {
            try (FileInputStream in = new FileInputStream(f))
            {
                p.load(in);
            }
            catch (IOException e)
            {
                LOGGER.error("Failed to read {}", f, e);
            }
        }
        return p;
    }

    /**
     * True when the stored window lies inside the recording's time span (from data000.dat).
     */
    public boolean isStartEndTimesInTimelineRange()
    {
        Properties p = load();
        String start = p.getProperty(START_KEY);
        String end = p.getProperty(END_KEY);
        RecordingMetaData rmd = new RecordingMetaData(new File(recDir, "data000.dat"));
        // A missing start or end, or metadata that cannot be read, counts as out of range.
        if (start == null || end == null || !rmd.read())
            return false;
        try
        {
            long start_nS = Duration.parse(start).toNanos();
            long end_nS = Duration.parse(end).toNanos();
            // For header version -1 the period is deviceAverage, used here directly as
            // nanoseconds. Other versions give microseconds, so 100 uS becomes 100,000 nS.
            long dt_nS = rmd.deviceHeaderVersion == -1 ? rmd.deviceAverage : rmd.deviceSamplePeriod_uS * 1000L;
            // Example: records 0..999 at dt 100,000 nS span 0..99,900,000 nS. A window of PT0.05S
            // to PT0.09S, which is 50,000,000..90,000,000 nS, passes.
            return start_nS >= rmd.firstRecordNumber * dt_nS && end_nS <= rmd.lastRecordNumber * dt_nS
                    && start_nS <= end_nS;
        }
        catch (DateTimeParseException | ArithmeticException e)
        {
            return false;
        }
    }

    /**
     * Sets the window to start..end (uS), keeping the other settings; false when the file cannot be written.
     */
    public boolean updateWindowPropertiesToMatchTimeline(long start_uS, long end_uS, int dt_uS)
    {
        Properties p = load();
        p.setProperty(START_KEY, Duration.ofNanos(start_uS * 1000L).toString());
        // The end is raised to at least one sample after the start. Example: start 500 uS, end 400
        // uS and dt 100 uS store PT0.0005S to PT0.0006S.
        p.setProperty(END_KEY, Duration.ofNanos(Math.max(end_uS, start_uS + dt_uS) * 1000L).toString());
        try (FileOutputStream out = new FileOutputStream(new File(recDir, FILE_NAME)))
        {
            // store rewrites the whole file, including the keys that load read back, with COMMENT
            // as its header comment.
            p.store(out, COMMENT);
            return true;
        }
        catch (IOException e)
        {
            LOGGER.error("Failed to write window properties in {}", recDir, e);
            return false;
        }
    }
}
