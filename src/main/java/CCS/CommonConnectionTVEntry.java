package CCS;

import CCS.fw.FWUpdater;
import CCS.fw.VersionBlock;

import IO.QISIOServer;

import command.CmdStruct;

import application.qpsMainData;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.Button;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import properties.AppProperties;

import device.virtualDevice.utils.CreatedDevicesParser;
import device.virtualDevice.utils.VDEntries;

import utils.javafx.QTooltip;

/**
 * This is just a wrapper for qpsConnectedController instances to hold data loaded from properties files in the right
 * format for the controller. Note that any instance of this needs to break references from deviceString and use its
 * internals where required.
 * 
 */
public class CommonConnectionTVEntry
{

  /** This is the deviceString this instance was created from */
  private final String origDeviceString;

  /**
   * This is the device specifier, the value to be entered with a command to specify a device after a connection has
   * been opened
   */
  private String deviceSpecifier;

  /**
   * Device queries in this class go through qpsMainData.getQisIO() rather than this field.
   */
  private final QISIOServer qisIO;
  /**
   * A simple check for "standard" serial numbers of the form YYYY-YY-ZZZ (or YYYY-YY-ZZZZ), optionally prefixed with
   * qtl and optionally followed by -NNN. Matching is case insensitive.
   */

  private static final Pattern SERIAL_NUMBER_PATTERN = Pattern.compile("(qtl)?[0-9]{4}-[0-9]{2}-[0-9]{3,4}(-[0-9]{3})?",
      Pattern.CASE_INSENSITIVE);

  /** The serial number of this entry, or the unique name if entered manually */
  private StringProperty serialNo;

  /** The type or similar label related to this device type, usually device name and actual type */
  private StringProperty description;

  /** The code that needs to be entered with a command to connect to this device via this connection type */
  private StringProperty connection;

  /** Prefix of a virtual device connection; never set, so it stays null */
  private StringProperty prefix;

  /**
   * This is a container for the information button, initialised in the constructor. Change its icon using
   * setInfoButtonIcon.
   */
  private Button infoButton;
  /**
   * Read only when the info button is clicked, so setInfoButtonVersionBlock may be called at any
   * time before a click. If it was never set, null is passed to FWUpdater.
   */
  private VersionBlock infoButtonVersionBlock;

  /** This is a list of all the ConnectionOptions that can be used for this device */
  private ObservableList<ConnectionOptions> conOptsList = FXCollections.observableArrayList();

  /**
   * This entry may have multiple connection options for the same serial number, so we group the features here for easy
   * access. If there is more than one, it's the highest connection priority option we're concerned about.
   */
  private final Map<ConnectionOptions, ConnectionFeatures> conFeatures = new HashMap<>();

  /**
   * This flag is set once successfully initialised by the constructor to indicate if the incoming data is valid and can
   * be used. The constructor does not throw an exception, as things like fixtures have no directly useable details, but
   * are not invalid.
   */
  private boolean isValid = false;

  /** The lock state of this device */
  private boolean isLocked;

