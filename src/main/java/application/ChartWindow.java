/*
 * Builds a chart panel for either a file entry or a device entry by loading ChartWindow.fxml,
 * applying ChartWindow.css, adding the loaded AnchorPane as its only child and keeping the FXML
 * controller. Each constructor then hands its source to the controller's linkSource, passing null
 * in the slot of the other source type along with any saved persistent data. The shutdown method
 * reads the stats grid properties from the controller before shutting it down, so a later window
 * can be rebuilt from that returned data.
 */
package application;

import java.io.IOException;
import java.net.URL;

import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//class required to allow addition of interactive chart and stats section windows.
public class ChartWindow extends Pane {

	private static final Logger LOGGER = LoggerFactory.getLogger(ChartWindow.class);
	
	public	AnchorPane										pane;

	private ChartWindowController							chartWindowController;

	public ChartWindow(TreeFileEntry tfe, ChartWindowPersistentData chartWindowPersistentData) {
		
		// In JavaFX, -1 is Region.USE_COMPUTED_SIZE, so the pane sizes itself from its content
		// rather than from fixed bounds.
		this.setMinSize(-1, -1);
		this.setMaxSize(-1, -1);
		this.setPrefSize(-1, -1);
		this.setScaleX(1);
		this.setScaleY(1);

		URL url = this.getClass().getResource("ChartWindow.fxml"); 

        try {
        	FXMLLoader fxmlLoader = new FXMLLoader(url);
        	
			// A default class loader is only set when none exists, so one installed elsewhere is
			// left in place.
			if (FXMLLoader.getDefaultClassLoader() == null) {
				FXMLLoader.setDefaultClassLoader(this.getClass().getClassLoader());
			}

			fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());

        	pane = fxmlLoader.load();
			
			// Set the CSS
			URL urlCSS = this.getClass().getResource("ChartWindow.css");
			this.getStylesheets().add(urlCSS.toExternalForm());
			
			// Add pane to this class,
			this.getChildren().add(pane);
			
			// Store the controller
			chartWindowController = fxmlLoader.getController();
        } catch (IOException exception) {
        	// After a load failure the controller stays null, and the linkSource call that follows
        	// then throws a NullPointerException.
        	LOGGER.error("ChartWindow FXML Load Exception: ", exception);
        }
        
		getChartWindowController().linkSource(tfe, null, chartWindowPersistentData);
	}

	public ChartWindow(TreeDeviceEntry tde, ChartWindowPersistentData chartWindowPersistentData) {
		
		this.setMinSize(-1, -1);
		this.setMaxSize(-1, -1);
		this.setPrefSize(-1, -1);
		this.setScaleX(1);
		this.setScaleY(1);

		URL url = this.getClass().getResource("ChartWindow.fxml"); 

        try {
        	FXMLLoader fxmlLoader = new FXMLLoader(url);
        	
			if (FXMLLoader.getDefaultClassLoader() == null) {
				FXMLLoader.setDefaultClassLoader(this.getClass().getClassLoader());
			}

			fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());

        	pane = fxmlLoader.load();
			
			// Set the CSS
			URL urlCSS = this.getClass().getResource("ChartWindow.css");
			this.getStylesheets().add(urlCSS.toExternalForm());

			this.setMinHeight(this.getMinHeight());
			this.setMinWidth(this.getMinWidth());
			this.setPrefHeight(this.getPrefHeight());
			this.setPrefWidth(this.getPrefWidth());

			// Add pane to this class,
			this.getChildren().add(pane);
			
			// Store the controller
			chartWindowController = fxmlLoader.getController();
        } catch (IOException exception) {
        	LOGGER.error("ChartWindow FXML Load Exception: ", exception);
        }
        
		getChartWindowController().linkSource(null, tde, chartWindowPersistentData);
	}

	public ChartWindowPersistentData shutdown() {
		// The stats grid properties are captured before the controller's own shutdown runs.
		ChartWindowPersistentData retVal = new ChartWindowPersistentData(chartWindowController.getStatsGridProperties());
		
		chartWindowController.shutdown();
		
		return retVal;
	}
	
	public ChartWindowController getChartWindowController() {
		return this.chartWindowController;
	}
	
}
