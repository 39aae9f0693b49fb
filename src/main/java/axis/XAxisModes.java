package axis;

/**
 * How x-axis times are shown: ABSOLUTE from the start of the recording, RELATIVE from the start
 * of the window shown.
 */
public enum XAxisModes {
    ABSOLUTE,
    RELATIVE
}
