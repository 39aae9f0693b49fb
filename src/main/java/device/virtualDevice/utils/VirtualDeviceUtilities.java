/*
 * Builds the text commands that create, list, delete and clear virtual devices, and sends the
 * listing command through the shared QIS I/O server to answer questions about them. Each query
 * method sends a fresh "$created devices?" command and looks for response lines containing
 * "newDevice". It hands each such line to CreatedDevicesParser to get the virtual device's name
 * and its physical devices. The fixture helper combines this lookup with one channel XML query per
 * physical device.
 */
package device.virtualDevice.utils;

import IO.QISIOServer;

import command.CmdStruct;
import command.DeviceResponseObject;

import application.qpsMainData;

import deviceUI.ChartMode;

import fixtures.Fixture;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import device.virtualDevice.VirtualDevice;

public class VirtualDeviceUtilities
{
	private final static Logger LOGGER = LoggerFactory.getLogger(VirtualDeviceUtilities.class);

	/**
	 * Appends one device(...) clause per entry after the quoted description. For name V,
	 * description D and one entry with connection C, serial S and prefix P, the result is $create
	 * device V newDevice("D" device(C::S, P)). An empty list leaves only the quoted description
	 * inside the parentheses.
	 */
	public static String generateCommand_create(String name, String description, List<VDDeviceProperties> devices) 
	{
		StringBuilder sb=new StringBuilder();
		sb.append("$create " + "device");
		sb.append(" " + name + " ");
		sb.append("newDevice(");
		sb.append("\"" + description + "\"");
		for (VDDeviceProperties deviceProperties : devices) 
		{
			String connection = deviceProperties.getConType();
			String serial = deviceProperties.getSerial();
			String deviceType = deviceProperties.getDevicePrefix();
			sb.append(" device(");
			sb.append(connection+"::");
			sb.append(serial);
			sb.append(", " + deviceType);
			sb.append(")");
		}
		sb.append(")");
		return sb.toString();
	}
	
	public static String generateCommand_delete(String vdName)
	{
		return "$created devices delete " + vdName;
	}
	
	public static String generateCommand_devices()
	{
		return "$created devices?";
	}

	public static String generateCommand_clear()
	{
		return "$created devices clear";
	}

	/**
	 * Returns true as soon as a scanned response line contains newDevice, and a null or empty
	 * response means false. The loop bound size()-1 leaves the final response line unscanned, here
	 * and in the two methods below.
	 */
	public static boolean isVirtualDevices()
	{
		String command = generateCommand_devices();
		CmdStruct cmd = new CmdStruct(command);
		QISIOServer qisServer = qpsMainData.getQisIO();
		qisServer.executeCommand(cmd);
		if (cmd.response == null || cmd.response.isEmpty())
		{
			return false;
		}

		for (int i = 0;i<cmd.response.size()-1 ; i++) 
		{
			String vd = cmd.response.get(i);
			int newDeviceIndex=vd.indexOf("newDevice");
			if (newDeviceIndex != -1) 
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * vdName is an output buffer that is cleared and refilled with the owning virtual device's
	 * name only on a match; it is left unchanged when false is returned. The first virtual device
	 * whose parsed list holds the serial wins.
	 */
	public static boolean isOwnedByVirtualDevice(String deviceSerial, StringBuilder vdName)
	{
		String command = generateCommand_devices();
		CmdStruct cmd = new CmdStruct(command);
		QISIOServer qisServer = qpsMainData.getQisIO();
		qisServer.executeCommand(cmd);
		if (cmd.response == null || cmd.response.isEmpty())
		{
			return false;
		}

		for (int i = 0;i<cmd.response.size()-1 ; i++) 
		{
			String vd = cmd.response.get(i);
			int newDeviceIndex=vd.indexOf("newDevice");
			if (newDeviceIndex != -1) 
			{
				CreatedDevicesParser parser = new CreatedDevicesParser();
				parser.parse(vd);
				List<VDDeviceProperties> physicalDevices = parser.vdEntries.getDevices();
				if (physicalDevices.isEmpty())
				{
					continue;
				}
				for (VDDeviceProperties vdDeviceProperties : physicalDevices) 
				{
					if (vdDeviceProperties.isSerial(deviceSerial)) 
					{
						vdName.setLength(0); // clear StringBuilder
						vdName.append(parser.vdEntries.getName());
						return true;
					}
				}
			}
		}
		return false;
	}
	
	public static List<VDDeviceProperties> physicalDevicesOwnedByVirtualDevice(String vdName) 
	{
		String command = generateCommand_devices();
		CmdStruct cmd = new CmdStruct(command);
		QISIOServer qisServer = qpsMainData.getQisIO();
		qisServer.executeCommand(cmd);
		if (cmd.response == null || cmd.response.isEmpty())
		{
			return new ArrayList<VDDeviceProperties>();
		}
		for (int i = 0;i<cmd.response.size()-1 ; i++) 
		{
			String vd = cmd.response.get(i);
			int newDeviceIndex=vd.indexOf("newDevice");
			if (newDeviceIndex != -1) 
			{
				CreatedDevicesParser parser = new CreatedDevicesParser();
				parser.parse(vd);
				String name = parser.vdEntries.getName();
				// Names are compared ignoring case, and the first matching entry's parsed list is
				// returned; with no match the method returns a new empty list.
				if (name.equalsIgnoreCase(vdName))
				{
					return parser.vdEntries.getDevices();
				}
			}
		}
		return new ArrayList<VDDeviceProperties>();
	}

	public static List<Fixture> getFixtureListOfPhysicalDevicesOwnedByVirtualDevice(String vdName) 
	{
		List<VDDeviceProperties> physicalDevices = physicalDevicesOwnedByVirtualDevice(vdName);
		List<Fixture> fixtures = new ArrayList<Fixture>();
		for (VDDeviceProperties vdDeviceProperties : physicalDevices)
		{
			// Each physical device is addressed as connection::serial, the same form
			// generateCommand_create writes. On failure or timeout deviceXML returns null, and
			// that null is passed into the Fixture.
			String fixtureXML = deviceXML(vdDeviceProperties.getConType()+"::"+vdDeviceProperties.getSerial());
			VirtualDevice virtualDevice = new VirtualDevice(ChartMode.Archive);
			fixtures.add(new Fixture(virtualDevice, fixtureXML));
		}
		return fixtures;
	}

	private static String deviceXML(String device)
	{
		String command = device+" Fixture:Channels XML?";
		CmdStruct cmd = new CmdStruct(command);
		QISIOServer qisServer = qpsMainData.getQisIO();
		qisServer.executeCommand(cmd); 
		DeviceResponseObject devResObj = new DeviceResponseObject(cmd);
		LOGGER.debug("Cmd: Fixture:Channels XML?; Res:" + devResObj.rawDeviceResponse.toString());
		if (devResObj.isFAIL) 
		{
			return null;
		}
		else if (devResObj.isTIMEOUT) 
		{
			return null;
		}
		return devResObj.responseXML;
	}
}
