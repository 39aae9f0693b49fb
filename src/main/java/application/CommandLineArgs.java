package application;

import appBase.AppVersion;

import application.userMessages.UserMessageDialog;

import archive.Archive;

import com.quarch.jfxutils.JavaFXUtilities;
import com.quarch.qc.utils.Utilities;

import java.io.File;
import java.util.Arrays;
import java.util.Optional;

import net.sourceforge.argparse4j.ArgumentParsers;
import net.sourceforge.argparse4j.impl.Arguments;
import net.sourceforge.argparse4j.inf.ArgumentParser;
import net.sourceforge.argparse4j.inf.ArgumentParserException;
import net.sourceforge.argparse4j.inf.FeatureControl;
import net.sourceforge.argparse4j.inf.MutuallyExclusiveGroup;
import net.sourceforge.argparse4j.inf.Namespace;

import org.apache.logging.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import properties.AppProperties;

import utils.DebugUtil;

/**
 * The QPS command line application arguments parser.
 */
public class CommandLineArgs {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(CommandLineArgs.class);

	private String[]	cmdLineArgs;
	private ArgumentParser parser;

	private boolean	contains_featuredebug	= false;
	private boolean	contains_simplefileio	= false;
	private boolean	contains_devdebug		= false;
	private boolean	contains_logging		= false;
	private boolean	contains_logtarget		= false;
	private boolean	contains_logviewertarget	= false;
	private boolean	contains_loglevel		= false;
	private boolean	contains_ccs			= false;
	private boolean	contains_open			= false;
	private boolean	contains_connect		= false;
	private boolean	contains_restart		= false;
	private boolean contains_qissamelogging	= false;
	private boolean contains_perfcontrols	= false;
	private boolean contains_devtools		= false;
	/**
	 * Notifications default to shown; only -shownotifications with OFF, or the bare flag, turns
	 * them off.
	 */
	private boolean contains_show_notifications = true;
	private boolean contains_port 			= false;
	private boolean contains_qis_port 		= false;
	private boolean contains_qis_rest_port 	= false;

	/**
	 * An empty errMsg means no option failed; isValidOpen, isValidConnect and openArchive all
	 * require it to be empty.
	 */
	private String	errMsg			= "";
	private String	openFile		= "";
	private String	connectDeviceString	= "";
	private String	restartValue	= "";
	private String logtarget		= "";
	private String logviewer		= "";
	
	private Level loglevel			= Level.INFO;

	/**
	 * These names are the only values -ccs accepts; argparse4j converts the text to one of them.
	 */
	enum CCSOptions {HIDE, MIN, MAX};


	/**
	 * Only the parser is built here; no flag or global is set until parse() is called.
	 */
	public CommandLineArgs(String[] args) {
		
		this.cmdLineArgs = args;
		
		buildParser();
	}
	
	/**
	 * Get the Command Line String array stored in this object.
	 * @return
	 */
	public String[] getCmdLineArgs() {
		return this.cmdLineArgs;
	}
	
	/**
	 * Get the error message from parsing of the arguments.
	 * @return
	 */
	public	String	getErrMsg() { return errMsg; }
	
	
	/**
	 * Get the open file value.
	 * @return
	 */
	public	String	getOpenFile() { return openFile; }
	
	/**
	 * Get the connect string.
	 * @return
	 */
	public	String	getConnectDeviceString() { return connectDeviceString; }


	/**
	 * Get the restart value.
	 * @return
	 */
	public	String	getRestartValue() { return restartValue; }

	
	/**
	 * Set the connect device string.
	 * @param deviceString
	 */
	public	void	setConnectDeviceString(String deviceString) { connectDeviceString = deviceString;	}


	/**
	 * Set the connect boolean.
	 * @param contains_connect
	 */
	public	void	setContainsConnect(boolean contains_connect) { this.contains_connect = contains_connect; }

	
	/**
	 * Set the open file boolean.
	 * @param contains_open
	 */
	public	void	setContainsOpen(boolean contains_open) { this.contains_open = contains_open; }


