/*
 * The two directions a zoom step can take: in or out.
 */
package chart;

public enum ZoomDirection {
    IN,
    OUT
}
