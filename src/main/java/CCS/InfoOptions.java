/*
 * Names three states a device row can show, each with a text label and a map from serial number to
 * that row's Button; each constant exists once, so the map and label are shared program-wide.
 */
package CCS;

import java.util.HashMap;
import java.util.Map;

import javafx.scene.control.Button;

public enum InfoOptions {
	NONE("None"),
	FW_UPDATE("FWUpdate"),
	DEVICE_LOCKED("Device locked");
	
	private String type;
	private Map<String, Button> cellButtons;
	
	private InfoOptions(String type) {
		this.type = type;
		this.cellButtons = new HashMap<>();
	}
	
	public String getType() {
		return type;
	}
	
	public void setType(String type) {
		this.type = type;
	}
	
	/**
	 * Returns null for a serial number that has no stored button.
	 */
	public Button getButton(String serialNum) {
		return cellButtons.get(serialNum);
	}
	
	/**
	 * A second call for the same serial number replaces the earlier button.
	 */
	public void setButton(String serialNum, Button button) {
		cellButtons.put(serialNum, button);
	}
}