	/**
	 * Contains the featuredebug.
	 * @return
	 */
	public	boolean	contains_featuredebug() {
		return this.contains_featuredebug;
	}


	/**
	 * Contains the simplefileio.
	 * @return
	 */
	public	boolean	contains_simplefileio() {
		return this.contains_simplefileio;
	}


	/**
	 * contains the devdebug.
	 * @return
	 */
	public	boolean	contains_devdebug() {
		return this.contains_devdebug;
	}


	/**
	 * Contains the logfile flag.
	 * @return
	 */
	public	boolean	contains_logging() {
		return this.contains_logging;
	}

	/**
	 * Contains the logfile directory flag.
	 * @return
	 */
	public boolean contains_logging_dir() {
		return this.contains_logtarget;
	}

	public boolean contains_logviewer_dir() {
		return this.contains_logviewertarget;
	}

	/**
	 * Get the logfile directory.
	 * @return
	 */
	public String getLogfileDir() {
		return this.logtarget;
	}

	/**
	 * Contains the loglevel flag.
	 * @return
	 */
	public	boolean	contains_loglevel() {
		return this.contains_loglevel;
	}

	/**
	 * Gets the log level.
	 * @return
	 */
	public Level getLogLevel() {
		return (this.loglevel);
	}

	/**
	 * contains the ccs.
	 * @return
	 */
	public	boolean	contains_ccs() {
		return this.contains_ccs;
	}


	/**
	 * contains the open.
	 * @return
	 */
	public	boolean	contains_open() {
		return this.contains_open;
	}


	/**
	 * contains the connect.
	 * @return
	 */
	public	boolean	contains_connect() {
		return this.contains_connect;
	}


	/**
	 * contains the restart.
	 * @return
	 */
	public	boolean	contains_restart() {
		return this.contains_restart;
	}


	/**
	 * contains the qissamelogging.
	 * @return
	 */
	public	boolean	contains_qissamelogging() {
		return this.contains_qissamelogging;
	}

	/**
	 * contains the perfcontrols.
	 * @return
	 */
	public	boolean	contains_perfcontrols() {
		return this.contains_perfcontrols;
	}

	/**
	 * Returns whether developer tools should be available.
	 * @return
	 */
	public boolean contains_devtools() {
		return this.contains_devtools;
	}
	
	/**
	 * Returns whether notifications should be shown.
	 * @return
	 */
	public boolean contains_show_notifications() {
		return this.contains_show_notifications;
	}

	/**
	 * Returns whether qps port should be set.
	 * @return
	 */
	public boolean contains_port() {
		return this.contains_port;
	}

	/**
	 * Returns whether qis port should be set.
	 * @return
	 */
	public boolean contains_qis_port() {
		return this.contains_qis_port;
	}

	/**
	 * Returns whether qis REST port should be set.
	 * @return
	 */
	public boolean contains_qis_rest_port() {
		return this.contains_qis_rest_port;
	}

	/**
	 * Get whether open file is valid.
	 * @return
	 */
	public	boolean	isValidOpen() {
		if (!errMsg.isEmpty()) return false;
	
		if (!openFile.isEmpty()) return true;
		
		return false;
	}


	/**
	 * Get whether connection informaton is valid.
	 * @return
	 */
	public	boolean	isValidConnect() {

		// A connect string is valid only when parsing raised no error, the string is non-empty and
		// its format passes the stream control check.
		if (!errMsg.isEmpty()) {
			return false;
		}
		
		if (connectDeviceString.isEmpty()) {
			return false;
		}
		
		//Validate the format of the connect string.
		boolean validAddress = Globals.STREAM_CONTROL_PROPERTIES.isValidDeviceString(connectDeviceString);

		if (!validAddress) {
			return false;
		}

		return true;
	}


