/*
 * Keeps a running count, min, max, sum and sum of squares, so mean and rms are available without
 * storing any samples. Built with a dt, it also uses an inner Integral to add up the trapezium
 * area between consecutive finite values through AreaIntegrator.dArea. That area uses prevValue
 * and currValue, which addValue shifts before passing the value on. combine merges another
 * instance's totals into this one, and the setters overwrite individual totals directly.
 */
package utils;

//Supports running stats to avoid storage

public class MovingStats {
  private long count;
  private double min;
  private double max;
  private double sum;
  private double sumSqs;

  private double prevValue;
  private double currValue;

  /**
   * Only the dt constructor creates an Integral; the other constructors leave it null.
   */
  private boolean calculateIntegral;
  private final Integral integral;
  private double dt;

  public MovingStats() {
    count = 0;
    min = Double.NaN;
    max = Double.NaN;
    sum = 0.0;
    sumSqs = 0.0;

    prevValue = Double.NaN;
    currValue = Double.NaN;

    calculateIntegral = false;
    integral = null;
    dt = 0;
  }

  public MovingStats(double value) {
    count = 1;
    min = value;
    max = value;
    sum = value;
    sumSqs = value * value;

    prevValue = Double.NaN;
    currValue = value;

    calculateIntegral = false;
    integral = null;
    dt = 0;
  }

  public MovingStats(double dt, boolean filterOutNegativeValues) {
    count = 0;
    min = Double.NaN;
    max = Double.NaN;
    sum = 0.0;
    sumSqs = 0.0;

    prevValue = Double.NaN;
    currValue = Double.NaN;

    calculateIntegral = true;
    integral = new Integral();

    integral.setFilterOutNegativeValues(filterOutNegativeValues);

    this.dt = dt;
  }

  public MovingStats(MovingStats object) {
    count = object.count;
    min = object.min;
    max = object.max;
    sum = object.sum;
    sumSqs = object.sumSqs;

    prevValue = object.prevValue;
    currValue = object.currValue;

    calculateIntegral = object.calculateIntegral;
    integral = (object.integral == null) ? null : new Integral(object.integral);
    dt = object.dt;
  }

  public double integral() {
    // A single sample has no pair to integrate, so the area is a flat strip of height min over one
    // dt. For example, 2.0 with dt 0.5 gives 1.0.
    if ((count == 1) && (dt != 0)) {
      return AreaIntegrator.dArea(min, min, dt);
    } else {
      return integral.getIntegral();
    }
  }

  public void clear() {
    count = 0;
    min = Double.NaN;
    max = Double.NaN;
    sum = 0.0;
    sumSqs = 0.0;

    prevValue = Double.NaN;
    currValue = Double.NaN;

    if (calculateIntegral) {
      // Only the accumulated area is reset; the negative-value flag and dt are kept.
      integral.integral = 0.0;
    }
  }

  public void addValue(double value) {
    // Only process finite values

    if (!Double.isFinite(value)) {
      return;
    }

    // These fields are shifted before the Integral sees the value, so its prevValue is the sample
    // before this one.
    prevValue = currValue;
    currValue = value;

    // Increment count

    this.count++;

    // Check if new minimum

    if (Double.isNaN(min)) {
      min = value;
    } else if (value < min) {
      min = value;
    }

    // Check if new maximum

    if (Double.isNaN(max)) {
      max = value;
    } else if (value > max) {
      max = value;
    }

    // Increment sums

    sum += value;
    sumSqs += (value * value);

    // Add value to area integral

    if (calculateIntegral) {
      integral.addValue(value);
    }
  }

  public void subtractValue(double value) {
    // This records the negated value as a new sample and does not remove an earlier one;
    // subtracting 3 adds -3 and increments count.
    addValue(-value);
  }

  public long count() {
    return count;
  }

  public double min() {
    return min;
  }

  public double max() {
    return max;
  }

  public double mean() {
    if (count == 0) {
      return Double.NaN;
    } else {
      return sum / count;
    }
  }

  /**
   * An empty instance gives an rms of 0.0, while mean gives NaN.
   */
  public double rms() {
    if (count == 0) {
      return 0.0;
    } else {
      return Math.sqrt(sumSqs / count);
    }
  }

  public double sum() {
    return sum;
  }

  public double sumSqs() {
    return sumSqs;
  }

  public void combine(MovingStats movingStats) {
    count += movingStats.count;
    // NaN marks a side with no samples, so its min or max is replaced by the other side's.
    min = Double.isNaN(min) ? movingStats.min
        : (Double.isNaN(movingStats.min) ? min : Math.min(min, movingStats.min));
    max = Double.isNaN(max) ? movingStats.max
        : (Double.isNaN(movingStats.max) ? max : Math.max(max, movingStats.max));
    sum += movingStats.sum;
    sumSqs += movingStats.sumSqs;

    // The last pair is taken from the argument, so the next addValue integrates from the
    // argument's last value.
    prevValue = movingStats.prevValue;
    currValue = movingStats.currValue;

    // The areas are added only when both sides have an Integral; otherwise this side's area stays
    // as it is.
    if ((integral != null) && (movingStats.integral != null)) {
      integral.combine(movingStats.integral);
    }
  }

  public void setCount(long count) {
    this.count = count;
  }

  public void countIncrement(int n) {
    count += n;
  }

  public void countDecrement(int n) {
    count -= n;
  }

  public void setMin(double min) {
    this.min = min;
  }

  public void setMax(double max) {
    this.max = max;
  }

  public void setSum(double sum) {
    this.sum = sum;
  }

  public void setSumSqs(double sumSqs) {
    this.sumSqs = sumSqs;
  }

  public void setCalculateIntegral(boolean calculateIntegral) {
    this.calculateIntegral = calculateIntegral;
  }

  public void setDt(double dt) {
    this.dt = dt;
  }

  private class Integral {
    private double integral;

    private boolean filterOutNegativeValues = false;

    public Integral() {
      integral = 0.0;
    }

    public Integral(Integral object) {
      integral = object.integral;
      filterOutNegativeValues = object.filterOutNegativeValues;
    }

    public double getIntegral() {
      return integral;
    }

    public boolean isFilterOutNegativeValues() {
      return filterOutNegativeValues;
    }

    public void setFilterOutNegativeValues(boolean filterOutNegativeValues) {
      this.filterOutNegativeValues = filterOutNegativeValues;
    }

    public void addValue(double value) {
      // Can't calculate integral if value doesn't exist

      if (!Double.isFinite(prevValue) || !Double.isFinite(currValue)) {
        return;
      }

      // Here value equals currValue. For example, with prev 1, value 3 and dt 2, the area is 2×1 +
      // 0.5×2×2 = 4.
      double dArea = dArea(prevValue, value);
      integral += dArea;
    }

    private double dArea(double d0, double d1) {
      return AreaIntegrator.dArea(d0, d1, dt);
    }

    public void combine(Integral integral2) {
      integral += integral2.integral;
    }
  }
}
