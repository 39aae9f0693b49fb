package location;

/**
 * MAXIMIZED shows the whole vertical range; FRACTION shows a part of it given as fractions.
 */
public enum VerticalLocationMode {
    MAXIMIZED,
    FRACTION
}
