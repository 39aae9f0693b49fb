package CCS;

import appBase.AboutDialog;

import com.quarch.jfxutils.JavaFXUtilities;

import java.util.Map;
import java.util.Objects;

import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;

/**
 * Creates and displays a dialog containing the currently "defined" device properties.
 */
public class DevicePropertiesDialog {
	private final CCSController ccsController;
	private final CommonConnectionTVEntry selectedRow;
	private Stage stage;
	
	private double prefW;
	private double prefH;	
	
	public DevicePropertiesDialog(CCSController ccsController, CommonConnectionTVEntry selectedRow){
		this.ccsController = ccsController;
		this.selectedRow = selectedRow;
	}
	
	/**
	 * Sizes must be set before buildUI(), which reads them. show() calls this every time, so each
	 * showing builds a new Stage and reads the device properties again.
	 */
	private void initialise() {
		prefW = 300.0;
		prefH = 400.0;
		
		buildUI();
		addListeners();
	}

	private void buildUI() {
		/*
		 * The scene has the same dimensions as the dialog (stage)!
		 */
		AnchorPane anchorPane = new AnchorPane();
		anchorPane.setPrefWidth(prefW);
		anchorPane.setPrefHeight(prefH);
		
		/*
		 * Place a VBox in the anchor pane so that we can arrange our GUI elements vertically.
		 */
		VBox vbox = new VBox();
		vbox.setPadding(new Insets(10.0, 0.0, 0.0, 10.0));
		vbox.setPrefWidth(prefW);
		vbox.setPrefHeight(prefH);
		// The binding makes the box follow the anchor pane when the resizable dialog is resized.
		// The fixed preferred width only sets the starting size.
		vbox.prefWidthProperty().bind(anchorPane.widthProperty());
		
		GridPane gridPane = buildGridPane();		
		vbox.getChildren().add(gridPane);
		gridPane.prefWidthProperty().bind(vbox.widthProperty());
		
		anchorPane.getChildren().add(vbox);
		
		Scene scene = new Scene(anchorPane);
		stage = new Stage();
		
		String title = selectedRow.getSerialNo() + " Details";
		stage.setTitle(title);
		stage.setScene(scene);
		// JavaFX only accepts initOwner and initModality before a stage is first shown. show()
		// keeps that order by building the stage first.
		stage.initOwner(ccsController.stage);
		
		/*
		 * It would be better if there were 20x20, 32x32 and 64x64 size alternatives! 
		 */
      	stage.getIcons().add(new Image(Objects.requireNonNull(AboutDialog.getInstance().getClass().getResourceAsStream("icons/QPS_16x16.png"))));
		stage.setResizable(true);
		stage.initModality(Modality.APPLICATION_MODAL);

		// Closing from the window frame goes through hide(), the same as calling it directly.
		stage.setOnCloseRequest(event -> hide());
		
	}
	
