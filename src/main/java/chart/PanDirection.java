/*
 * Names the four directions in which a pan can move.
 */
package chart;

public enum PanDirection {
    UP,
    DOWN,
    LEFT,
    RIGHT
}
