/*
 * Keeps one application-wide DataFormatVersion, created lazily on first request. It also resets
 * sparse data storage each time a chart window's stream starts running.
 */
package dataSource;

import application.ChartWindowController;

import com.quarch.qc.files.sparse.SparseDataStorage;

public class DataStorage {
	
	private static volatile DataStorage instance = null;
	
	private DataFormatVersion dataFormatVersion;

    public static DataStorage getInstance() {
    	
    	// Double-checked locking; the volatile field makes the fully built instance visible to
    	// other threads once the lock is released.
    	if (instance==null) synchronized (DataStorage.class) {
    		if (instance == null) { 
    			instance = new DataStorage();
    		}
    	}
    	
        return instance;
    }
    
    private DataStorage() {
    	initialise();
    }
    
    private void initialise() {
    	
    	dataFormatVersion = new DataFormatVersion();
    	
    }
    
	public DataFormatVersion getDataFormatVersion() {
		return dataFormatVersion;
	}
	
	public void setDataFormatVersion(DataFormatVersion dataFormatVersion) {
		this.dataFormatVersion = dataFormatVersion;
	}
	
    /**
     * A null controller registers nothing. Only a change to running triggers the reset; stopping
     * the stream does nothing.
     */
    public void registerStreamStateEvents(ChartWindowController chartWindowController) {
    	
    	if (chartWindowController != null) {
        	chartWindowController.getIsStreamRunningProperty().addListener((observable, oldValue, newValue) -> {
    			changedStreamRunning(newValue);
        	});
    	}    			
    }
	
    private void changedStreamRunning(boolean isStreamRunning) {
    	if (isStreamRunning) {
    		SparseDataStorage.getInstance().initialise();
    	}
    }
}
