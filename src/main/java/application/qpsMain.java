package application;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

import javafx.application.Application;
import javafx.scene.control.Control;

import utils.CommonFiles;

/**
 * The program's entry point. It launches the JavaFX application {@link qpsMainLaunch}; the
 * application stylesheets (application.css, ChartWindow.css) are resolved against this class.
 */
public class qpsMain {

	public static void main(String[] args) {
		// Read by log4j2.xml, before the first logger is made, to put QPS.log in the per-user log
		// directory.
		System.setProperty("qps.logDir", CommonFiles.getLoggingDirectory().getPath());
		// The JavaFX thread inherits this loader.
		Thread.currentThread().setContextClassLoader(new ModenaResourceLoader(Thread.currentThread().getContextClassLoader()));
		Application.launch(qpsMainLaunch.class, args);
	}

	/**
	 * The user-agent stylesheet (appBase/AppStyleSheet.css) imports Modena, which JavaFX looks up
	 * through the context class loader. When javafx.controls is a named module its Modena files
	 * are not visible to class loaders, so this loader reads them from the javafx.controls jar.
	 */
	private static final class ModenaResourceLoader extends ClassLoader {

		private static final String MODENA_PATH = "com/sun/javafx/scene/control/skin/modena/";

		ModenaResourceLoader(ClassLoader parent) {
			super(parent);
		}

		@Override
		public URL getResource(String name) {
			URL url = super.getResource(name);
			if (url != null || !name.startsWith(MODENA_PATH)) {
				return url;
			}
			URL controlsLocation = Control.class.getProtectionDomain().getCodeSource().getLocation();
			if (controlsLocation == null || !controlsLocation.getPath().endsWith(".jar")) {
				return null;
			}
			try {
				return URI.create("jar:" + controlsLocation + "!/" + name).toURL();
			} catch (MalformedURLException | IllegalArgumentException e) {
				return null;
			}
		}
	}
}