  /**
   * Constructor of this wrapper.
   * 
   * @param deviceString Should this contain information taken from a *list details* query.
   */
  public CommonConnectionTVEntry(QISIOServer qisIO, String deviceString)
  {
    this.qisIO = qisIO;

    origDeviceString = deviceString;

    DeviceStringDecoder deviceStringDecoder = new DeviceStringDecoder(deviceString);
    // A failed decode leaves deviceSpecifier, the properties and the info button null. Check
    // isValid() before using any of them.
    isValid = deviceStringDecoder.decode();

    if (isValid)
    {
      deviceSpecifier = deviceStringDecoder.deviceSpecifier;
      initialiseInfoButton();
      // Get the lock state
      isLocked = deviceStringDecoder.isLocked();
      serialNo = new SimpleStringProperty(deviceStringDecoder.serial);
      description = new SimpleStringProperty(deviceStringDecoder.name);
      connection = new SimpleStringProperty(deviceStringDecoder.connection);
      // Features are recorded here, before addConOption, because the String overload of
      // addConOption only fills conOptsList. This is the only place the decoder's streaming flag
      // is kept.
      ConnectionOptions co = decodeConOption(connection.get());
      if (!conFeatures.containsKey(co))
      {
        ConnectionFeatures cf = new ConnectionFeatures();
        cf.hasStream = deviceStringDecoder.supportsStreaming();
        conFeatures.put(co, cf);
      }
      // The list is still empty, so this adds the first option without sorting, and connection
      // keeps the decoded value.
      addConOption(connection.get());
      // The description is replaced only when a created virtual device with this entry's serial
      // number is found. Otherwise the decoded name stays.
      if (connection.get().equals("VIRT"))
      {
        String virtDevDescription = virtualDeviceDescription();
        if (!virtDevDescription.isEmpty())
        {
          description.set(virtDevDescription);
        }
      }
      // Fixture info would be appended to the description here
      else
      {
        String abbreviatedInfo = "";
        if (!abbreviatedInfo.isEmpty())
        {
          String desText = deviceStringDecoder.name;
          desText += " - " + abbreviatedInfo;
          description.set(desText);
        }
      }
    }
  }

  public boolean equals(CommonConnectionTVEntry cctvEntry)
  {
    return cctvEntry.getRawSerialNo().equals(this.getRawSerialNo());
  }

  /**
   * This method will build a device string according to the supplied connection type and this entry's serial number
   * 
   * @param connection Select the connection type to be used for this connection, or null to use the current one
   */
  public String getDeviceSpecifier(String connection)
  {

    if (connection == null)
    {
      // For example, connection "X" and serial "1234" give "X::1234". The raw serial is used,
      // without the QTL prefix that getSerialNo adds.
      return getConnection() + "::" + getRawSerialNo();
    } else
    {
      return connection + "::" + getRawSerialNo();
    }
  }

  /**
   * This method returns the device string from which this instance was created. It should be used with caution for an
   * opening connection where genuine serial numbers may be needed instead of generated ones
   */
  public String getOrigDeviceString()
  {
    return origDeviceString;
  }

  /**
   * Get the serial number attribute for this entry
   */
  private String getRawSerialNo()
  {
    return serialNo.get();
  }

  public String getSerialNo()
  {
    // A standard serial such as "1234-56-789" becomes "QTL1234-56-789". A serial that already
    // starts with "qtl" in any case is returned unchanged. Any other letters-and-digits name is
    // returned as is, and everything else gives "NO_SERIAL".
    String serial = serialNo.get();

    boolean validSerialNo = serialNoCheck(serial);
    // Valid device serial numbers have to be prefixed with "QTL"
    if (validSerialNo)
    {
      if (serial.toLowerCase().startsWith("qtl"))
      {
        return serial;
      } else
      {
        return "QTL" + serial;
      }
    } else if (isValidASCIIName(serial))
    {
      return serial;
    } else
    {
      return "NO_SERIAL";
    }
  }

  public boolean getIsLocked()
  {
    return isLocked;
  }

  /**
   * An empty name passes, because the loop never runs. Character.isLetterOrDigit accepts any
   * Unicode letter or digit, not only ASCII ones.
   */
  private boolean isValidASCIIName(String name)
  {
    boolean isOK = true;
    char[] charArray = name.toCharArray();
    // Only letters and digits are accepted
    for (char c : charArray)
    {
      if (!Character.isLetterOrDigit(c))
      {
        isOK = false;
        break;
      }
    }
    return isOK;
  }

  public boolean serialNoCheck(final String serialNo)
  {
    // matches() requires the whole string to fit the pattern, so "QTL1234-56-7890-123" passes but
    // "x1234-56-789" does not.
    return SERIAL_NUMBER_PATTERN.matcher(serialNo).matches();
  }

  public StringProperty getSerialNoProperty()
  {
    return serialNo;
  }

