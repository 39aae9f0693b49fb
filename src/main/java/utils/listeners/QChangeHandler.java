package utils.listeners;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps a list of listeners and tells each of them of a change.
 */
public class QChangeHandler<T> {

	private final List<QChangeListener<T>> listeners = new CopyOnWriteArrayList<>();

	public void addListener(QChangeListener<T> listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeListener(QChangeListener<T> listener) {
		listeners.remove(listener);
	}

	public void fire(T change) {
		for (QChangeListener<T> listener : listeners) {
			listener.changedSimple(change);
		}
	}
}
