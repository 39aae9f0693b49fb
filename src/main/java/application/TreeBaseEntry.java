package application;

/**
 * An open source (a device or a recording) of the main window, with the window state kept for it
 * while it is closed.
 */
public abstract class TreeBaseEntry {

	/**
	 * The window state saved when the window was last shut down, null until then.
	 */
	public ChartWindowPersistentData chartWindowPersistentData = null;

	/**
	 * The chart window showing this source, null until it is opened.
	 */
	public ChartWindow win = null;
}