	private GridPane buildGridPane() {
		String serialNumber = selectedRow.getSerialNo();
		DeviceProperties devProperties = new DeviceProperties(serialNumber);
		Map<String, String> deviceProperties = devProperties.getDeviceProperties();
		String partNumber = deviceProperties.get("PartNumber");
		String ipAddress = deviceProperties.get("IP");
		if (ipAddress == null) {
			ipAddress = "";
		}
		String port = deviceProperties.get("Port");
		String stream = deviceProperties.get("Stream");
		String virtualSource = deviceProperties.get("VirtualSource");
		String name = deviceProperties.get("Name");
		
		String processor = deviceProperties.getOrDefault("Processor", "");
		String processorName = "";
		String processorVersion = "";
		// A missing Processor or FPGA reads as empty (virtual devices list neither). The text splits at the first comma: "X,1.2" gives name "X" and version "1.2". With
		// no comma both parts stay empty.
		int commaIndex = processor.indexOf(",");
		if (commaIndex != -1) {
			processorName = processor.substring(0, commaIndex);
			processorVersion = processor.substring(commaIndex + 1);
		}

		String fpga = deviceProperties.getOrDefault("FPGA", "");
		String fpgaName = "";
		String fpgaVersion = "";
		commaIndex = fpga.indexOf(",");
		if (commaIndex != -1) {
			fpgaName = fpga.substring(0, commaIndex);
			fpgaVersion = fpga.substring(commaIndex + 1);
		}
		
		String netBIOS = deviceProperties.get("NBName");
		if (netBIOS == null) {
			netBIOS = "";
		}
		
		GridPane gridPane = new GridPane();
		gridPane.setPrefWidth(prefW);
		gridPane.setPadding(new Insets(10.0, 00.0, 00.0, 00.0));
		gridPane.setHgap(10.0);
		gridPane.setVgap(10.0);
		
		/*
		 * Set-up the column width constraints for the grid pane.
		 */
		ColumnConstraints nameCol = new ColumnConstraints();
		// The two percentages add to 100, so the columns share the whole grid width.
		nameCol.setPercentWidth(30.0);
		
		ColumnConstraints valueCol = new ColumnConstraints();
		valueCol.setPercentWidth(70.0);

		gridPane.getColumnConstraints().addAll(nameCol, valueCol);
		
		/*
		 * Serial Number
		 */
		gridPane.add(new Label("Serial Number"), 0, 0);
		gridPane.add(new Label(serialNumber), 1, 0);
		
		/*
		 * Part Number
		 */
		gridPane.add(new Label("Part Number"), 0, 1);
		gridPane.add(new Label(partNumber), 1, 1);
		
		/*
		 * Unit name
		 */
		gridPane.add(new Label("Name"), 0, 2);
		gridPane.add(new Label(name), 1, 2);
		
		/*
		 * Processor
		 */
		gridPane.add(new Label("Processor"), 0, 3);
		
		gridPane.add(new Label("   Name"), 0, 4);
		gridPane.add(new Label(processorName), 1, 4);

		gridPane.add(new Label("   Version"), 0, 5);
		gridPane.add(new Label(processorVersion), 1, 5);
		
		/*
		 * FPGA
		 */
		gridPane.add(new Label("FPGA"), 0, 6);
		
		gridPane.add(new Label("   Name"), 0, 7);
		gridPane.add(new Label(fpgaName), 1, 7);
		
		gridPane.add(new Label("   Version"), 0, 8);
		gridPane.add(new Label(fpgaVersion), 1, 8);

		/*
		 * IP Address
		 */
		gridPane.add(new Label("IP Address"), 0, 9);
		gridPane.add(new Label(ipAddress), 1, 9);
		
		/*
		 * NetBIOS name
		 */
		gridPane.add(new Label("NetBIOS"), 0, 10);
		gridPane.add(new Label(netBIOS), 1, 10);
		
		return gridPane;
	}

	private void addListeners() {
	}
	
	public void hide(){
		stage.hide();
	}
	
	public void show(){
		/*
		 * Build the dialog before showing it.
		 */
		initialise();
		
		// Positioning comes after show() because the stage width is only settled once the scene is
		// laid out and shown.
		stage.show();
		
		positionRelativeToCCS();
	}

	private void positionRelativeToCCS() {
		Screen ccsScreen = JavaFXUtilities.stageScreen(ccsController.stage);
		double ccsScreenW = ccsScreen.getBounds().getWidth();
		int ccsScreenIndex = JavaFXUtilities.screenIndex(ccsScreen);
		
		double ccsX = ccsController.stage.getX();
		double ccsY = ccsController.stage.getY();
		double ccsW = ccsController.stage.getWidth();
		
		/*
		 * When running with multiple screens we need the total width.
		 * Note that Screen::getVisualBounds() can also be used to determine the RHS of the screen.
		 */
		ObservableList<Screen> screens = Screen.getScreens();
		
		// This adds the widths of all screens listed before the CCS screen. rhsW then measures
		// from the CCS left edge to the right edge of its screen when screens sit side by side in
		// list order. Example: two 1920-wide screens, with CCS on index 1 at x 2000, give 3840 -
		// 2000 = 1840.
		for (int i = 0; i < ccsScreenIndex; i++) {
			Screen screen = screens.get(i);
			ccsScreenW += screen.getBounds().getWidth();
		}
		
		double rhsW = ccsScreenW - ccsX;
		
		double thisX;
		double thisY;
		
		/*
		 * Position this dialog just to the RHS of the CCS window
		 * if it can fit. Otherwise position so that there is the same gap on both sides
		 * of this dialog i.e. it is centred in relation to CCS when shown fully in-front.
		 */
		double thisW = stage.getWidth();
		
		double sumW = ccsW + thisW;
		
		// With ccsW 800 and a 300-wide dialog, 1100 < 1840, so the dialog sits at ccsX + 800 with
		// the same top.
		if (sumW < rhsW) {
			thisX = ccsX + ccsW;
			thisY = ccsY;
		} else {
			/*
			 * Place this dialog in the centre of the CCS window and slightly lower.
			 */
			double halfGapW = (ccsW - thisW) / 2.0;
			thisX = ccsX + halfGapW;
			thisY = ccsY + 54.0;
			
		}
		
		stage.setX(thisX);
		stage.setY(thisY);
	}
}
