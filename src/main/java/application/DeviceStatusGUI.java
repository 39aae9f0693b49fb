package application;

import application.userMessages.UserMessageDialog;

import com.quarch.jfxutils.JavaFXUtilities;

import dataSource.StreamSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;

import device.virtualDevice.DeviceProperties;
import device.virtualDevice.VirtualDevice;

import utils.DebugUtil;
import utils.listeners.QChangeListener;

/**
 * Listens for device property updates from the state poller and turns a non-OK self-test result
 * into "Device Fault" error dialogs.
 */
public class DeviceStatusGUI implements QChangeListener<DeviceProperties> {
	
	//This content is used for the following faults (case-ignored):
	//	- Invalid or no longer valid
	public static final String COMMON_DEVICE_INVALID_CONTENT = "The device appears to be no longer available. Check the device is still powered on and connected, and is not in use by another program or user.";
	
	private final ChartWindowController chartWindowController;
    private final StreamSource streamSource;
    private final ReadOnlyBooleanProperty isLiveProperty;
    private final List<String> faults = new ArrayList<>();

    public DeviceStatusGUI(ChartWindowController chartWindowController, StreamSource streamSource, ReadOnlyBooleanProperty isLiveProperty) {
	    this.chartWindowController = chartWindowController;
        this.streamSource = streamSource;
        this.isLiveProperty = isLiveProperty;

        // when not live, controls stay disabled so there is no interaction with the connected device
        if (!isLive()) {
            setDisableAll(true);
        } else {
            setDisableAll(false);
            initGUI();
            boolean ok = getValuesFromDevice();
            setDisableAll(!ok);
        }

        // The listener is registered whether or not the view is live, so faults are still reported
        // while the controls stay disabled.
        final VirtualDevice virtualDevice = chartWindowController.getVirtualDevice();
        if (virtualDevice != null){
        	chartWindowController.getVirtualDevice().getDeviceStatePoller().addDevicePropertiesListener(this);
        }
    }

    private boolean getValuesFromDevice() {
        return true;
    }

    private void initGUI() {
    }


    /**
     * Matching is case-insensitive and on substrings, so any fault text containing either phrase
     * counts as minor.
     */
    private static boolean isMinorChangeFault(final String fault) {

        final String lowerCaseFault = fault.toLowerCase();

        return lowerCaseFault.contains("out of range") || lowerCaseFault.contains("voltage rail failure");
    }

    /**
     * Handle the current device faults.
     * Minor fault changes like out of range and voltage rail failure are skipped when already on display.
     * For each other fault, an error dialog is shown.
     */
    private void processFaults() {
    	final List<String> currentFaults;
    	synchronized (faults) {
    		currentFaults = new ArrayList<>(faults);
    	}
    	if (!currentFaults.isEmpty()) {
    		// One ResetFaults is shared by every Reset button created in this pass.
    		final ResetFaults resetFaults = new ResetFaults(chartWindowController,streamSource);

            for (String fault : currentFaults) {
            	
            	//The fault content is given to the user
            	String translatedFault = fault;
            	
            	//Only "Invalid or no longer valid" is translated to user friendly content, without a reset button
            	boolean showResetButton = true;
            	// The check is case-insensitive. The replacement text contains neither minor
            	// phrase, so this fault is never skipped below.
            	if (translatedFault.toLowerCase().contains("invalid or no longer valid")) {
            		showResetButton = false;
            		translatedFault = COMMON_DEVICE_INVALID_CONTENT;
            	}

            	//Skip a minor fault when the same fault is already on display
                if(isMinorChangeFault(translatedFault) && checkFaultExists(translatedFault)) {
                	continue;
                }

                // LinkedHashMap keeps the buttons in insertion order.
                final Map<String, EventHandler<ActionEvent>> additionalButtonActions = new LinkedHashMap<String, EventHandler<ActionEvent>>();
                if(showResetButton) {
                	final String finalTranslatedFault = translatedFault;//This allows the fault to be removed when it is done though the reset
                	additionalButtonActions.put("Reset Faults", (EventHandler<ActionEvent>) event -> {
						resetFaults.handle();
						UserMessageDialog.removeError("Device Fault", finalTranslatedFault);
					});
                }
                final UserMessageDialog.DialogShowBehaviour showBehaviour = UserMessageDialog.DialogShowBehaviour.SHOW_IF_NOT_DUPLICATE;
				UserMessageDialog.showError("Device Fault", translatedFault, additionalButtonActions , UserMessageDialog.DuplicateBehaviour.REPLACE, showBehaviour, UserMessageDialog.NotificationBehaviour.PASSIVE);
            }
        }
    }
    
