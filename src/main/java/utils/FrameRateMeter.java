/*
 * Measures the JavaFX pulse rate. On each frame, the AnimationTimer handler converts the gap since
 * the previous frame into frames per second, publishes it on the static fps property, and adds it
 * to a running mean that is printed every 100 frames. All state is static, so each call to
 * startFrameRateMeter starts another timer that writes to the same fields.
 */
package utils;

import javafx.animation.AnimationTimer;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;

public class FrameRateMeter {
  private static long frameTime = 0;
  public static DoubleProperty fps = new SimpleDoubleProperty(0.0);

  private static MovingStats fpsAverage = new MovingStats();

  private static int outputCounter = 0;

  public static void startFrameRateMeter() {
    // AnimationTimer timestamps share the System.nanoTime time base, so the first frame's gap is
    // measured from this call.
    frameTime = System.nanoTime();

    AnimationTimer frameRateMeter = new AnimationTimer() {

      @Override
      public void handle(long now) {
        long oldFrameTime = frameTime;
        frameTime = now;
        long elapsedNanos = now - oldFrameTime;
        long elapsedNanosPerFrame = elapsedNanos;
        double frameRate = 1_000_000_000.0 / elapsedNanosPerFrame; // as Hz
        fps.set(frameRate);

        fpsAverage.addValue(frameRate);

        outputCounter++;

        if ((outputCounter % 100) == 0) {
          System.out.println("average fps: " + fpsAverage.mean());
        }

      }
    };

    frameRateMeter.start();
  }
}
