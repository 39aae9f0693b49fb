/*
 * Looks up newer firmware for the devices in the controller's table and shows an info button on
 * the row of each device that needs an update. Each change to the device list queues a run on one
 * background thread. That run reads version strings from a "$list details extended" response. For
 * each device not yet checked, it asks FWChecker for the latest version block and compares the
 * numbers. Results are kept per serial in a shared synchronized map, and table rows are updated on
 * the FX thread.
 */
package CCS.fw;

import CCS.CCSController;
import CCS.CCSData;
import CCS.CommonConnectionTVEntry;

import command.CmdStruct;

import application.qpsMainData;

import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import com.quarch.jfxutils.JavaFXUtilities;

import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.control.Button;

import properties.AppProperties;

public class AvailableDevicesToCheck
{
	private final CCSController ccsController ;

	/**
	 * Epoch seconds at which the current check window began, or -1 until isCheckForFWUpdates first
	 * sets it.
	 */
	private long sessionStartUTC_S;

	/**
	 * Maps a serial number to the latest version block when an update was found, or to null when
	 * the device needs none or no block was found. Any serial with an entry is skipped by later
	 * checks. Synchronized because check writes it on the check thread while showUpdates copies it
	 * on the FX thread.
	 */
	private final Map<String, VersionBlock> devicesChecked ;

	// One daemon thread runs the checks in turn, so checks neither pile up threads nor keep the
	// program alive.
	private final ExecutorService checkExecutor = Executors.newSingleThreadExecutor(runnable -> {
		Thread thread = new Thread(runnable, "Firmware Update Check") ;
		thread.setDaemon(true) ;
		return thread ;
	}) ;


	public AvailableDevicesToCheck(CCSController ccsController)
	{
		this.ccsController = ccsController ;
		sessionStartUTC_S = -1 ;

		devicesChecked = Collections.synchronizedMap(new HashMap<>()) ;

		addListeners() ;

	}
	//**********************************************************************

	private void addListeners()
	{

		ccsController.getDeviceList().addListener(
				new ListChangeListener<String>()
				{

					@Override
					public void onChanged(Change<? extends String> c)
					{
						// Each change to the device list queues a check on the check thread, so
						// the list listener does not wait on the device command and the HTTP
						// search.
						checkExecutor.execute(new Runnable()
						{
							@Override
							public void run()
							{
								checkAvailableDevicesForFWUpdates() ;

							}
						});
						
  					}
				});
	}
	//**********************************************************************
	
	final void checkAvailableDevicesForFWUpdates()
	{
		// NEW_CONNECTION launches never check, whatever the time window says.
		if (qpsMainData.getCCSData().launchType == CCSData.LaunchType.NEW_CONNECTION)
			return ;

		boolean checkForFWUpdates = isCheckForFWUpdates() ;

		if (!checkForFWUpdates)
			return ;


		// check() runs the device command and the HTTP searches, so this method must stay on the
		// check thread.
		Map<String, VersionBlock> devicesRequiringUpdate = check() ;

		// The table's buttons are only touched on the FX thread.
		JavaFXUtilities.runOnFxThread(() -> showUpdates(devicesRequiringUpdate)) ;
	}

	/**
	 * When this run found nothing new, every stored non-null block is applied again; otherwise
	 * only the new results are applied. Rows whose info button cannot be found are left alone.
	 */
	private void showUpdates(Map<String, VersionBlock> devicesRequiringUpdate)
	{
		if (devicesRequiringUpdate.isEmpty())
		{
			//No devices to update

			//There may however be versions from previously checked devices that require updating
			Map<String, VersionBlock> checkedCopy ;
			synchronized (devicesChecked)
			{
				checkedCopy = new HashMap<>(devicesChecked) ;
			}
			Iterator<Map.Entry<String, VersionBlock>> iter = checkedCopy.entrySet().iterator() ;
			while (iter.hasNext())
			{
				Map.Entry<String,VersionBlock> entry = iter.next();

				String deviceName = entry.getKey();
				VersionBlock versionBlock = entry.getValue();

				// A null entry means the device was checked and needs no update, so its button is
				// not touched.
				if (versionBlock != null)
				{
					Button rowInfoButton = ccsController.getInfoButtonFromSerialNumber(deviceName) ;
					if (rowInfoButton != null)
					{
						rowInfoButton.setVisible(true) ;

						CommonConnectionTVEntry rowEntry = ccsController.getRowFromSerialNumber(deviceName) ;

						rowEntry.setInfoButtonVersionBlock(versionBlock);
					}

				}
				
			}


		}
		else
		{

			Iterator<Map.Entry<String, VersionBlock>> iter = devicesRequiringUpdate.entrySet().iterator() ;
			while (iter.hasNext())
			{
				Map.Entry<String,VersionBlock> entry = iter.next();

				String deviceName = entry.getKey();
				VersionBlock versionBlock = entry.getValue();

				Button rowInfoButton = ccsController.getInfoButtonFromSerialNumber(deviceName) ;
				if (rowInfoButton != null)
				{
					rowInfoButton.setVisible(true) ;

					CommonConnectionTVEntry rowEntry = ccsController.getRowFromSerialNumber(deviceName) ;

					rowEntry.setInfoButtonVersionBlock(versionBlock);
				}
				
			}
		}

	}
	//**********************************************************************

