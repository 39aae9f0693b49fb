/*
 * Builds the Triggering tab for one device: it loads the layout from FXML, wires the trigger-out
 * mode choice box to the device, and fills the threshold trigger grid with the trigger tables that
 * suit the device's identity. The constructor order matters, because the FXML controller must
 * exist before initLiveConnection fills and binds the choice box, and the tables are created
 * afterwards and added to the grid one per row. For PPM devices two tables are built, and
 * setVisible uses the device's output mode to pick which one is shown and returned by
 * getTriggeringTable. onSetToDefaultState refreshes the choice box and every table that was built,
 * and dataAvailableCallback passes streamed data to the auto-annotation control.
 */
package application.chartWindow.tabPanes;

import command.DeviceResponseObject;

import application.ChartWindowController;
import application.chartWindow.tabPanes.base.TabContent;
import application.chartWindow.tabPanes.controls.ChoiceBoxControl;
import application.chartWindow.tabPanes.controls.autoanno.TriggerAutoAnnoControl;
import application.chartWindow.tabPanes.validators.PAMTriggerLevelTextFieldValidator;
import application.chartWindow.tabPanes.validators.PPMTriggerLevelTextFieldValidator;
import application.chartWindow.tabPanes.validators.TextFieldValidator;

import dataSource.SourceDataGroupList;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.Node;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.Priority;

import device.deviceXML.Feature;
import device.deviceXML.Features;
import device.deviceXML.Identity;
import device.deviceXML.ParamList;
import device.virtualDevice.VirtualDevice;

/**
 * Triggering tab
 *		Trigger out
 * 		Threshold Triggering 
 */
public final class TriggeringTabPane implements TabContent {

	private final ChartWindowController chartWindowController;
	private final VirtualDevice virtualDevice;
	/**
	 * Controller injected by the FXMLLoader; every access to the tab's nodes goes through it.
	 */
	private TriggeringTabPaneUI controller;

	private ChoiceBoxControl triggerOutActionChoiceBoxControl;
	private TriggeringTable triggeringTable_ppm_3v3;
	private TriggeringTable triggeringTable_ppm_5v;
	private TriggeringTable triggeringTable_pam_digitals;
	/**
	 * Table returned by getTriggeringTable. For PPM devices it points at whichever of the two PPM
	 * tables setVisible last made visible, and it stays null when no identity branch creates it,
	 * as for breaker measure devices.
	 */
	private TriggeringTable triggeringTable;
	private TriggerAutoAnnoControl triggerAutoAnnoControl;

