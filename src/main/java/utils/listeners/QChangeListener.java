package utils.listeners;

/**
 * Told of each change fired by a {@link QChangeHandler}.
 */
public interface QChangeListener<T> {

	void changedSimple(T change);
}