  public void setSerialNo(String serialNo)
  {
    if (serialNo == null)
    {
      // Null is stored as "", so the getters never see null after this call. getSerialNo then
      // returns "".
      this.serialNo.set("");
    } else
    {
      this.serialNo.set(serialNo);
    }
  }

  public String getDescription()
  {
    return description.get();
  }

  public void setDescription(String description)
  {
    this.description.set(description);
  }

  public String getConnection()
  {
    return connection.get();
  }

  public void setConnection(String connection)
  {
    this.connection.set(connection);
  }

  /**
   * This will return the virtual source from the DeviceString - if it's present, otherwise it's "Yes"
   */
  public String getVirtualSource()
  {
    String vSource = "Yes";
    final String vSourceString = "VirtualSource:";
    int vSourceIndex = origDeviceString.indexOf(vSourceString);
    // The value is the text right after the colon, up to the first space. If a space follows the
    // colon, tokens[0] is "" and "" is returned. If the key ends the string, split gives [""], so
    // indexing is still in range.
    if (vSourceIndex != -1)
    {
      String rhs = origDeviceString.substring(vSourceIndex + vSourceString.length());
      String[] tokens = rhs.split(" ");
      vSource = tokens[0].trim();
    }
    return vSource;
  }

  public Button getInfoButton()
  {
    return infoButton;
  }

  public boolean isHasStream()
  {
    // set s to the getConnection String
    String s = getConnection();
    // Convert String s to ConnectionOptions co
    ConnectionOptions co = decodeConOption(s);
    // If conFeatures contains the connection code, return the value, otherwise false
    if (conFeatures.containsKey(co))
    {
      // Only the features recorded for the current connection count. A connection with no recorded
      // entry reports false.
      return conFeatures.get(co).hasStream;
    }
    
    return false;

  }

  /**
   * Return the ConnectionOption associated with the given code, this is for example to get a READABLE string or
   * the connection type
   * 
   * @param code
   */
  private ConnectionOptions decodeConOption(String code)
  {
    return ConnectionOptions.getByCode(code);
  }

  public void addConOption(CommonConnectionTVEntry cctvEntry)
  {
    // IF conFeatures does not contain cctv entry connection code, add it
    ConnectionOptions co = decodeConOption(cctvEntry.getConnection());
    // An entry already recorded for this option is never overwritten, so the first stream flag
    // seen wins. The flag copied here is the other entry's flag for its own current connection.
    if (!conFeatures.containsKey(co))
    {
      ConnectionFeatures cf = new ConnectionFeatures();
      cf.hasStream = cctvEntry.isHasStream();
      conFeatures.put(co, cf);
    }
    // If the list of connection options doesnt contain this option, add it
    if (!conOptsList.contains(co))
    {
      // Adding the first option leaves connection untouched. Sorting and resetting connection
      // happen only once there are two or more options.
      if (conOptsList.isEmpty())
      {
        // Add the first and only option
        conOptsList.add(co);

      } else
      {
        // Add the option and sort the list
        conOptsList.add(co);
        // Sorting must come before getFirst(), so that connection is set to the code of the
        // highest-priority option.
        sortConOptions();
        // Set the connection to the highest priority connection option
        setConnection(conOptsList.getFirst().getCode());

      }
    }
  }

  public void addConOption(String con)
  {
    // Decode the connection string and add it to conOptsList
    ConnectionOptions conOp = decodeConOption(con);
    // If the list doesn't contain the connection option
    if (!conOptsList.contains(conOp))
    {
      if (conOptsList.isEmpty())
      {
        // Add the first and only option
        conOptsList.add(conOp);

      } else
      {
        // Add the option and sort the list
        conOptsList.add(conOp);
        sortConOptions();
        // Set connection to the highest priority option
        setConnection(conOptsList.getFirst().getCode());

      }
    }
  }