	public TriggeringTabPane( ChartWindowController chartWindowController, VirtualDevice virtualDevice ) {
		this.chartWindowController = chartWindowController;
		this.virtualDevice = virtualDevice;

		// load the definition from the FXML file
		URL url = RecordingTabPane.class.getResource( "/application/chartWindow/tabPanes/TriggeringTabPaneUI.fxml" );
		FXMLLoader fxmlLoader = new FXMLLoader();
		// Only sets a class loader when none is installed, so one already chosen elsewhere is
		// kept.
		if ( FXMLLoader.getDefaultClassLoader() == null )
			FXMLLoader.setDefaultClassLoader( getClass().getClassLoader() );

		fxmlLoader.setLocation( url );
		fxmlLoader.setBuilderFactory( new JavaFXBuilderFactory() );

		try ( InputStream fxmlStream = url.openStream() ) {
			fxmlLoader.load( fxmlStream );
			controller = fxmlLoader.getController();
		} catch ( IOException e ) {
			// A missing or unreadable layout leaves the tab unusable, so the checked exception is
			// rethrown unchecked.
			throw new RuntimeException( e );
		}

		// Runs before the tables are built because it needs the injected choice box and reads its
		// current value.
		initLiveConnection();

		// Background color of the titled panes container
		controller.titledPanesVBox.setStyle( "-fx-background-color : -fx-quarch-color-002;" );

		int row = 0;

		ColumnConstraints columnConstraints = new ColumnConstraints();
		// A single growing column lets each table stretch to the full width of the grid.
		columnConstraints.setHgrow( Priority.ALWAYS );
		columnConstraints.setFillWidth( true );

		controller.thresholdTriggerPane.getColumnConstraints().add( columnConstraints );
		
		final Identity identity = virtualDevice.getIdentity();

		// isPPM_PAM is tested before isPAM and isPPM. setVisible treats a device as possibly both
		// PPM and PPM_PAM, so this order keeps such devices on the single-table path.
		if ( identity.isPPM_PAM() ) {			
			TextFieldValidator levelTextFieldValidator = new PAMTriggerLevelTextFieldValidator( virtualDevice );
			this.triggeringTable = new TriggeringTablePAM( this, levelTextFieldValidator );
			controller.thresholdTriggerPane.addRow( row, ( triggeringTable.getTableViewControl().getTableView() ) );
			++row;

		} else if ( identity.isPAM() ) {
			TextFieldValidator levelTextFieldValidator = new PAMTriggerLevelTextFieldValidator( virtualDevice );
			this.triggeringTable = new TriggeringTablePAM( this, levelTextFieldValidator );
			controller.thresholdTriggerPane.addRow( row, ( triggeringTable.getTableViewControl().getTableView() ) );
			++row;
			
			// PAM devices get a second table, from TriggeringTablePAM_Digitals, in the next grid
			// row.
			this.triggeringTable_pam_digitals = new TriggeringTablePAM_Digitals( this );
			controller.thresholdTriggerPane.addRow( row, ( triggeringTable_pam_digitals.getTableViewControl().getTableView() ) );
			++row;

		} else if ( identity.isPPM() ) {
			
			TextFieldValidator levelTextFieldValidator = new PPMTriggerLevelTextFieldValidator( virtualDevice.getXMLDeviceDefinition() );
			this.triggeringTable_ppm_3v3 = new TriggeringTablePPM( this, levelTextFieldValidator, "3v3" );
			// Both PPM tables share one validator and differ only in the output label passed in.
			this.triggeringTable_ppm_5v = new TriggeringTablePPM( this, levelTextFieldValidator, "5v" );			
			controller.thresholdTriggerPane.addRow( row, triggeringTable_ppm_3v3.getTableViewControl().getTableView() );
			++row;
			controller.thresholdTriggerPane.addRow( row, triggeringTable_ppm_5v.getTableViewControl().getTableView() );
			++row;
			
			// Binding managed to visible means the hidden table takes no space in the grid, so
			// only one of the two rows appears to be used.
			triggeringTable_ppm_3v3.getTableViewControl().getTableView().managedProperty().bind( triggeringTable_ppm_3v3.getTableViewControl().getTableView().visibleProperty() );					
			triggeringTable_ppm_5v.getTableViewControl().getTableView().managedProperty().bind( triggeringTable_ppm_5v.getTableViewControl().getTableView().visibleProperty() );
			
			// Defaults to the 5v table when the device is not responding or the query fails.
			// Otherwise the lowercased reply decides, and any reply other than 3v3 also shows the
			// 5v table.
			String outMode = "5v";
			
			if ( virtualDevice.isDeviceResponding() ) {
				DeviceResponseObject devResObj = ExecuteCommand.executeCommand( virtualDevice, "conf:out:mode?" );

				if ( devResObj.isSUCCESS ) {
					outMode = devResObj.responseString.toLowerCase();
				}				
			}
			
			setVisible( outMode );
			
		} else if ( identity.isPAM_AC() ) {

			TextFieldValidator levelTextFieldValidator = new PAMTriggerLevelTextFieldValidator( virtualDevice );
			this.triggeringTable = new TriggeringTablePAM( this, levelTextFieldValidator );
			controller.thresholdTriggerPane.addRow( row, ( triggeringTable.getTableViewControl().getTableView() ) );
			++row;

		} else if ( identity.isBreakerMeasureDevice() ) {

			// Breaker measure devices keep neither the trigger-out pane nor the trigger table
			// pane, matching initLiveConnection skipping the choice box for them.
			controller.titledPanesVBox.getChildren().remove( controller.triggerOutTitledPane );
			controller.titledPanesVBox.getChildren().remove( controller.triggerTableTitledPane );

		}
		

	}

	private void initLiveConnection() {
		initFromXML();

		final boolean populateIfInitiallyEmpty = false;
		final boolean isPollEnabled = true;
		final boolean isActionEnabled = true;
		final boolean isBreakerMeasureDevice = virtualDevice.getIdentity().isBreakerMeasureDevice();

		// For breaker measure devices the trigger-out control is not created, so
		// triggerOutActionChoiceBoxControl stays null and onSetToDefaultState skips it.
		if ( !isBreakerMeasureDevice ) {
			triggerOutActionChoiceBoxControl = new ChoiceBoxControl(
					virtualDevice,
					controller.triggerOutActionCB,
					controller.triggerOutActionCB.getValue(),
					"TRIGger:OUT:MODE?",
					"TRIGger:OUT:MODE",
					populateIfInitiallyEmpty,
					isPollEnabled,
					isActionEnabled );
		}

		triggerAutoAnnoControl =
				new TriggerAutoAnnoControl( this, true, !isBreakerMeasureDevice, true, chartWindowController.getChannelManager(), chartWindowController.getIsStreamRunningProperty() );
	}