	/**
	 * Build the Command Line Parser.
	 */
	private void buildParser() {
		
		parser = ArgumentParsers.newFor("qps").build().description("Quarch Power Studio").defaultHelp(true);
		
		// argparse4j replaces ${prog} with the program name "qps" given to newFor.
		parser.version("${prog} " + AppVersion.getQualifiedAppVersion());

		parser.addArgument("--version").action(Arguments.version());
		
		// With nargs("?") and setConst, the bare flag yields "ON", an absent flag yields null, and
		// any explicit value is passed through for parse() to check.
		parser.addArgument("-featuredebug").nargs("?").metavar("ON").setConst("ON").help("Turn on feature debugging");
		
		parser.addArgument("-simplefileio").nargs("?").metavar("ON").setConst("ON").help("Turn OFF Threaded file IO");

		parser.addArgument("-devdebug").nargs("?").metavar("ON").setConst("ON").help("Turn on developer debugging");

		parser.addArgument("-perfcontrols").nargs("?").metavar("ON").setConst("ON").help("Turn on performance controls");

		parser.addArgument("-devtools").nargs("?").metavar("ON").setConst("ON").help("Turn on developer tools");
		
		// The bare flag yields "OFF"; parse() also accepts an explicit ON or OFF.
		parser.addArgument("-shownotifications").nargs("?").metavar("OFF").setConst("OFF").help("Turn off notifications");

		// There is no const, so the bare flag yields null just as an absent flag does; parse()
		// tells them apart by scanning the raw arguments.
		parser.addArgument("-logviewer").nargs("?").metavar("FILE").help("Logviewer file directory");

		// The value is converted to a log4j Level; an absent flag or a bare flag yields null.
		parser.addArgument("-loglevel").nargs("?").type(Level.class).help("Logging level");
		
		parser.addArgument("-logconsole").nargs("?").metavar("ON").setConst("ON").help("Logging to console");

		parser.addArgument("-qissamelogging").nargs("?").metavar("ON").setConst("ON").help("Inherit logging settings when this instance of QPS launches QIS");

		// There is no const, so the bare flag yields null and only an explicit ON (any case) turns
		// command logging on.
		parser.addArgument("-logcommands").nargs("?").metavar("ON").help("Add all commands and responses sent to QIS to the log");

		// The bare flag yields the port number shown as its metavar, for example -port alone gives
		// 9922.
		parser.addArgument("-port").nargs("?").metavar("9922").setConst("9922").help("Specifies Telnet port for QPS");

		parser.addArgument("-qisport").nargs("?").metavar("9723").setConst("9723").help("Specifies TELNET port for QIS");

		parser.addArgument("-qisrestport").nargs("?").metavar("9781").setConst("9781").help("Specifies REST port for QIS");

		boolean addMutualExclusion = true;
		
		// In a mutually exclusive group, giving both -ccs and -open makes parseArgs throw
		// ArgumentParserException.
		if (addMutualExclusion) {
			// Make the CCS options mutually exclusive with -open
			MutuallyExclusiveGroup group = parser.addMutuallyExclusiveGroup();
			
			// Hide CCS command
			group.addArgument("-ccs").nargs("?").type(CCSOptions.class).help("Hide or minimise the Common Connection Screen");
			
			// Open an archive
			group.addArgument("-open").nargs("?").metavar("FILE").help("Command line path and file name to archived recording");
		} else {
			// Hide CCS command
			parser.addArgument("-ccs").nargs("?").type(CCSOptions.class).help("Hide or minimise the Common Connection Screen");
			
			// Open an archive
			parser.addArgument("-o", "-open").nargs("?").metavar("FILE").help("Command line path and file name to archived recording");
		}
		
		// Connection instruction
		parser.addArgument("-connect").nargs("?").help("Connect to a device");

		// Restart instruction (hidden from description)
		parser.addArgument("-restart").nargs("?").help(FeatureControl.SUPPRESS);
	}
	

