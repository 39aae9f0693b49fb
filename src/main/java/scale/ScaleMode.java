package scale;

import java.util.Arrays;
import java.util.Optional;

/**
 * FIT_TO_ALL_TIME_LIMITS scales each axis to the values of the whole recording (the timeline's),
 * FIT_TO_LOCAL_LIMITS to the values in the window shown.
 */
public enum ScaleMode {
    FIT_TO_ALL_TIME_LIMITS,
    FIT_TO_LOCAL_LIMITS;

    public static Optional<ScaleMode> fromString(String text) {
        return Arrays.stream(values()).filter(mode -> mode.toString().equals(text)).findFirst();
    }
}