	private void initFromXML() {
		List<String> values = new ArrayList<>();

		Features triggeringFeatures = virtualDevice.getTriggering();
		List<Feature> features = triggeringFeatures.features;
		// Every feature named TriggerOut is scanned. From each one, the first TriggerOptions list
		// is appended to values and the choice box items are reset over that same list, so options
		// from several such features accumulate. If none is found, the items are left untouched.
		for ( Feature feature : features ) {
			if ( feature.getName().equals( "TriggerOut" ) ) {
				List<ParamList> paramLists = feature.getParamList();
				for ( ParamList paramList : paramLists ) {
					String name = paramList.getName();
					if ( name.equals( "TriggerOptions" ) ) {
						List<String> paramValues = paramList.getValueList();
						values.addAll( paramValues );
						controller.triggerOutActionCB.setItems( FXCollections.observableList( values ) );
						break;
					}
				}
			}
		}
	}

	public ChartWindowController getChartWindowController() {
		return this.chartWindowController;
	}

	public TriggeringTabPaneUI getTriggeringTabPaneUI() {
		return controller;
	}

	public TriggeringTable getTriggeringTable() {
		return triggeringTable;
	}

	public TriggerAutoAnnoControl getTriggerAutoAnnoControl() {
		return triggerAutoAnnoControl;
	}

	public void setVisible( String outputMode ) {		
		boolean isPPM = virtualDevice.getIdentity().isPPM();
		boolean isPPM_Plus = virtualDevice.getIdentity().isPPM_PAM();

		// Specific configuration for PPM which has the option to select 3v3 and 5v output channels
		// Dependent on the "outputMode" the control visibility changes
		// Applies to PPM but NOT PPMPlus		
		if ( isPPM && !isPPM_Plus ) {
				
			// This needs an exact match on 3v3; the constructor lowercases the device reply first,
			// so a reply of 3V3 also selects it there.
			if ( outputMode.equals( "3v3" ) ) {
				triggeringTable_ppm_3v3.getTableViewControl().getTableView().setVisible( true );
				triggeringTable = triggeringTable_ppm_3v3;
				triggeringTable_ppm_5v.getTableViewControl().getTableView().setVisible( false );
			} else {
				triggeringTable_ppm_5v.getTableViewControl().getTableView().setVisible( true );
				triggeringTable = triggeringTable_ppm_5v;
				triggeringTable_ppm_3v3.getTableViewControl().getTableView().setVisible( false );
			}		
		}
	}

	public TriggeringTabPaneUI getController() {
		return controller;
	}

	// **********************************************
	// TabContent implementation
	@Override
	public String getName() {
		return "Triggering";
	}

	@Override
	public Node getContentNode() {
		return controller.titledPanesVBox;
	}

	@Override
	public void onSetToDefaultState() {
		// Each part is null-checked because only the tables for the device's identity were
		// created, and the choice box only for non-breaker devices.
		if ( triggerOutActionChoiceBoxControl != null ) {
			triggerOutActionChoiceBoxControl.pollDevice();
		}
		if ( triggeringTable_ppm_3v3 != null ) {
			triggeringTable_ppm_3v3.addTableRows();
		}
		if ( triggeringTable_ppm_5v != null ) {
			triggeringTable_ppm_5v.addTableRows();
		}
		// For PPMs triggeringTable is one of the two tables above; the others hold it alone.
		if ( triggeringTable_ppm_3v3 == null && triggeringTable != null ) {
			triggeringTable.addTableRows();
		}
		if ( triggeringTable_pam_digitals != null ) {
			triggeringTable_pam_digitals.addTableRows();
		}
	}

	@Override
	public void onTabSelected( boolean selected ) {
		
	}

	@Override
	public void onControlsDisable( EnableType enableType, boolean disabled ) {
		
	}

	@Override
	public void disableAll() {
		// Disables only the direct children of the VBox, the titled panes, and relies on the
		// disabled state passing down to their contents.
		controller.titledPanesVBox.getChildren().forEach( node -> node.setDisable( true ) );
	}
	
	public void dataAvailableCallback( SourceDataGroupList dataGroupList ) {				 		
		// Data that arrives while the auto-annotation control is not streaming is dropped rather
		// than queued.
		if ( triggerAutoAnnoControl != null ) {
			if ( !triggerAutoAnnoControl.getIsStreaming() ) {
				return;
			}
			triggerAutoAnnoControl.getHandler().handle( dataGroupList );
		}
	}

	public VirtualDevice getVirtualDevice() {
		return virtualDevice;
	}
}
