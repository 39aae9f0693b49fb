package utils;

/**
 * Signed area of one trapezium step between two ordinates spaced dt apart; regions below zero
 * count negative.
 */
public class AreaIntegrator {
  /**
   * Calculate the area of a trapezium
   * 
   * @param d0 the ordinate values of the first point;
   * @param d1 the ordinate values of the second point;
   * @param dt the interval
   * @return the area calculated
   */
  public static double dArea(double d0, double d1, double dt) {
    boolean d0Positive = false;
    boolean d1Positive = false;

    if (d0 > 0) {
      d0Positive = true;
    }

    if (d1 > 0) {
      d1Positive = true;
    }

    double dArea = 0;

    if (d0Positive && d1Positive) {
      // Rectangle of the smaller ordinate plus the triangle above it, e.g. d0=1, d1=3, dt=2 gives
      // 2+2=4.
      if (d0 < d1) {
        dArea = dt * d0;
        dArea += (0.5 * dt * (d1 - d0));
      } else if (d0 > d1) {
        dArea = dt * d1;
        dArea += (0.5 * dt * (d0 - d1));
      } else {
        dArea = dt * d0;
      }
    } else if (!d0Positive && !d1Positive) {
      double d0_abs = -d0;
      double d1_abs = -d1;

      if (d0_abs < d1_abs) {
        dArea = dt * d0_abs;
        dArea += (0.5 * dt * (d1_abs - d0_abs));
      } else if (d0_abs > d1_abs) {
        dArea = dt * d1_abs;
        dArea += (0.5 * dt * (d0_abs - d1_abs));
      } else {
        dArea = dt * d0_abs;
      }

      dArea = -dArea;
    } else if (d0Positive && !d1Positive) {
      // Zero crossing by linear interpolation; d0-d1 is never zero here. For d0=2, d1=-2, dt=1,
      // x=0.5 and the two triangles cancel to 0.
      double x = (dt * d0) / (d0 - d1);

      dArea = 0.5 * x * d0;
      dArea -= (0.5 * (dt - x) * -d1);
    } else {
      double x = (dt * d0) / (d0 - d1);

      dArea = -0.5 * x * -d0;
      dArea += (0.5 * (dt - x) * d1);
    }

    return dArea;
  }
}
