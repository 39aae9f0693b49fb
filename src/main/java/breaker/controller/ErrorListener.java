package breaker.controller;

/**
 * Told of each breaker command the module refused or did not answer.
 */
@FunctionalInterface
public interface ErrorListener {

	void onError(String error);
}
