package application;

/**
 * This QPS process, as QIS is told about it ($addQPSInstance).
 */
public class QPSProcess {

	private final ProcessHandle processHandle = ProcessHandle.current();

	public long pid() {
		return processHandle.pid();
	}
}