	/**
	 * Parse the command line args provided.
	 * @return
	 */
	public	boolean	parse() {
		
		// Options are handled in the order below. The first invalid one sets errMsg and returns
		// false, so later options keep their defaults and the processed latch is counted down only
		// when every option passes.
		try {
			Namespace res = parser.parseArgs(cmdLineArgs);
			
			String featuredebug = (String)res.get("featuredebug");

			// A null value means the flag was absent. The value must be exactly "ON"
			// (case-sensitive), for example "-featuredebug on" is rejected.
			if ((featuredebug != null) && !featuredebug.isEmpty()) {
				if (!featuredebug.equals("ON")) {
					contains_featuredebug = false;
					errMsg = "-featuredebug: invalid option";
					return false;
				} else {
					// DebugUtil holds the setting globally, so it stays on for the rest of the
					// process.
					contains_featuredebug = true;
					
					//Store in the debug utils so features can see it.
					DebugUtil.setEnableFeatureDebug(true);
				}
			}
			
			String simplefileio = (String)res.get("simplefileio");
			
			if ((simplefileio != null) && !simplefileio.isEmpty()) {
				if (!simplefileio.equals("ON")) {
					contains_simplefileio = false;
					errMsg = "-simplefileio: invalid option";
					return false;
				} else {
					contains_simplefileio = true;
					
					//Store in the debug utils so plotdata can see it.
					DebugUtil.setEnableSimpleFileIO(true);
				}
			}
			
			String devdebug = (String)res.get("devdebug");
			
			if ((devdebug != null) && !devdebug.isEmpty()) {
				if (!devdebug.equals("ON")) {
					contains_devdebug = false;
					errMsg = "-devdebug: invalid option";
					return false;
				} else {
					contains_devdebug = true;
					
					//Store in the debug utils so others can see it.
					DebugUtil.setEnableDevDebug(true);
				}
			}

			String perfcontrols = (String)res.get("perfcontrols");
			
			if ((perfcontrols != null) && !perfcontrols.isEmpty()) {
				if (!perfcontrols.equals("ON")) {
					contains_perfcontrols = false;
					errMsg = "-perfcontrols: invalid option";
					return false;
				} else {
					contains_perfcontrols = true;
					
					//Store in the debug utils so others can see it.
					DebugUtil.setEnablePerformanceControls(true);
				}
			}

			String devtools = (String) res.get("devtools");
			
			if ((devtools != null) && (!devtools.isEmpty())) {
				if (!devtools.equals("ON")) {
					contains_devtools = false;
					errMsg = "-devtools: invalid option";
					return false;
				}
				else {
					contains_devtools = true;
					
					DebugUtil.setEnableDevTools(true);
				}
			} 
			
			String show_notifications = (String) res.get("shownotifications");
			
			// Only ON and OFF are accepted. The dialog is updated only when the flag is present,
			// so an absent flag leaves its current setting alone.
			if ((show_notifications != null) && (!show_notifications.isEmpty())) {
				if (show_notifications.equals("ON")) {
					contains_show_notifications = true;
				}
				else if (show_notifications.equals("OFF")) {
					contains_show_notifications = false;
				}
				else {
					contains_show_notifications = true;
					errMsg = "-shownotifications: invalid option";
					return false;
				}
				
				// Let UserMessageDialog know on the FX thread.
				JavaFXUtilities.runOnFxThread( () -> {
					// The dialog setting is applied through runOnFxThread rather than directly
					// from the parsing thread.
					UserMessageDialog.getInstance().setShowUserMessages(contains_show_notifications);
				});
			}
			
			// Check whether we have a user-specified path for the logviewer or if just set to default dir if no
			// new path has been specified (i.e. if -logviewer is added as a flag with no filepath).
			// Check to see if we need to change the filepath info, or if it stays as the location inherited from the .ini
				boolean containsLogViewerArg = containsArgument("-logviewer");
				// The raw argument scan is needed because res cannot tell a bare -logviewer from
				// an absent one; both give null.
				if (containsLogViewerArg) {
					String logviewerfileDir = (String)res.get("logviewer");
					if ((logviewerfileDir != null) && (!logviewerfileDir.isEmpty())) {
						File file = new File (logviewerfileDir);
						// A given directory must exist and be readable and writable; otherwise
						// parsing stops with an error.
						if ((!file.isDirectory()) || (!file.canRead()) || (!file.canWrite())) {
							
							contains_logviewertarget = false;
							errMsg = "-logviewer: specified directory does not exist or cannot be accessed";
							return false;
						}
						
						contains_logviewertarget = true;
						logviewer = logviewerfileDir;
						AppProperties.getInstance().getQpsLogviewer().setLogviewerFilePath(logviewerfileDir);
						AppProperties.getInstance().setLogViewerDirectory(logviewerfileDir);
						
					} else if (logviewerfileDir == null) {
						
						// Load the default viewer location path info from .ini if no other path has been added as a command line arg.
						contains_logviewertarget = true;
						String logviewerFileDir = AppProperties.getInstance().getLogViewerDirectory();
						AppProperties.getInstance().getQpsLogviewer().setLogviewerFilePath(logviewerFileDir);
					}
				
		}
			
			// A null level leaves loglevel at its INFO default and contains_loglevel false.
			Level replacementLevel = (Level)res.get("loglevel");
			if (replacementLevel != null) {
				contains_loglevel = true;
				this.loglevel = replacementLevel;
			} else {
				contains_loglevel = false;
			}
			
			String logConsole = (String) res.get("logconsole");
			// Any value except OFF, including the bare flag, enables console logging; this only
			// ever turns it on.
			if (logConsole != null && !logConsole.equals("OFF")) {
				AppProperties.getInstance().setConsoleLogging(true);
			}

			String logCommands = (String) res.get("logcommands");
			if (logCommands != null && logCommands.equalsIgnoreCase("ON")) {
				AppProperties.getInstance().setCommandLogging(true);
			}
			
			CCSOptions ccsOptions = (CCSOptions)res.get("ccs");
			
			if (ccsOptions != null) {
				if(!Arrays.asList(CCSOptions.values()).contains(ccsOptions)) {
					contains_ccs = false;
					Globals.hideCCS = false;
					Globals.minimiseCCS = false;
					
					errMsg = "-ccs: invalid option";
					return false;
				} else {
					// HIDE and MIN each set one of the two globals and MAX clears both, so hideCCS
					// and minimiseCCS are never both true here.
					String ccsOption = ccsOptions.name();
					if (ccsOption.equalsIgnoreCase("HIDE")) {
						contains_ccs = true;
						Globals.hideCCS = true;
						Globals.minimiseCCS = false;
					} else if (ccsOption.equalsIgnoreCase("MIN")) {
						contains_ccs = true;
						Globals.hideCCS = false;
						Globals.minimiseCCS = true;
					} else if (ccsOption.equalsIgnoreCase("MAX")) {
						contains_ccs = true;
						Globals.hideCCS = false;
						Globals.minimiseCCS = false;
					} else {
						//This is invalid, currently set to max
						contains_ccs = true;
						Globals.hideCCS = false;
						Globals.minimiseCCS = false;
						
						errMsg = "-ccs: invalid option";
						return false;
					}
				}
			}
			

			//Check if we should share the QPS logging settings with QIS
			String qissamelogging = (String)res.get("qissamelogging");
			
			if ((qissamelogging != null) && !qissamelogging.isEmpty()) {
				if (!qissamelogging.equals("ON")) {
					contains_qissamelogging = false;
					
					errMsg = "-qissamelogging: invalid option";
					return false;
				} else {
					contains_qissamelogging = true;
					AppProperties.getInstance().setQisSameLogging(true);
				}
			}

			String port = (String)res.get("port");
			
			if ((port != null) && !port.isEmpty()) {
				// A non-numeric port is only logged and is not a parse failure. For example "-port
				// abc" leaves contains_port false and the existing port unchanged.
				try {
					AppProperties.getInstance().setPort(Integer.parseInt(port));
					contains_port = true;
				} catch (Exception e) {
					LOGGER.error("Failed to parse command line args", e);
				}
			}

			String qisport = (String)res.get("qisport");
			
			if ((qisport != null) && !qisport.isEmpty()) {
				try {
					AppProperties.getInstance().setQisPort(Integer.parseInt(qisport));
					contains_qis_port = true;
				} catch (Exception e) {
					LOGGER.error("Failed to parse command line args", e);
				}
			}

			String qisrestport = (String)res.get("qisrestport");
			
			if ((qisrestport != null) && !qisrestport.isEmpty()) {
				try {
					AppProperties.getInstance().setQisRestPort(Integer.parseInt(qisrestport));
					contains_qis_rest_port = true;
				} catch (Exception e) {
					LOGGER.error("Failed to parse command line args", e);
				}
			}

			String open = (String)res.get("open");
			
			if ((open != null) && !open.isEmpty()) {
				// contains_open is set before the file is checked, so it can be true even when the
				// file is rejected; openArchive also checks errMsg.
				contains_open = true;
				
				File file = new File(open);
				
				if (!file.exists()) {
					errMsg = "-open: specified file does not exist";
					return false;
				}
				
				Optional<String> fileExt = Utilities.extension(file.getAbsolutePath());
				
				if (fileExt.isEmpty()) {
					errMsg = "-open: specified file does not contain a .qps extension";
					return false;
				}
				
				String ext = fileExt.get();
				
				// The extension comparison is case-sensitive against "qps".
				if (!ext.equals("qps")) {
					errMsg = "-open: specified file extension is not .qps";
					return false;
				}
				
				// The absolute path is stored, so a relative path resolves against the working
				// directory at parse time.
				openFile = file.getAbsolutePath();
			}
			

			String connect = (String)res.get("connect");
			
			if ((connect != null) && !connect.isEmpty()) {

				contains_connect = true;
				connectDeviceString = connect;
			}


			String restart = (String)res.get("restart");
			
			if ((restart != null) && !restart.isEmpty()) {

				contains_restart = true;
				restartValue = restart;
			}
			
			//Attempt to make sure the async loading is forced to wait until we have parsed the command line
			qpsMainData.cmdLineArgsProcessedLatch.countDown();

		} catch (ArgumentParserException exception) {
			parser.handleError(exception);
			// errMsg is cleared because handleError has already reported the parser's own message.
			errMsg = "";
		
			return false;
		}
		
		return true;
	}
	
	
	/**
	 * Open an archive from the command line.
	 * @return true if an archive was opened
	 */
	public	boolean	openArchive() {
		
		// An archive opens only when -open was given, parsing left no error and a validated path
		// was stored.
		if (!contains_open) return false;
		
		if (!errMsg.isEmpty()) return false;
		
		if (openFile.isEmpty()) return false;
		
		Archive.selectArchive(openFile, true);
		
		return true;
	}


	public void printUsage() {
		parser.printUsage();
	}
	
	
	public void printHelp() {
		parser.printHelp();
	}
	
	
	/**
	 * Check if we contain the specified argument in the command line arguments or not.
	 * @param arg The command line argument to check for
	 * @return true if the specified command line argument exists
	 */
	private boolean containsArgument(String arg) {
		// This matches any raw argument that contains arg as a substring, not only an exact token.
		for (int i = 0; i < cmdLineArgs.length; i++) {
			String cmdlineArg = cmdLineArgs[i];
			if (cmdlineArg.contains(arg))
				return true;
		}
		return false;
	}
}