    /**
     * Check if some displayed user content contains the current fault, and if so show that content as a passive alert
     * @param fault User structured format containing the fault
     * @return True when this is a duplicated fault
     */
    private boolean checkFaultExists(final String fault) {

    	boolean checkFault = false;
    	
    	if(!UserMessageDialog.getInstance().hasMessages()) {
    		return checkFault;
    	}
    	
    	//Get the messages that are on display
    	final List<String> allContent = UserMessageDialog.getInstance().getAllContent();
    	
    	//The generic part of the fault is the text before "="
    	final int index = fault.indexOf("="); 
    	// The generic part is the text before the first "=", e.g. "Rail out of range=3.4" gives
    	// "Rail out of range", or the whole fault when it has no "=". The match below is case-sensitive.
    	final String extractGenericFault = index == -1 ? fault : fault.substring(0,index);
    	
    	//Check if this message is being displayed
    	for(final String content : allContent) {
    		// Only the first displayed message that contains the generic text is re-shown as a
    		// passive alert.
    		if(content.contains(extractGenericFault)) {
    			checkFault = true;
    			
    			//At least one match
    			UserMessageDialog.getInstance().showPassiveAlerts("Device Fault", content,
    					"error", UserMessageDialog.NotificationBehaviour.PASSIVE);
    			break;//Done
    		}
    	}
    	
    	return checkFault;
    }

    private void setDisableAll(final boolean disable) {
    }
    

    private boolean isLive() {
        return isLiveProperty.get();
    }

    @Override
    public void changedSimple(final DeviceProperties deviceProperties) {
        // This can arrive off the FX thread. Dialogs are shown later through runOnFxThread.
        final String interruptState = deviceProperties.getInterruptState();
        final String testState = deviceProperties.getTestState();
        DebugUtil.devDebugMsgln("Device Status -  *tst? response: " + testState + " - run:int? response: " + interruptState);
        
        // Exact, case-sensitive comparison; any other test state is treated as a fault.
        if (!testState.equals("OK")) {
        	String faultMsg = testState;
            final List<String> testStateResponse = deviceProperties.getTestStateResponse();
            // The second response element is appended as detail, e.g. "FAIL" with ["FAIL", "x=5"]
            // gives "FAIL - x=5".
            if (testStateResponse.size() >= 2) {
                faultMsg += " - " + testStateResponse.get(1);
            }
            
            synchronized (faults) {
            //Only the latest fault is kept
            faults.clear();
            
            // An empty test state adds no fault, so nothing is shown for it.
            if(!faultMsg.isEmpty()) {
	            faults.add(faultMsg);
            }
            }
            
        }else {
            // An OK result clears the list, but dialogs already on display are not removed.
            synchronized (faults) {
                faults.clear();
            }
        }
        JavaFXUtilities.runOnFxThread(this::processFaults);
    }
    
    /**
     * Display the user friendly common dialog when the device is no longer available
     */
    public static void showCommonDeviceInvalidMessage() {
    	// Uses the same header and content as the translated fault in processFaults, with no extra
    	// buttons, so both paths produce the same message.
    	final UserMessageDialog.DialogShowBehaviour showBehaviour = UserMessageDialog.DialogShowBehaviour.SHOW_IF_NOT_DUPLICATE;
		UserMessageDialog.showError("Device Fault", COMMON_DEVICE_INVALID_CONTENT, Collections.emptyMap() , UserMessageDialog.DuplicateBehaviour.REPLACE, showBehaviour, UserMessageDialog.NotificationBehaviour.PASSIVE);
    }
}