  /**
   * In case of needing to remove a connection option from this item
   * 
   * @return true if no connection options remain
   */
  public boolean removeConOption(String code)
  {
    // conFeatures keep their values. When the removed option is the current one, the connection
    // moves to the highest-priority option left.
    conOptsList.remove(ConnectionOptions.getByCode(code));

    if (conOptsList.isEmpty())
    {
      return true;
    } else
    {
      if (code.equalsIgnoreCase(getConnection()))
      {
        setConnection(conOptsList.getFirst().getCode());
      }
      return false;
    }
  }

  public void sortConOptions()
  {
    // Sorts in place on the same list instance, so listeners of the observable list see the
    // reorder.
    conOptsList.sort(new ConnectionPriorityComparator());
  }

  public ObservableList<ConnectionOptions> getConOptsList()
  {
    return conOptsList;
  }

  void setConOptsList(ObservableList<ConnectionOptions> conOptsList)
  {
    // Replaces the list reference. A list obtained earlier from getConOptsList no longer reflects
    // later changes to this entry.
    this.conOptsList = conOptsList;
  }

  void setConOptsList(ConnectionOptions conOptsList)
  {
    // setAll keeps the same list instance and leaves exactly one option in it.
    this.conOptsList.setAll(conOptsList);

  }

  public boolean isConnectionOptionInList(ConnectionOptions connectionOption)
  {
    // For every conopt in the list, if the contained option and the specified option are equal, return true
    for (ConnectionOptions conOpt : conOptsList)
    {
      // Options are matched by code, not by equals().
      if (conOpt.getCode().equals(connectionOption.getCode()))
      {
        return true;
      }
    }
    return false;
  }

  private void initialiseInfoButton()
  {
    // Update indicator button
    infoButton = new Button();

    // Set the size of the button (icon will be proportional to this)
    int buttonWH = 20;
    // Pref, min and max are all set so that layout can neither stretch nor shrink the button from
    // 20 x 20.
    infoButton.setPrefWidth(buttonWH);
    infoButton.setMinWidth(buttonWH);
    infoButton.setMaxWidth(buttonWH);
    infoButton.setPrefHeight(buttonWH);
    infoButton.setMinHeight(buttonWH);
    infoButton.setMaxHeight(buttonWH);

    // Remove button background
    infoButton.setBackground(null);

    // Default to the firmware update icon and tooltip
    setInfoButtonIcon(InfoOptions.FW_UPDATE);

    // Hidden until needed
    infoButton.setVisible(false);

    // The handler runs only on a click and stops early when no download directory is set or when
    // checkIfUpdateFileAlreadyExists says not to continue.
    infoButton.setOnAction(event -> {
      // Init the FWUpdater
      FWUpdater fwUpdater = new FWUpdater(null);
      // Check if the download directory is set
      boolean downloadDirSet = fwUpdater.getDownloadDirectory();

      if (!downloadDirSet)
      {
        // If downloadDirSet is false (as in not set), show error dialog
        fwUpdater.showErrorDialog();
        return;
      }
      
      // Check whether the update file already exists in the directory; stop if the update should not continue
      boolean continueUpdate = fwUpdater.checkIfUpdateFileAlreadyExists(infoButtonVersionBlock);
      if(!continueUpdate) 
      {
    	  return;
      }
      
      // Else, call method to download update file
      fwUpdater.downloadUpdate(infoButtonVersionBlock);
    });

  }