	private Map<String, VersionBlock> check()
	{
		Map<String, VersionBlock> ccsEntriesRequiringUpdate = new HashMap<>() ;

		CmdStruct listCommand = new CmdStruct("$list details extended") ;

		// The response is read once per run and searched per device by serial number.
		qpsMainData.getQisIO().executeCommand(listCommand) ;

		List<String> listDetailsExtended = listCommand.response ;


		ObservableList<CommonConnectionTVEntry> ccsEntriesObs = ccsController.getTvEntryListObv() ;
		CopyOnWriteArrayList<CommonConnectionTVEntry> ccsEntries ;
		
		synchronized (this)
		{
			// The live observable list is copied so that the loop works on a fixed set of rows
			// even if the table changes.
			List<CommonConnectionTVEntry> snapshot = new ArrayList<>(ccsEntriesObs) ;
			ccsEntries = new CopyOnWriteArrayList<>(snapshot) ;
		}

		for (CommonConnectionTVEntry ccsEntry : ccsEntries)
		{

			String serialNum = ccsEntry.getSerialNo() ;

			if (serialNum.equals("NO_SERIAL"))
				continue ;

			// Devices that already have an entry are never searched again in this instance.
			if (devicesChecked.containsKey(serialNum))
				continue ;

			String[] fpga_fw_version_strings = fpga_fw_version_strings(listDetailsExtended, serialNum) ;

			String fpgaVersionString = fpga_fw_version_strings[0] ;
			String fwVersionString = fpga_fw_version_strings[1] ;

			// A device with a missing or "NA" version string gets no entry, so a later run tries
			// it again.
			if (fpgaVersionString != null &&
				!fpgaVersionString.equals("NA") &&
				fwVersionString != null &&
				!fwVersionString.equals("NA"))
			{

				FWChecker fwChecker = new FWChecker(serialNum, fpgaVersionString, fwVersionString) ;

			
				final HttpResponse<String> httpRequest = fwChecker.fwSearch() ;
				// A null response or a status other than 200 ends the whole pass with the results
				// found so far. The remaining devices get no entry and are retried on the next
				// run.
				if (httpRequest == null)
					return ccsEntriesRequiringUpdate ;

				//No point continuing if the network search isn't working
				int statusCode = httpRequest.statusCode() ;
				if (statusCode != 200)
					return ccsEntriesRequiringUpdate ;

				String htmlPage = httpRequest.body() ;


				VersionBlock latestVersionBlock = fwChecker.latestVersionBlock(htmlPage) ;

				if (latestVersionBlock == null)
				{
					if (!devicesChecked.containsKey(serialNum))
						devicesChecked.put(serialNum, null) ;

					continue ;
				}
				else
				{
					// An update is needed if either installed number is below the latest. For
					// example, equal FPGA numbers but a lower firmware number still marks the
					// device.
					double ccsEntry_fpgaVersionNumber = VersionBlock.fpgaVersionNumber(fpgaVersionString) ;
					double ccsEntry_fwVersionNumber = VersionBlock.fwVersionNumber(fwVersionString) ;

					boolean requiresUpdate = false ;

					if (ccsEntry_fpgaVersionNumber < latestVersionBlock.fpgaVersionNumber())
						requiresUpdate = true ;

					if (ccsEntry_fwVersionNumber < latestVersionBlock.fwVersionNumber())
						requiresUpdate = true ;

					if (requiresUpdate)
					{
						ccsEntriesRequiringUpdate.put(serialNum, latestVersionBlock) ;
					}

					// The result is stored whether or not an update is needed, so this serial is
					// not searched again.
					if (!devicesChecked.containsKey(serialNum))
					{
						if (requiresUpdate)
							devicesChecked.put(serialNum, latestVersionBlock) ;
						else
							devicesChecked.put(serialNum, null) ;
					}

				}


			}

		}

		return ccsEntriesRequiringUpdate ;

	}
	//**********************************************************************

