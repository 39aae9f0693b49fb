package CCS;

import command.CmdStruct;

import application.qpsMainData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lazily builds a map of the properties that the extended list reports for one serial number.
 */
public class DeviceProperties
{

  private final String serialNumber;
  private Map<String, String> deviceProperties;

  public DeviceProperties(String serialNumber)
  {
    this.serialNumber = serialNumber;
  }

  public Map<String, String> getDeviceProperties()
  {
    // The command runs only on the first call. Later calls return the same map, so changes on the
    // server after that point are not seen.
    if (deviceProperties == null)
    {
      deviceProperties = new HashMap<>();
      populateDeviceProperties();
    }
    return deviceProperties;
  }

  private void populateDeviceProperties()
  {
    // Get list of devices ready to iterate over
    CmdStruct listCommand = new CmdStruct("$list details extended");
    qpsMainData.getQisIO().executeCommand(listCommand);
    List<String> listDetailsExtended = listCommand.response;

    deviceProperties.put("SerialNumber", serialNumber);

    // The part number is the text before the second hyphen, so "QTL1234-56-789" gives
    // "QTL1234-56". With fewer than two hyphens it stays "".
    int hyphenIndex = serialNumber.indexOf("-");
    String partNumber = "";
    if (hyphenIndex != -1)
    {
      // Get the index of the second hyphen if there is one
      int hyphenIndex2 = serialNumber.indexOf("-", hyphenIndex + 1);
      // Get the part number
      if (hyphenIndex2 != -1)
      {
        partNumber = serialNumber.substring(0, hyphenIndex2);
      }
    }
    deviceProperties.put("PartNumber", partNumber);

    // If the list contains the serial number
    for (String line : listDetailsExtended)
    {

      // Every line that contains the serial is parsed, and a later matching line overwrites values
      // put by an earlier one.
      if (line.contains(serialNumber))
      {
        // Search for parameter locations
        final String ipKey = "IP:";
        int ipIndex = line.indexOf(ipKey);
        final String portKey = "Port:";
        int portIndex = line.indexOf(portKey);
        final String nbNameKey = "NBName:";
        int nbNameIndex = line.indexOf(nbNameKey);
        final String streamKey = "Stream:";
        int streamIndex = line.indexOf(streamKey);
        final String virtualSourceKey = "VirtualSource:";
        int virtualSourceIndex = line.indexOf(virtualSourceKey);
        final String nameKey = "Name:";
        int nameIndex = line.indexOf(nameKey);
        // "Name:" is also found inside "NBName:", so search after it
        if (nbNameIndex != -1 && nameIndex != -1)
        {
          // "NBName:" contains "Name:" two characters in, so an unadjusted search would find that
          // occurrence first.
          nameIndex = line.indexOf(nameKey, nbNameIndex + nbNameKey.length());
        }
        final String processorKey = "Processor:";
        int processorIndex = line.indexOf(processorKey);
        final String fpgaKey = "FPGA:";
        int fpgaIndex = line.indexOf(fpgaKey);

        // Get every parameter from the string and add it to the device properties
        if (nbNameIndex != -1 && streamIndex != -1)
        {
          // Each value runs from its key to the start of a fixed following key, so the keys must
          // appear in that order. If the end key comes first, substring throws
          // StringIndexOutOfBoundsException.
          // The value also ends at a following "Port:", so neither value swallows the other.
          String ip = line.substring(nbNameIndex + nbNameKey.length(), valueEnd(nbNameIndex, streamIndex, portIndex)).trim();
          deviceProperties.put("NBName", ip);
        }
        if (ipIndex != -1 && portIndex != -1)
        {
          String ip = line.substring(ipIndex + ipKey.length(), portIndex).trim();
          deviceProperties.put("IP", ip);
        }
        if (portIndex != -1 && streamIndex != -1)
        {
          String port = line.substring(portIndex + portKey.length(), valueEnd(portIndex, streamIndex, nbNameIndex)).trim();
          deviceProperties.put("Port", port);
        }
        if (streamIndex != -1 && virtualSourceIndex != -1)
        {
          String stream = line.substring(streamIndex + streamKey.length(), virtualSourceIndex).trim();
          deviceProperties.put("Stream", stream);
        }
        if (virtualSourceIndex != -1 && nameIndex != -1)
        {
          String virtualSource = line.substring(virtualSourceIndex + virtualSourceKey.length(), nameIndex).trim();
          deviceProperties.put("VirtualSource", virtualSource);
        }
        if (nameIndex != -1 && processorIndex != -1)
        {
          String name = line.substring(nameIndex + nameKey.length(), processorIndex).trim();
          deviceProperties.put("Name", name);
        }
        if (processorIndex != -1 && fpgaIndex != -1)
        {
          String processor = line.substring(processorIndex + processorKey.length(), fpgaIndex).trim();
          deviceProperties.put("Processor", processor);
        }
        if (fpgaIndex != -1)
        {
          // FPGA is taken as the last field and runs to the end of the line.
          String fpga = line.substring(fpgaIndex + fpgaKey.length()).trim();
          deviceProperties.put("FPGA", fpga);
        }
      }
    }
  }

  /**
   * The end of a value starting at keyIndex: the end key, or another key found between them.
   */
  private static int valueEnd(int keyIndex, int endKeyIndex, int otherKeyIndex)
  {
    if (otherKeyIndex > keyIndex && otherKeyIndex < endKeyIndex)
    {
      return otherKeyIndex;
    }
    return endKeyIndex;
  }
}