  /**
   * Set the icon and tooltip of the info button associated with this device
   * 
   * @param infoOptions
   */
  public void setInfoButtonIcon(InfoOptions infoOptions)
  {
    int buttonWH = 20;
    double factor = 1;
    // Define the width and height of the image
    double imageW = 18;
    double imageH = 18;
    // With factor 1 the image is loaded at 18 x 18, keeping its ratio and using smooth scaling,
    // and is then fitted to the 20 px button below.
    double imageWidth = factor * imageW;
    double imageHeight = factor * imageH;
    if (infoOptions == InfoOptions.FW_UPDATE)
    {
      // requireNonNull makes a missing icon resource fail here with a NullPointerException instead
      // of later inside Image.
      Image buttonImage = new Image(
              Objects.requireNonNull(getClass().getResource("/application/icons/download-button.png")).toExternalForm(),
              imageWidth, imageHeight, true, true);
      ImageView buttonImageView = new ImageView(buttonImage);
      // Set the image to be fixed on x AND Y
      buttonImageView.setPreserveRatio(true);
      buttonImageView.setFitHeight(buttonWH);
      buttonImageView.setFitWidth(buttonWH);
      infoButton.setGraphic(buttonImageView);
      infoButton.setTooltip(new QTooltip("A more up to date version of the device firmware is available for download"));
    } else if (infoOptions == InfoOptions.DEVICE_LOCKED)
    {
      Image buttonImage = new Image(Objects.requireNonNull(getClass().getResource("/application/icons/locked.png")).toExternalForm(),
              imageWidth, imageHeight, true, true);
      ImageView buttonImageView = new ImageView(buttonImage);
      // Set the image to be fixed on x AND Y
      buttonImageView.setPreserveRatio(true);
      buttonImageView.setFitHeight(buttonWH);
      buttonImageView.setFitWidth(buttonWH);
      infoButton.setGraphic(buttonImageView);
      infoButton.setTooltip(new QTooltip(
              "This device is locked, it is either not responding, or is open in another application"));
    } else
    {
      // Any other option clears the icon but sets an empty tooltip rather than removing it.
      infoButton.setGraphic(null);
      infoButton.setTooltip(new QTooltip(""));
    }
  }
  
  
  public void setInfoButtonVersionBlock(VersionBlock versionBlock) 
  {
	  infoButtonVersionBlock = versionBlock;
  }

  /**
   * Simple check to return the status of this instance. This is true if the decoding of deviceString was successful or
   * if enough information was able to be retrieved out of it.
   * 
   * @return Returns the isValid boolean value for this entry.
   */
  public boolean isValid()
  {
    return isValid;
  }

  /**
   * Looks up the created virtual devices and returns the description of the one whose name matches this entry's serial
   * number, or an empty string if none is found.
   */
  private String virtualDeviceDescription()
  {
    // Just return empty string right away if this is not a virtual device!
    if (!(this.connection.get()).equals("VIRT"))
    {
      return "";
    }
    String virtDevName = this.serialNo.get();
    CmdStruct cmd = new CmdStruct("$created devices?");
    QISIOServer qisServer = qpsMainData.getQisIO();
    qisServer.executeCommand(cmd);
    // If there is only one response line, it is the prompt, the loop below runs zero times, and ""
    // is returned.
    if ((cmd.response == null) || cmd.response.isEmpty())
    {
      return "";
    }
    // The last response is just a prompt
    for (int i = 0; i < cmd.response.size() - 1; i++)
    {
      String vd = cmd.response.get(i);
      CreatedDevicesParser parser = new CreatedDevicesParser();
      boolean ok = parser.parse(vd);
      if (ok)
      {
        VDEntries vdEntries = parser.vdEntries;
        // The name match is case sensitive, and the first matching device wins. Lines the parser
        // rejects are skipped.
        if (vdEntries.getName().equals(virtDevName))
        {
          return vdEntries.getDescription();
        }
      }
    }
    return "";
  }