	private boolean isCheckForFWUpdates()
	{

		long lastFWUpdateCheckUTC_S = AppProperties.getInstance().getlastFWUpdateCheckUTC_S() ;

		long nowUTC_S = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());

		// For example, if the last stored check was 90000 s ago, that is more than 86400, so the
		// check runs. It stores now, which starts the next daily wait, and also restarts the
		// session window.
		long elapsedTime = (nowUTC_S - lastFWUpdateCheckUTC_S);

		//Check once a day
		if (elapsedTime > (60*60*24))
		{
			AppProperties.getInstance().setlastFWUpdateCheckUTC_S(nowUTC_S) ;

			sessionStartUTC_S = nowUTC_S ;
			return true ;
		}
		else
		{
			//Always check the first time in a session
			if (sessionStartUTC_S == -1)
				sessionStartUTC_S = nowUTC_S ;

			// With the window started at T, a call at T+200 returns true, and a call at T+400
			// returns false until a day has passed since the stored check.
			long sessionTime_S = (nowUTC_S - sessionStartUTC_S) ;

			// Keep checking during the first five minutes of the session
			if (sessionTime_S < (60*5))
				return true ;
			
			return false ;

		}

	}
	//**********************************************************************

	private String[] fpga_fw_version_strings(List<String> listDetailsExtended, String serialNum)
	{
		// Index 0 holds the FPGA version and index 1 the processor firmware version; each stays
		// null when nothing usable is found.
		String[] versionStrings = new String[]{null, null} ;
	
		for (String line : listDetailsExtended)
		{
			// Every line containing the serial is parsed, and a later matching line overwrites
			// values from an earlier one.
			if (line.contains(serialNum))
			{

				int processorIndex = line.indexOf("Processor:") ;
				int fpgaIndex = line.indexOf("FPGA:") ;

				if (processorIndex != -1 &
					fpgaIndex != -1)
				{
		
					// The comma is only looked for between "Processor:" and "FPGA:". For example,
					// in "Processor:A,1.2 FPGA:B,3.4" the text after that comma gives "1.2".
					int commaIndex = line.indexOf(",", processorIndex, fpgaIndex) ;

					if (commaIndex == -1)
					{
						// Without a comma, only the value "NA" is kept; any other text leaves the
						// slot null, so check skips the device.
						String processor = line.substring(processorIndex + "Processor:".length(), fpgaIndex).trim() ;

						if (processor.equals("NA"))
							versionStrings[1] = processor ;
					}
					else
					{
						String processor = line.substring(commaIndex + 1, fpgaIndex).trim() ;

						versionStrings[1] = processor ;
					}
				}


				if (fpgaIndex != -1)
				{
					// The first comma after "FPGA:" is used, and the rest of the line is taken as
					// the FPGA version, which gives "3.4" in the example above.
					int commaIndex = line.indexOf(",", fpgaIndex) ;
					if (commaIndex == -1)
					{
						String fpga = line.substring(fpgaIndex + "FPGA:".length()).trim() ;
						
						if (fpga.equals("NA"))
							versionStrings[0] = fpga ;

					}
					else
					{
						String fpga = line.substring(commaIndex + 1).trim() ;

						versionStrings[0] = fpga ;
					}
				}
			}
		}

		return versionStrings ;
	}
	//**********************************************************************

	private String[] extract_fpga_fw_version_strings(List<String> cmdResponse)
	{
		// Takes the text after the first colon of any line mentioning FPGA or Processor. A line
		// mentioning both sets both slots, and later lines overwrite earlier ones.
		String[] versionStrings = new String[]{null, null} ;

		for (String responseLine : cmdResponse)
		{
			if (responseLine.contains("FPGA"))
			{
				int colonIndex = responseLine.indexOf(":") ;

				if (colonIndex != -1)
				{
					String versionNumber = responseLine.substring(colonIndex + 1).trim() ;

					versionStrings[0] = versionNumber ;
				}

			}

			if (responseLine.contains("Processor"))
			{
				int colonIndex = responseLine.indexOf(":") ;

				if (colonIndex != -1)
				{
					String versionNumber = responseLine.substring(colonIndex + 1).trim() ;

					versionStrings[1] = versionNumber ;
				}
			}
		}

		return versionStrings ;

	}

}
