package application;

/**
 * Marks the holder of the streaming preferences; no caller reaches it through this type.
 */
public interface StreamingPreferences {
}
