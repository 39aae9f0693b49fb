package eventCanvas;

import javafx.scene.canvas.GraphicsContext;

/**
 * Extra drawing on a chart's data area, done after the traces on every redraw.
 */
public interface ChartCustomDraw {
    void draw(GraphicsContext gc, double width, double height);
}
