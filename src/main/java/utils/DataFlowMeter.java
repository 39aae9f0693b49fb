package utils;

import com.quarch.qc.utils.SimpleTimer;
import com.quarch.qc.utils.TimeUnit;

/**
 * Counts bytes added since startRecording and turns the total into a rate over elapsed seconds.
 */
public class DataFlowMeter {
  private int bytesWindow;
  private int numBytesCounter;
  private MovingStats numBytesPerSeconddAverage;

  private SimpleTimer timer;

  /**
   * Default size of the bytes window
   */
  public DataFlowMeter() {
    // Default window of 1,000,000 bytes.
    this(1000000);
  }

  public DataFlowMeter(int bytesWindow) {
    this.bytesWindow = bytesWindow;

    numBytesCounter = 0;
    timer = new SimpleTimer(TimeUnit.TimeUnits.SECONDS);
    numBytesPerSeconddAverage = new MovingStats();
  }

  public int getBytesWindow() {
    return bytesWindow;
  }

  public void setBytesWindow(int bytesWindow) {
    this.bytesWindow = bytesWindow;
  }

  public int getNumBytesCounter() {
    return numBytesCounter;
  }

  public void addToNumberBytesCounters(int numBytes) {
    numBytesCounter += numBytes;
  }

  public void startRecording() {
    numBytesCounter = 0;
    numBytesPerSeconddAverage.clear();
    timer.start();
  }

  public void stopRecording() {
    timer.stop();
  }

  /**
   * 
   * @param asMBytes if == true output will be in m bytes per second else in bytes per second;
   * 
   * @return average Num of bytes per second since the last call to start
   */
  public int numBytesPerSecond(boolean asMBytes) {
    // Rate is total bytes since start over total seconds, e.g. 5,000,000 bytes in 2 s gives
    // 2,500,000, or 2 with asMBytes (decimal MB, truncated). Each call also feeds the average.
    double elaspedTimeS = timer.elapsedTime();
    double numBytes = numBytesCounter;

    // With zero elapsed time the rate is non-finite, and MovingStats.addValue ignores it.
    double bytesPerSec = numBytes / elaspedTimeS;

    numBytesPerSeconddAverage.addValue(bytesPerSec);

    if (asMBytes) {
      bytesPerSec /= 1000000;
    }

    return (int) bytesPerSec;
  }

  public boolean hasOverflowedWindow() {
    // Only reports; the counter is not reset or capped.
    if (numBytesCounter > bytesWindow) {
      return true;
    } else {
      return false;
    }
  }

  public int averageNumBytesPerSecond(boolean asMBytes) {
    double numBytesSAv = numBytesPerSeconddAverage.mean();

    if (asMBytes) {
      numBytesSAv /= 1000000;
    }

    return (int) numBytesSAv;
  }
}