  /**
   * This method returns a String array with two levels of fixture information for this entry: 0 is the abbreviated
   * info, 1 is the full fixture value
   */
  private String[] fixtureInfo()
  {
    String abbreviatedInfo = "";
    String fullInfo = "";
    String[] defaultResponse = new String[]
    { "", "" };

    // Check connection active
    if (qisIO == null)
    {
      // If not then return default response
      return defaultResponse;
    }
    if (qisIO.getConnectionBlock() == null)
    {
      return defaultResponse;
    }
    if (!qisIO.getConnectionBlock().isConnected())
    {
      return defaultResponse;
    }

    boolean supportsStreaming = false;
    String deviceRaw = getDeviceSpecifier(null);

    // Set command for list details command
    CmdStruct detailsCommand = new CmdStruct("$list details");
    // Execute command on open device connection
    qisIO.getConnectionBlock().getConnection().executeCommand(detailsCommand);

    // If the response is not empty
    if (!detailsCommand.response.isEmpty())
    {
      // Loop through response
      for (String responseLine : detailsCommand.response)
      {
        if (!responseLine.equals(">"))
        {
          // Send this line off to decoder to handle
          DeviceStringDecoder deviceStringDecoder = new DeviceStringDecoder(responseLine);
          // If the response is a valid device
          boolean isValid = deviceStringDecoder.decode();
          if (isValid)
          {
            // This device is valid, get deviceSpecifier
            if (deviceStringDecoder.deviceSpecifier.equalsIgnoreCase(deviceRaw))
            {
              // Get the hasStream from this Connection..
              supportsStreaming = deviceStringDecoder.supportsStreaming();
              break;
            }
          }
        }
      }
    }

    if (!supportsStreaming)
    {
      return defaultResponse;
    }

    // This device supports streaming so query will work and can be displayed

    // Query the response will contain info about specific models
    boolean isPPM = false;
    boolean isPAM = false;
    boolean isACPAM = false;
    CmdStruct idnCommand = new CmdStruct(deviceRaw + " *idn?");
    // Execute *idn basic on open device connection
    qisIO.getConnectionBlock().getConnection().executeCommand(idnCommand);
    // Iterate over responses
    for (String responseLine : idnCommand.response)
    {
      // Name: QTLXXX - Device Description
      if (responseLine.contains("Name:"))
      {
        if (responseLine.contains("Programmable Power Module"))
        {
          isPPM = true;
        }
        if (responseLine.contains("Power Analysis Module"))
        {
          isPAM = true;
        }
        if (responseLine.contains("AC PAM"))
        {
          isACPAM = true;
        }
      }

      // Iterate over responses looking for device specifics - break out of loop when complete
      if (responseLine.contains("Fixture:"))
      {
        fullInfo = responseLine.replace("Fixture:", "").trim();
        break;
      }
    }

    if (isPPM)
    {
      if (fullInfo.contains("(3V Mode)"))
      {
        abbreviatedInfo = "3V Mode";
      }
      if (fullInfo.contains("(5V Mode)"))
      {
        abbreviatedInfo = "5V Mode";
      }
    } else if (isPAM)
    {
      // everything after "Gen"
      final String genKey = "Gen";
      int genIndex = fullInfo.indexOf(genKey);
      if (genIndex != -1)
      {
        abbreviatedInfo = fullInfo.substring(genIndex);
      }
    } else if (isACPAM)
    {
      abbreviatedInfo = "";
    } else
    {
      // Unknown type, use the full fixture info
      abbreviatedInfo = fullInfo;
    }

    return new String[]
    { abbreviatedInfo, fullInfo };
  }


  @Override
  public String toString()
  {
    return "CommonConnectionTVEntry [origDeviceString=" + origDeviceString + ", deviceSpecifier=" + deviceSpecifier
        + ", serialNo=" + serialNo + ", description=" + description + ", connection=" + connection + ", conOptsList=" + conOptsList
        + ", conFeatures=" + conFeatures + ", isValid=" + isValid + ", isLocked=" + isLocked + "]";
  }

  /**
   * Features available over a single connection option
   */
  private static class ConnectionFeatures
  {
    /**
     * False until set, so an option added without a known stream flag reports no streaming.
     */
    public boolean hasStream = false;
  }

  static class ConnectionPriorityComparator implements Comparator<ConnectionOptions>
  {
    @Override
    public int compare(ConnectionOptions arg0, ConnectionOptions arg1)
    {
      // An option missing from AppProperties.connectionPriority gets index -1 and therefore sorts
      // ahead of every listed option.
      int priority0 = AppProperties.connectionPriority.indexOf(arg0);
      int priority1 = AppProperties.connectionPriority.indexOf(arg1);

      return Integer.compare(priority0, priority1);
    }
  }
}
