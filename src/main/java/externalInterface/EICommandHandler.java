/*
 * Turns text lines into device and application actions. A line that starts with "$" is matched
 * against a table of handler lambdas built in the constructor. Any other non-empty line is handed
 * to the QIS server unchanged. Each handler returns a CmdStruct whose response list ends with a
 * ">" entry. Handlers share the lazily built StreamSourceView in dataView, which a listener clears
 * whenever the stream source changes, and the two read handlers share one reply queue. Several
 * handlers queue work on the JavaFX thread and block on a CountDownLatch until it finishes, so on
 * the FX thread those waits could never end.
 */
package externalInterface;

import Channels.ChannelInfoRecord;

import IO.QISIOServer;

import command.CmdStruct;

import annotations.AnnotationTypes;
import annotations.Annotations;

import appBase.AppVersion;

import application.ChartWindowController;
import application.Globals;
import application.StreamControlState;

import com.quarch.qc.utils.Utilities;

import csvUtils.CSVDelimiters;
import csvUtils.CSVLineTerminators;
import csvUtils.CSVOptions;

import dataSource.BufferDataStats;
import dataSource.DeviceChannels;
import dataSource.GroupedSourceDataBufferLists;
import dataSource.ReadRequestBlock;
import dataSource.SourceDataBufferListErrorCode;
import dataSource.SourceDataBuffer_double;
import dataSource.StreamSource;
import dataSource.StreamSourceView;

import java.io.File;
import java.io.UncheckedIOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.stage.WindowEvent;

import utils.DebugUtil;

public class EICommandHandler {

    /**
     * Success text placed before the closing ">" in most replies. cmdSaveCSV compares the export
     * status to "ok" ignoring case rather than to this constant.
     */
    private static final String cmdSuccessText = "OK";

    /**
     * Command names are lower case because execute lowercases the incoming line before lookup.
     * Names with spaces are matched word by word, longest first, so "$list -details" is found
     * before "$list" is tried.
     */
    private final static String cmd$SHUTDOWN = "$shutdown";
    private final static String cmd$SCAN = "$scan";
    private final static String cmd$QIS_STATUS = "$qis status";
    private final static String cmd$LIST_DETAILS = "$list -details";
    private final static String cmd$LIST = "$list";
    private final static String cmd$CONNECT = "$connect";
    private final static String cmd$CONNECTED = "$connected";
    private final static String cmd$START_STREAM = "$start stream";
    private final static String cmd$STOP_STREAM = "$stop stream";
    private final static String cmd$STREAM_STATE = "$stream state";
    private final static String cmd$CHANNELS = "$channels";
    private final static String cmd$CREATE_CHANNEL = "$create channel";
    private final static String cmd$LOG = "$log";
    private final static String cmd$READ = "$read";
    private final static String cmd$ANNOTATE = "$annotate";
    private final static String cmd$COMMENT = "$comment";
    private final static String cmd$SHOW_CHANNEL = "$show channel";
    private final static String cmd$HIDE_CHANNEL = "$hide channel";
    private final static String cmd$ECHO = "$echo";
    private final static String cmd$SAVE_CSV = "$save csv";
    private final static String cmd$STATS_TO_CSV = "$stats to csv";
    private final static String cmd$GET_STATS = "$get stats";
    private final static String cmd$GET_CUSTOM_STATS_RANGE = "$get custom stats range";
    private final static String cmd$TAKE_SNAPSHOT = "$take snapshot";
    private final static String cmd$VERSION = "$version";
    private final static String cmd$HELP = "$help";
    private final static String cmd$LIST_COMMANDS = "$debug list commands";

    /**
     * Built on demand from STREAM_CONTROL_PROPERTIES by the read, stats, annotate and start-stream
     * handlers; null means there is no view yet. It is set back to null when the stream source
     * property changes and when a new stream is started, so the next user builds a view over the
     * current source.
     */
    private StreamSourceView dataView = null;
    /**
     * Handlers keyed by exact lower-case command name. commandsInfo holds the help text under the
     * same keys, and addCommand writes both maps so they stay in step.
     */
    private final Map<String, IFQPSCommand> commands = new HashMap<>();
    private final Map<String, CommandInfo> commandsInfo = new HashMap<>();
    /**
     * Set and cleared through setQisServer and invalidateQisServer. While it is null, QIS-bound
     * commands reply with a failure instead of being sent.
     */
    private QISIOServer qisServer = null;

    /**
     * Sends cmd to the QIS server and returns the same struct once the server has handled it. With
     * no server, a new failure struct is returned and cmd itself is left as it was, so a caller
     * that ignores the return value, as cmdConnect does, sees only what cmd already held.
     */
    private CmdStruct ecxcuteQISCommand(CmdStruct cmd) {
        if (qisServer == null) {
            return createCmdResponseString(cmd.command, "Fail: No QIS connection found");
        }
        qisServer.executeCommand(cmd);
        return cmd;
    }

    /**
     * Builds a fresh reply for cmdStr holding response, if any, followed by the ">" terminator.
     */
    private CmdStruct createCmdResponseString(String cmdStr, String response) {
        CmdStruct retVal = new CmdStruct(cmdStr);
        return appendCmdResponseString(retVal, response);
    }

    /**
     * Appends the optional response text and then the ">" terminator. Null or empty text adds only
     * the terminator, as cmdRead uses after its data rows.
     */
    private CmdStruct appendCmdResponseString(CmdStruct cmd, String response) {
        if (response != null && !response.isEmpty())
            cmd.response.add(response);
        cmd.response.add(">");
        return cmd;
    }

    /**
     * Registers every command with isInternal false, so "$help internal" prints only the header
     * line. Each cmdXxx() call builds its lambda once, here; the lambdas read the shared fields at
     * call time, not at registration.
     */
    public EICommandHandler() {
        addCommand(cmd$CONNECT, cmdConnect(), "Connects to a specified device", false);
        addCommand(cmd$CONNECTED, params -> createCmdResponseString(cmd$CONNECTED, Globals.STREAM_CONTROL_PROPERTIES.getConnectedDevice()), "Returns the connected device ID", false);
        addCommand(cmd$LIST, params -> ecxcuteQISCommand(new CmdStruct(cmd$LIST)), "Lists available devices", false);
        addCommand(cmd$LIST_DETAILS, params -> ecxcuteQISCommand(new CmdStruct(cmd$LIST_DETAILS)), "Lists available device details", false);
        addCommand(cmd$QIS_STATUS, cmdQISStatus(), "Reports the connection status of QIS", false);
        addCommand(cmd$SCAN, params -> ecxcuteQISCommand(new CmdStruct(cmd$SCAN)), "Scans for available devices", false);
        addCommand(cmd$SHUTDOWN, cmdShutdown(), "Shuts down QPS", false);
        addCommand(cmd$START_STREAM, cmdStartStream(), "Starts streaming", false);
        addCommand(cmd$STOP_STREAM, cmdStopStream(), "Stops streaming", false);
        addCommand(cmd$STREAM_STATE, (params) -> {
            String state = Globals.STREAM_CONTROL_PROPERTIES.getStreamControlState().getDescription();
            return createCmdResponseString(cmd$STREAM_STATE, state);
        }, "The current state of streaming", false);
        addCommand(cmd$CHANNELS, cmdChannels(), "Returns details of the current channels", false);
        addCommand(cmd$CREATE_CHANNEL, cmdCreateChannel(), "Creates a new channel", false);
        addCommand(cmd$LOG, cmdLogChannelData(), "Logs failed commands", false);
        addCommand(cmd$READ, cmdRead(), "Reads data between from a given start time and number of records", false);
        addCommand(cmd$ANNOTATE, cmdAnnotateAndComment(cmd$ANNOTATE, AnnotationTypes.ANNOTATION), "Adds an annotation", false);
        addCommand(cmd$COMMENT, cmdAnnotateAndComment(cmd$COMMENT, AnnotationTypes.COMMENT), "Adds a comment", false);
        addCommand(cmd$SHOW_CHANNEL, cmdShowChannel(), "Shows a channel", false);
        addCommand(cmd$HIDE_CHANNEL, cmdHideChannel(), "Hides a channel", false);
        addCommand(cmd$ECHO, cmdEcho(), "Echo command", false);
        addCommand(cmd$SAVE_CSV, cmdSaveCSV(), "Saves to CSV format", false);
        addCommand(cmd$STATS_TO_CSV, cmdStatsToCSV(), "Saves the statistics to CSV format", false);
        addCommand(cmd$GET_STATS, cmdGetStats(), "Returns statistics", false);
        addCommand(cmd$GET_CUSTOM_STATS_RANGE, cmdGetCustomStatsRange(), "Returns statistics for a specified range", false);
        addCommand(cmd$TAKE_SNAPSHOT, cmdTakeSnapshot(), "Takes a snapshot of the chart traces", false);
        addCommand(cmd$VERSION, params -> createCmdResponseString(cmd$VERSION, AppVersion.getQualifiedAppVersion()), "The version number", false);
        addCommand(cmd$HELP, cmdHelp(), "This help command", false);
        addCommand(cmd$LIST_COMMANDS, cmdListCommands(), "List Commands", false);

        // Dropping the view on any change of stream source forces the next handler that needs one
        // to rebuild it from the new source.
        Globals.STREAM_CONTROL_PROPERTIES.getStreamSourceProperty().addListener(new ChangeListener<StreamSource>() {
            @Override
            public void changed(ObservableValue<? extends StreamSource> observable, StreamSource oldValue, StreamSource newValue) {
                dataView = null;
            }
        });
    }

    /**
     * Returns the live map itself, not a copy, so changes made through it affect dispatch.
     * commandsInfo is not updated by such changes, and help skips names missing from it.
     */
    public Map<String, IFQPSCommand> getCommands() {
        return commands;
    }

    /**
     * Sorted command names are joined with CRLF into a single response entry. The reply is
     * labelled with the echo command name rather than this one.
     */
    private IFQPSCommand cmdListCommands() {
        return (params) -> {
            Set<String> commandSet = commands.keySet();
            List<String> commandList = new ArrayList<>(commandSet);
            Collections.sort(commandList);
            commandSet = new LinkedHashSet<>(commandList);
            String returnString = String.join("\r\n", commandSet);
            return createCmdResponseString(cmd$ECHO, returnString);
        };
    }

    /**
     * params keeps the whitespace that followed the command name, so replaceFirst strips exactly
     * one leading space. "$echo hi" gives params " hi" and replies "[hi]", while "$echo  hi" gives
     * "[ hi]".
     */
    private IFQPSCommand cmdEcho () {
        return (params) -> {
            String returnString = "[" + params.replaceFirst(" ", "") + "]" ;
            return createCmdResponseString(cmd$ECHO, returnString);
        };
    }

    /**
     * Takes no arguments. It reports Connected only when a server is set and that server reports
     * itself connected.
     */
    private IFQPSCommand cmdQISStatus() {
        return (params) -> {
            String argument = params.trim();
            if (!argument.isEmpty()) {
                return createCmdResponseString(cmd$QIS_STATUS, "Fail: Too many arguments specified");
            }

            if (qisServer != null && qisServer.isConnected()) {
                return createCmdResponseString(cmd$QIS_STATUS, "Connected");
            } else {
                return createCmdResponseString(cmd$QIS_STATUS, "Not Connected");
            }
        };
    }

    /**
     * Replies OK at once; the queued runnable does the shutdown later on the FX thread. There it
     * waits up to five 500 ms sleeps, 2.5 s in all, for streaming to reach STOPPED, then sets
     * exitRequested whether or not streaming stopped.
     */
    private IFQPSCommand cmdShutdown() {
        return (params) -> {
            String argument = params.trim();
            if (!argument.isEmpty()) {
                return createCmdResponseString(cmd$SHUTDOWN, "Fail: Too many arguments specified");
            }

            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    int numTries = 5;
                    for (int i=0; i < numTries && Globals.STREAM_CONTROL_PROPERTIES.getStreamControlState() != StreamControlState.STOPPED; i++) {
                        try {
                            Thread.sleep (500);
                        } catch (InterruptedException e) {
                        }
                    }
                    Globals.exitRequested = true;

                    // When the CCS stage is showing, closing it is the only step taken here.
                    // Otherwise the main stage receives a close request.
                    if (Globals.ccsStage.isShowing()) {
                        Globals.ccsStage.close();
                    } else {
                        // a close request (unlike close()) runs the main window's shutdown handler
                        Globals.primaryStage.fireEvent(new WindowEvent(Globals.primaryStage, WindowEvent.WINDOW_CLOSE_REQUEST));
                    }
                }

            });

            return createCmdResponseString(cmd$SHUTDOWN, cmdSuccessText);
        };
    }

    /**
     * Accepts a device ID that isValidDeviceString approves and probes it through QIS with "<id>
     * hello?". On a reply that looks good, it records the ID as the connected device, runs the GUI
     * check on the FX thread, and waits for GUI initialisation before replying.
     */
    private IFQPSCommand cmdConnect() {
        return (params) -> {
            String deviceStr = params.trim();

            if (Globals.STREAM_CONTROL_PROPERTIES.isValidDeviceString(deviceStr)) {
                CmdStruct cmd = new CmdStruct(deviceStr + " hello?");
                ecxcuteQISCommand(cmd);

                // A reply with one entry or none is taken as device not found. Otherwise the first
                // line is checked ignoring case: a "fail:" prefix, or the words "invalid" or "no
                // longer valid" anywhere, reject the ID, and any other text counts as a successful
                // probe.
                if (cmd.response.size() <= 1) {
                    return createCmdResponseString(cmd$CONNECT, "Fail: Command did not process correctly\r\nDevice not found");
                } else if (!cmd.response.get(0).toLowerCase().startsWith("fail:") && !cmd.response.get(0).toLowerCase().contains("Invalid".toLowerCase()) && !cmd.response.get(0).toLowerCase().contains("No Longer Valid".toLowerCase())) {
                    //Set the connected device (cleared first so the new value is always applied)
                    Globals.STREAM_CONTROL_PROPERTIES.setConnectedDevice("");
                    Globals.STREAM_CONTROL_PROPERTIES.setConnectedDevice(deviceStr);
                    //Start the GUI, this .await prevents the return string from being returned till the GUI has been started
                    CountDownLatch latch = new CountDownLatch(1);
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            Globals.qpsMainController.checkCCSData();
                            latch.countDown();
                        }
                    });
                    try {
                        latch.await();
                        // The first latch only proves that checkCCSData has returned. The GUI
                        // signals its own readiness through this second latch, which is given at
                        // most 10 seconds.
                        if (!Globals.STREAM_CONTROL_PROPERTIES.getGuiInitialiseCompleteLatch().await(10, TimeUnit.SECONDS)) {
                            return createCmdResponseString(cmd$CONNECT, "Fail: Command did not process correctly\r\nGUI Start Timeout");
                        }
                    } catch (InterruptedException e) {
                        // The count of the local latch tells which wait was interrupted. Nonzero
                        // means checkCCSData had not finished; zero means the wait on the GUI
                        // latch was cut short.
                        if (latch.getCount() != 0) {
                            return createCmdResponseString(cmd$CONNECT, "Fail: Command did not process correctly\r\nInterruptedException (Start GUI)");
                        } else {
                            return createCmdResponseString(cmd$CONNECT, "Fail: Command did not process correctly\r\nInterruptedException (GUI Start Timeout)");
                        }
                    }

                    return createCmdResponseString(cmd$CONNECT, cmdSuccessText);
                }
            }

            // Reached both for an ID rejected by isValidDeviceString and for one whose probe reply
            // looked like a failure, so both report an invalid device ID.
            return createCmdResponseString(cmd$CONNECT, "Fail: Invalid device ID");
        };
    }

    /**
     * One factory serves both "$annotate" and "$comment": cmdString labels the replies and
     * annotationType picks the item kind. params is "<time> <text>". time is either UNIX
     * milliseconds or "e" plus an elapsed period. text is either XML starting with "<" or plain
     * text.
     */
    private IFQPSCommand cmdAnnotateAndComment (String cmdString, AnnotationTypes annotationType) {
        return (params) -> {
            String stringTime = new String();

            CmdStruct errorRet = validateDataSource(cmdString);
            if (errorRet != null)
                return errorRet;

            // a stream started from the window, or an opened recording, has no view yet
            if (dataView == null)
                dataView = Globals.STREAM_CONTROL_PROPERTIES.createDataView();

            // createDataView may still return null, and annotations may be absent. Either one
            // stops the command before any time is decoded, which matters because an absolute time
            // needs the view.
            if (Globals.annotations == null || dataView == null)
                return createCmdResponseString(cmdString, "Fail: Command did not process correctly\r\nNo data available for item");

            long timeUS = Long.MIN_VALUE;

            String str = params.trim();
            int spacePos = str.indexOf(" ");
            if (spacePos < 0) {
                spacePos = str.length();
            }
            stringTime = str.substring(0, spacePos);

            // Empty arguments throw here instead of replying. execute(name, params) catches the
            // exception and returns its generic failure naming the command and parameters.
            if (str.isEmpty()) {
                throw new NumberFormatException();
            }

            try {
                // Only the first token is decoded. "e1:30 Start of test" places the item 90 s,
                // that is 90,000,000 µs, into the data, with the text "Start of test".
                timeUS = decodeTimeString_uS(stringTime);
            } catch (NumberFormatException e) {
                return createCmdResponseString(cmdString, "Fail: Argument value is invalid\r\nBad time format, UNIX time or xxxDxx:xx:xx.xxxx for daysDhours:minutes:seconds.xxx");
            }

            String newstr = "";
            if (str.length() > spacePos +1) {
                newstr = str.substring(spacePos + 1, str.length());
            }
            if (newstr.startsWith("<")) {
                //if the argument string starts with < then we are adding an xml string
                List<String> passList = new ArrayList<String>();
                passList.add(newstr);
                try {
                    // The whole remaining text goes to addAtXml as a single list entry. A non-null
                    // return is sent back as the reply text in place of OK.
                    String xmlReturn = Globals.annotations.addAtXml(annotationType, timeUS, passList);
                    if (xmlReturn != null) {
                        return createCmdResponseString(cmdString, xmlReturn);
                    } else {
                        return createCmdResponseString(cmdString, cmdSuccessText);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return createCmdResponseString(cmdString, "Fail: Command did not process correctly\r\nInternal error setting item");
                }
            } else { //there is just a normal string being added.
                String lines[] = null;
                if (str.length() > spacePos +1) {
                    // The pattern matches a literal backslash followed by n. So "first\nsecond",
                    // typed with those two characters, becomes two lines. A time with no text
                    // leaves the list empty and still adds an item.
                    lines = str.substring(spacePos + 1, str.length()).split("\\\\n");
                }

                List<String> anoText = new ArrayList<>();
                if (lines != null)
                    for (String s : lines)
                        anoText.add(s);

                try {
                    Globals.annotations.addAtTimeUS(annotationType, timeUS, anoText);
                } catch (Exception ex) {
                    return createCmdResponseString (cmdString, "Fail: Command did not process correctly\r\nInternal error setting item");
                }

                return createCmdResponseString(cmdString, cmdSuccessText);
            }
        };
    }

    /**
     * Converts a time argument to microseconds on the record time base, that is, record number
     * times sample period. Without an "e" prefix, the first token is UNIX time in milliseconds,
     * converted through the view's last record stamp. For example, if the last record is 5000,
     * stamped 10,000 ms, with a 1,000,000 ns period, a request of 9,000 ms lies 1000 records back,
     * at record 4000, giving 4,000,000 µs. With the prefix, the rest is a period string. Negative
     * results become 0. Absolute times need dataView to be set; elapsed times do not.
     */
    private long decodeTimeString_uS (String str) throws NumberFormatException {
        long timeUS = Long.MIN_VALUE;

        int spacePos = str.indexOf(" ");
        int skipElapsed = isElapsedTime(str);  //if the string is "eXXX" rather than a date then return skip len
        if (skipElapsed == 0) { //time is a date/time
            final long[] lastRecordStamp = dataView.getLastRecNoStamp();
            final long lastRecordNo = lastRecordStamp[1];
            final long lastTime_mS = lastRecordStamp[0];
            final long sampleTime_nS = dataView.getSamplePeriod_nS();                                   //the sample time within the channel
            String sa;
            if (spacePos >= 0) {
                sa = str.substring(0, spacePos);
            } else {
                sa = str;
            }

            final long requestedTime_mS = Long.parseLong(sa);

            long timeDifference_mS = lastTime_mS - requestedTime_mS;
            // Integer division truncates toward zero, so a request that falls between two records
            // maps to the one nearer the last record.
            long lastRecordNoAdjust = (timeDifference_mS * 1_000_000) / sampleTime_nS;
            timeUS = (lastRecordNo - lastRecordNoAdjust) * sampleTime_nS / 1000;
        } else { //time is relative to current time. i.e. 1D10:20:30.0123
            if (spacePos <= 0) {
                spacePos = str.length();
            }
            timeUS = timePeriodStringToLong_uS(str.substring(skipElapsed, spacePos).trim());
        }

        if (timeUS < 0) {
            timeUS = 0;
        }

        return timeUS;
    }

    /**
     * Returns null when a stream source is attached, otherwise a ready failure reply labelled with
     * cmd$. Callers return any non-null result unchanged.
     */
    public CmdStruct validateDataSource(String cmd$) {
        if (Globals.STREAM_CONTROL_PROPERTIES.getStreamSource() == null) {
            return createCmdResponseString(cmd$, "Fail: Command did not process correctly\r\nNo attached data source");
        }

        return null;
    }

    /**
     * Precondition: a stream source is attached, so call this after validateDataSource. Returns a
     * failure reply when the source has no device channels, otherwise null.
     */
    public CmdStruct validateChannels (String cmd$) {
        if (Globals.STREAM_CONTROL_PROPERTIES.getStreamSource().getDeviceChannels().size() == 0) {
            return createCmdResponseString(cmd$, "Fail: Command did not process correctly\r\nNo channel information available");
        }

        return null;
    }

    /**
     * Lists each channel as "name:group:units", one response entry per channel in the order of the
     * source's channel collection, followed by OK and the terminator.
     */
    private IFQPSCommand cmdChannels () {
        return (params) -> {
            CmdStruct errorRet = validateDataSource(cmd$CHANNELS);
            if (errorRet != null) {
                return errorRet;
            }

            errorRet = validateChannels(cmd$CHANNELS);
            if (errorRet != null) {
                return errorRet;
            }


            CmdStruct retVal = new CmdStruct(cmd$CHANNELS);
            DeviceChannels deviceChannels = Globals.STREAM_CONTROL_PROPERTIES.getStreamSource().getDeviceChannels();
            List<ChannelInfoRecord> chList = new ArrayList<ChannelInfoRecord>(deviceChannels);
            for (ChannelInfoRecord cir : chList) {
                String line = "";
                line = cir.name + ":" + cir.getGroup() + ":" + cir.getUnits();
                retVal.response.add(line);
            }

            return appendCmdResponseString(retVal, cmdSuccessText);
        };

    }

    /**
     * Takes "name:group". Tokens after the second colon-separated one are ignored, and both names
     * are matched ignoring case. Only the first matching channel is disabled. A channel that is
     * already hidden is reported rather than changed, and no match gives the invalid-name failure.
     */
    private IFQPSCommand cmdHideChannel () {
        return (params) -> {
            CmdStruct errorRet = validateDataSource(cmd$HIDE_CHANNEL);
            if (errorRet != null) {
                return errorRet;
            }

            errorRet = validateChannels(cmd$HIDE_CHANNEL);
            if (errorRet != null) {
                return errorRet;
            }

            String channelString = params.trim();
            String[] channelInfo = channelString.split(":");
            int numTokens = channelInfo.length;
            if (numTokens < 2) {
                return createCmdResponseString(cmd$HIDE_CHANNEL, "Fail: Argument value is invalid\r\nInvalid channel / group name");
            }
            String chName = channelInfo[0].trim().toLowerCase();
            String grpName = channelInfo[1].trim().toLowerCase();

            if (chName.isEmpty()) {
                return createCmdResponseString(cmd$HIDE_CHANNEL, "Fail: Argument value is invalid\r\nEmpty channel name");
            }
            if (grpName.isEmpty()) {
                return createCmdResponseString(cmd$HIDE_CHANNEL, "Fail: Argument value is invalid\r\nEmpty group name");
            }

            boolean hideChannel = false;
            List<ChannelInfoRecord> chList = new ArrayList<ChannelInfoRecord>(Globals.STREAM_CONTROL_PROPERTIES.getStreamSource().getDeviceChannels());
            for (ChannelInfoRecord cir : chList) {
                if (cir.name.equalsIgnoreCase(chName) && cir.getGroup().equalsIgnoreCase(grpName)) {
                    if (!cir.isEnabled()) {
                        return createCmdResponseString(cmd$HIDE_CHANNEL, "Fail: Command did not process correctly\r\nChannel already hidden");
                    }
                    cir.setEnabled(false);
                    hideChannel = true;
                    break;
                }
            }

            if (!hideChannel) {
                return createCmdResponseString(cmd$HIDE_CHANNEL, "Fail: Argument value is invalid\r\nInvalid channel / group name");
            }

            return createCmdResponseString(cmd$HIDE_CHANNEL, cmdSuccessText);
        };

    }

    /**
     * Mirror of cmdHideChannel with the enabled test reversed. It enables the first channel
     * matching both names, and fails if that channel is already showing or if none match.
     */
    private IFQPSCommand cmdShowChannel () {
        return (params) -> {
            CmdStruct errorRet = validateDataSource(cmd$SHOW_CHANNEL);
            if (errorRet != null) {
                return errorRet;
            }

            errorRet = validateChannels(cmd$SHOW_CHANNEL);
            if (errorRet != null) {
                return errorRet;
            }

            String paramStrings = params.trim();
            String[] channelInfo = paramStrings.split(":");
            int numTokens = channelInfo.length;
            if (numTokens < 2) {
                return createCmdResponseString(cmd$SHOW_CHANNEL, "Fail: Argument value is invalid\r\nInvalid channel / group name");
            }
            String chName = channelInfo[0].trim().toLowerCase();
            String grpName = channelInfo[1].trim().toLowerCase();

            if (chName.isEmpty()) {
                return createCmdResponseString(cmd$SHOW_CHANNEL, "Fail: Argument value is invalid\r\nEmpty channel name");
            }
            if (grpName.isEmpty()) {
                return createCmdResponseString(cmd$SHOW_CHANNEL, "Fail: Argument value is invalid\r\nEmpty group name");
            }

            boolean openChannel = false;
            List<ChannelInfoRecord> chList = new ArrayList<ChannelInfoRecord>(Globals.STREAM_CONTROL_PROPERTIES.getStreamSource().getDeviceChannels());
            for (ChannelInfoRecord cir : chList) {
                if ( cir.name.equalsIgnoreCase(chName) &&  cir.getGroup().equalsIgnoreCase(grpName)) {
                    if (cir.isEnabled()) {
                        return createCmdResponseString(cmd$SHOW_CHANNEL, "Fail: Command did not process correctly\r\nChannel already showing");
                    }
                    cir.setEnabled(true);
                    openChannel = true;
                    break;
                }
            }

            if (!openChannel) {
                return createCmdResponseString(cmd$SHOW_CHANNEL, "Fail: Argument value is invalid\r\nInvalid channel / group name");
            }

            return createCmdResponseString(cmd$SHOW_CHANNEL, cmdSuccessText);
        };
    }

    /**
     * Needs exactly four tokens separated by single spaces. They are passed in order to
     * createSparseChannel as name, group, base units and the yes/no use-prefix flag. Doubled
     * spaces produce empty tokens and so a wrong count.
     */
    private IFQPSCommand cmdCreateChannel () {
        return (params) -> {
            CmdStruct errorRet = validateDataSource(cmd$CREATE_CHANNEL);
            if (errorRet != null) {
                return errorRet;
            }

            errorRet = validateChannels(cmd$CREATE_CHANNEL);
            if (errorRet != null) {
                return errorRet;
            }

            String[] paramArray = params.trim().split(" ");
            if (paramArray.length != 4) {
                return createCmdResponseString(cmd$CREATE_CHANNEL, "Fail: Argument value is invalid\r\nBad channel format (channelName channelGroup baseUnits yes/no(usePrefix))");
            }

            if (Globals.STREAM_CONTROL_PROPERTIES.getStreamSource()
                    .createSparseChannel(paramArray[0], paramArray[1], paramArray[2], paramArray[3])) {
                return createCmdResponseString(cmd$CREATE_CHANNEL, cmdSuccessText);
            } else {
                return createCmdResponseString(cmd$CREATE_CHANNEL, "Fail: Command did not process correctly\r\nError creating channel");
            }
        };
    }

    /**
     * Writes one value to an existing channel, given as "name group time value". time follows
     * decodeTimeString_uS, and value is a number or "endSeq", which logs NoValueAvailable. The two
     * validation failures are labelled with the channels command name.
     */
    private IFQPSCommand cmdLogChannelData () {
        return (params) -> {
            CmdStruct errorRet = validateDataSource(cmd$CHANNELS);
            if (errorRet != null) {
                return errorRet;
            }

            errorRet = validateChannels(cmd$CHANNELS);
            if (errorRet != null) {
                return errorRet;
            }

            // Splits the trimmed text on single spaces. The count must be exactly four, and the
            // reply says whether there were too many or too few.
            String[] paramArray = params.trim().split(" ");
            if (paramArray.length != 4) {
                if (paramArray.length > 4) {
                    return createCmdResponseString(cmd$LOG, "Fail: Too many arguments specified\r\n channelName channelGroup time value ");
                } else {
                    return createCmdResponseString(cmd$LOG, "Fail: Too few arguments specified\r\n channelName channelGroup time value ");
                }
            }

            String channel = paramArray[0].trim();
            String group = paramArray[1].trim();
            String timeStr = paramArray[2].trim();
            String valueStr = paramArray[3].trim();

            long timeUS = Long.MIN_VALUE;

            try {
                // An absolute UNIX time needs dataView to exist already, because this handler does
                // not build it. An elapsed "e" time works without a view.
                timeUS = decodeTimeString_uS(timeStr);
            } catch (NumberFormatException e) {
                return createCmdResponseString(cmd$LOG, "Fail: Argument value is invalid\r\nBad time format, UNIX time or exxxDxx:xx:xx.xxxx for daysDhours:minutes:seconds.xxx");
            }

            double value;
            try {
                if (valueStr.equalsIgnoreCase("endSeq")) {
                    value = ChannelInfoRecord.NoValueAvailable;
                } else {
                    value = Double.parseDouble(valueStr);
                }
            } catch (NumberFormatException e) {
                return createCmdResponseString(cmd$LOG, "Fail: Argument value is invalid\r\nBad numeric value");
            }

            // The lookup takes group before channel, the reverse of the argument order.
            ChannelInfoRecord found = Globals.STREAM_CONTROL_PROPERTIES.getStreamSource().channelInfoRecord(group, channel);
            if (found == null) {
                return createCmdResponseString(cmd$LOG, "Fail: Argument value is invalid\r\nChannel [" + channel + "," + group + "] not found");
            }

            // The microsecond time is multiplied by 1000 to give the nanoseconds that
            // logValueAt_nS takes.
            if (Globals.STREAM_CONTROL_PROPERTIES.getStreamSource().logValueAt_nS(found, timeUS * 1000, value)) {
                return createCmdResponseString(cmd$LOG, cmdSuccessText);
            } else {
                return createCmdResponseString(cmd$LOG, "Fail: Command did not process correctly\r\nError logging value");
            }
        };
    }

    /**
     * Reply channel shared by cmdRead and cmdGetCustomStatsRange. Each passes it in its
     * ReadRequestBlock and then blocks in take() for one GroupedSourceDataBufferLists.
     */
    private LinkedBlockingQueue<GroupedSourceDataBufferLists> readReplyQ = new LinkedBlockingQueue<>();

    /**
     * Reads up to 4095 records starting at a start time given as a period string. The second
     * argument is either an end period or "l" followed by a record count. Each reply line holds
     * the record time in microseconds, followed by every channel's value truncated to a whole
     * number.
     */
    private IFQPSCommand cmdRead() {
        return (params) -> {
            if (dataView == null) {
                dataView = Globals.STREAM_CONTROL_PROPERTIES.createDataView();
            }

            if (dataView == null)
                return createCmdResponseString(cmd$READ, "Fail: No connected device");

            long sampleTime_nS = dataView.getSamplePeriod_nS();

            // Exactly two arguments separated by single spaces. A doubled space adds an empty
            // token and fails the count.
            String[] paramArray = params.trim().split(" ");
            if (paramArray.length > 2)
                return createCmdResponseString(cmd$READ, "Fail: Too many arguments specified\r\n 2 args required: startTime [endTime | lnumber of records]");

            if (paramArray.length < 2)
                return createCmdResponseString(cmd$READ, "Fail: Too few arguments specified\r\n 2 args required: startTime [endTime | lnumber of records]");

            long startRecNo = 0;
            long len = 1;
            long startTimeUs;
            try {
                startTimeUs = timePeriodStringToLong_uS(paramArray[0].trim());
                // Times become record numbers by integer division on the sample period. With a
                // 1,000,000 ns period, "0:1" is 1,000,000 µs and record 1000, and an end of
                // "0:1.5" gives len (1,500,000 − 1,000,000) × 1000 / 1,000,000 = 500 records.
                startRecNo = startTimeUs * 1000 / sampleTime_nS;

                String p1 = paramArray[1].trim();
                if (p1.startsWith("l")) {
                    len = Long.valueOf(p1.substring(1));
                } else {
                    long endTimeUs = timePeriodStringToLong_uS(p1);
                    len = endTimeUs - startTimeUs;
                    len = len * 1000 / sampleTime_nS;
                }
            } catch (NumberFormatException e) {
                return createCmdResponseString(cmd$READ, "Fail: Argument value is invalid\r\nBad time format, xxxDxx:xx:xx.xxxx for daysDhours:minutes:seconds.xxx");
            }

            // The limit applies to the computed len, whichever form the second argument took.
            int maxRecords = 4096;
            if (len >= 4096)
                return createCmdResponseString(cmd$READ, "Fail: Command did not process correctly\r\nAttempt to read too many records (>="+Integer.toString(maxRecords) + ")");

            DeviceChannels deviceChannels = Globals.STREAM_CONTROL_PROPERTIES.getStreamSource().getDeviceChannels();
            BufferDataStats[] bufferDataStats = BufferDataStats.makeArrayBufferDataStatsFull(deviceChannels.size());
            // One request for len records at zoom 1 over all device channels, starting at
            // startRecNo. The reply arrives on readReplyQ.
            ReadRequestBlock rrb = new ReadRequestBlock(readReplyQ, (int) len, 1, deviceChannels, startRecNo, -1,bufferDataStats,-1,-1, null);
            dataView.readData(rrb);

            try {
                GroupedSourceDataBufferLists dataBufferGroupList = readReplyQ.take();
                final int nGroups = dataBufferGroupList.size();

                int groupIndex = 0;

                // An empty first group means no data. The error code picks the reason:
                // NoDataForRange, DummyData, or any other code.
                if (dataBufferGroupList.get(groupIndex).bufferList.size() == 0) {
                    if (dataBufferGroupList.errorCode == SourceDataBufferListErrorCode.NoDataForRange) {
                        return createCmdResponseString(cmd$READ, "Fail: Command did not process correctly\r\nZero data recieved");
                    } else if (dataBufferGroupList.errorCode == SourceDataBufferListErrorCode.DummyData) {
                        return createCmdResponseString(cmd$READ, "Fail: Command did not process correctly\r\nBad read");
                    } else {
                        return createCmdResponseString(cmd$READ, "Fail: Command did not process correctly\r\nTermination code received");
                    }
                } else {
                    CmdStruct retVal = new CmdStruct(cmd$READ);
                    if (dataBufferGroupList.get(groupIndex).bufferList.size() > 0) {
                        long nRecords = dataBufferGroupList.get(groupIndex).bufferList.get(0).getValidDataElementLen();
                        for (int row = 0; row < nRecords; row++) {
                            StringBuilder sb = new StringBuilder();
                            // The row time is startTimeUs plus row periods. row * sampleTime_nS is
                            // divided by 1000 before the addition, so row 3 at 4000 ns adds 12 µs.
                            sb.append(Long.toString(startTimeUs + row * sampleTime_nS / 1000));
                            sb.append(" ");
                            sb.append(Long.toString((long) dataBufferGroupList.get(groupIndex).bufferList.get(0).getData()[row]));
                            // Group 0 starts at column 1, because column 0 was already written as
                            // the first value; later groups start at column 0. groupIndex is reset
                            // after each row.
                            while (groupIndex < nGroups) {
                                int startCol = 1;
                                if (groupIndex > 0) {
                                    startCol = 0;
                                }
                                for (int col = startCol; col < dataBufferGroupList.get(groupIndex).bufferList.size(); col++) {
                                    sb.append(" ");
                                    // a group at a slower rate holds fewer records: take its record at this row's time
                                    SourceDataBuffer_double sdb = dataBufferGroupList.get(groupIndex).bufferList.get(col);
                                    // Maps this row's record onto the group's own records. At a
                                    // 4000 ns base period, a group counting every 16,000 ns and
                                    // starting at its record 62,500 uses index (250,005 × 4000 /
                                    // 16,000) − 62,500 = 1 for record 250,005. Indexes past the
                                    // valid data are clamped to the last valid element.
                                    long index = (startRecNo + row) * sampleTime_nS / sdb.getTimePerCount_nS() - sdb.getStartRecNumber();
                                    sb.append(Long.toString((long) sdb.getData()[(int) Math.min(index, sdb.getValidDataElementLen() - 1)]));
                                }
                                groupIndex++;
                            }
                            groupIndex = 0;
                            retVal.response.add(sb.toString());
                        }
                    }

                    // The data rows are already in the response, so only the terminator is added,
                    // with no OK line.
                    return appendCmdResponseString(retVal, null);
                }

            } catch (InterruptedException e) {
                return createCmdResponseString(cmd$READ, "Fail: Command did not process correctly\r\nError reading data");
            }
        };
    }

    /**
     * Exports to CSV. The file path, optionally quoted, comes first. Up to three options follow:
     * "-l" with ALL or a lines-per-file count, "-c" with yes for CRLF or no for LF, and "-s" with
     * a delimiter accepted by CSVDelimiters.fromString. The command is refused while
     * csvExportDisabledProperty is true.
     */
    private IFQPSCommand cmdSaveCSV() {
        return (params) -> {
            final String notAvailable = "CSV Save is Not Available at This Time.";
            final String validParameters = "Valid Parameters: " + "\"file path/file name\" "+
                    "-l[ALL|Max lines per file] " +
                    "-c[yes/no] " +
                    "-s[\",\", \"\\t\", \";\", \" \"]";
            if(Globals.csvExportDisabledProperty.get()) {
                return createCmdResponseString(cmd$SAVE_CSV, "Fail: Command did not process correctly\r\n" + notAvailable +" Recording in Progress.");
            }

            String str = params.trim();
            if(str.isEmpty()) {
                return createCmdResponseString(cmd$SAVE_CSV, "Fail: Invalid argument, type '$help' for command list. Empty string. " + validParameters);
            }
            // options start at a "-" after white space, so a path may contain "-"
            String[] paramArray = params.trim().split("\\s+(?=-)");
            if (paramArray.length > 4)
                return createCmdResponseString(cmd$SAVE_CSV, "Fail: Too many arguments specified\r\n Expected 4 or less" + validParameters);

            CSVOptions cSVOptions = new CSVOptions();
            // Quotes are removed anywhere in the path, and ".csv" is added when the name does not
            // already end with it, ignoring case.
            String filePath = paramArray[0].trim().replace("\"", "");
            if (!filePath.toLowerCase().endsWith(".csv"))
                filePath += ".csv";

            // Missing parent directories are created, and failure is detected by checking
            // existence again rather than by the mkdirs result. A bare file name has no parent and
            // skips this step.
            File f = new File(filePath);
            String path = f.getParent();
            if(path != null) {
                File dirCheck = new File(path);
                boolean dirExists = dirCheck.exists();
                if (!dirExists) {
                    dirCheck.mkdirs();
                }
                if (!dirCheck.exists()) {
                    return createCmdResponseString(cmd$SAVE_CSV, "Fail: Could not create directory");
                }
            }
            cSVOptions.csvFile = f;//set the File path and name
            // The export goes to one file unless a numeric -l option is given. Options are applied
            // in order, so a later repeat overrides an earlier one.
            cSVOptions.forceOneFile = true;
            for (int i = 1; i < paramArray.length; i++) {
                boolean invalidOption = true;
                // Each option needs at least one character after its two-letter flag, so "-c"
                // alone is refused here.
                if(paramArray[i].length() < 3) {
                    return createCmdResponseString(cmd$SAVE_CSV, "Fail: Too few arguments specified "+ validParameters);
                }
                if (paramArray[i].startsWith("-l")) {                   //lines per file
                    try {
                        invalidOption = false;
                        // "-lall" in any case keeps one file. Any other text after -l must parse
                        // as an int, and a parse failure returns the exception text.
                        if (paramArray[i].equalsIgnoreCase("-lall")) {
                            cSVOptions.forceOneFile = true;
                        } else {
                            cSVOptions.forceOneFile = false;
                            cSVOptions.linesPerFile = Integer.parseInt(paramArray[i].substring(2).trim());
                        }
                    } catch (Exception e) {
                        return createCmdResponseString(cmd$SAVE_CSV, "Fail: Command did not process correctly" + "Exception occurred: " + e);
                    }
                }
                if (paramArray[i].startsWith("-c")) {                   //new line character
                    invalidOption = false;
                    if (paramArray[i].substring(2).trim().equalsIgnoreCase("yes")) {
                        cSVOptions.lineTerminator = CSVLineTerminators.CrLf;
                    } else if(paramArray[i].substring(2).trim().equalsIgnoreCase("no")) {
                        cSVOptions.lineTerminator = CSVLineTerminators.Lf;
                    } else {
                        return createCmdResponseString(cmd$SAVE_CSV, "Fail: Invalid argument, type '$help' for command list. -c must be yes/no "+ validParameters);
                    }
                }
                if (paramArray[i].startsWith("-s")) {                   //delimiter character
                    invalidOption = false;
                    String seperator = ",";
                    seperator = paramArray[i].substring(2).trim();
                    seperator = seperator.replace("\"", "");
                    // OTHER or an unrecognised value is refused, so only the listed delimiters are
                    // accepted.
                    CSVDelimiters dl = CSVDelimiters.fromString(seperator);
                    if(dl == null || dl == CSVDelimiters.OTHER) {
                        return createCmdResponseString(cmd$SAVE_CSV, "Fail: Invalid argument, type '$help' for command list. -s value not valid "+ validParameters);
                    }

                    cSVOptions.delimiter = dl;
                }
                if(invalidOption) {
                    return createCmdResponseString(cmd$SAVE_CSV, "Fail: Invalid argument, type '$help' for command list " + validParameters);
                }
            }
            if(Globals.exportToCSVClass != null) {
                // The status string decides the result. "ok" in any case means success; anything
                // else is returned after the failure prefix.
                String retStatus = Globals.exportToCSVClass.exportToCSV(cSVOptions, true);
                if(retStatus.equalsIgnoreCase("ok")) {
                    return createCmdResponseString(cmd$SAVE_CSV, cmdSuccessText);
                } else {
                    return createCmdResponseString(cmd$SAVE_CSV, "Fail: Command did not process correctly\r\n" + retStatus );
                }
            } else {
                return createCmdResponseString(cmd$SAVE_CSV, "Fail: Command did not process correctly\r\n" + notAvailable + " Error Accessing Statistics.");
            }
        };
    }

    /**
     * Saves the statistics grid to the given path. When the argument is empty or contains an empty
     * quoted pair, it uses "statsGrid" plus a yyyyMMddHHmmss timestamp and ".csv", resolved
     * against the working directory. The export runs on the FX thread while this thread waits on
     * the latch.
     */
    private IFQPSCommand cmdStatsToCSV() {
        return (params) -> {
            String badParameters = " Bad Parameters. \"file path/file name\" ";
            File f;
            String str = params.trim();
            if(str.isEmpty() || str.contains("\"\"")) {
                String date = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
                params = "statsGrid" + date + ".csv";
            }
            String filePath = params.trim().replace("\"", "");
            if (!filePath.toLowerCase().endsWith(".csv"))
                filePath += ".csv";
            f = new File(filePath);
            String path = f.getParent();
            if(path != null) {
                File dirCheck = new File(path);
                boolean dirExists = dirCheck.exists();
                if (!dirExists) {
                    dirCheck.mkdirs();
                }
                if (!dirCheck.exists()) {
                    return createCmdResponseString(cmd$STATS_TO_CSV, "Fail: Could not create directory");
                }
            }
            CountDownLatch latch = new CountDownLatch(1);
            StringProperty error = new SimpleStringProperty();
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    try {
                        Globals.exportToCSVClass.exportStatsGridToCSV(f.getAbsolutePath());
                    } catch (UncheckedIOException e) {
                        // Only an UncheckedIOException becomes a reply message, using its cause's
                        // message. The finally block counts the latch down whatever the export
                        // does, so the waiting thread resumes.
                        error.set(e.getCause().getMessage());
                    } finally {
                        latch.countDown();
                    }
                }
            });
            try {
                latch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (error.get() != null) {
                return createCmdResponseString(cmd$STATS_TO_CSV, "Fail: Command did not process correctly\r\n" + error.get());
            }
            return createCmdResponseString(cmd$STATS_TO_CSV, cmdSuccessText + ". Saving stats to: " + f.getAbsolutePath());
        };
    }

    /**
     * Builds the statistics grid over the chart's current dataset range on the FX thread, where
     * the chart window and annotations are read. The grid text becomes the reply.
     */
    private IFQPSCommand cmdGetStats() {
        return (params) -> {
            CmdStruct errorRet = validateDataSource(cmd$GET_STATS);
            if (errorRet != null) {
                return errorRet;
            }

            CountDownLatch latch = new CountDownLatch(1);
            StringProperty retString = new SimpleStringProperty();
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    EIStats eiStats = new EIStats();
                    StreamSource streamSource = Globals.STREAM_CONTROL_PROPERTIES.getStreamSource();
                    Annotations annotations = Globals.annotations;
                    long datasetStartRecNo = Globals.chartWindowClass.getDatasetStartRecNo().get();
                    // the chart's dataset end is exclusive (last record + 1); the grid's range is inclusive
                    long datasetEndRecNo = Globals.chartWindowClass.getDatasetEndRecNo().get() - 1;

                    String statsGrid = eiStats.getStatsGrid(streamSource, annotations, datasetStartRecNo, datasetEndRecNo);
                    retString.set(statsGrid);
                    latch.countDown();
                }
            });
            try {
                latch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return createCmdResponseString(cmd$GET_STATS, retString.get());
        };
    }

    /**
     * Takes the same arguments as cmdRead but asks the view for statistics. The range is read into
     * a 1024-element buffer with zoom len / 1024, so 10,240 records give zoom 10.0. EIStats then
     * summarises the returned buffers on the FX thread. There is no 4096-record limit here.
     */
    private IFQPSCommand cmdGetCustomStatsRange() {
        return (params) -> {
            if (dataView == null) {
                dataView = Globals.STREAM_CONTROL_PROPERTIES.createDataView();
            }

            if (dataView == null)
                return createCmdResponseString(cmd$GET_CUSTOM_STATS_RANGE, "Fail: No connected device");

            long sampleTime_nS = dataView.getSamplePeriod_nS();

            String[] paramArray = params.trim().split(" ");
            if (paramArray.length > 2)
                return createCmdResponseString(cmd$GET_CUSTOM_STATS_RANGE, "Fail: Too many arguments specified\r\n 2 args required: startTime [endTime | lnumber of records]");

            if (paramArray.length < 2)
                return createCmdResponseString(cmd$GET_CUSTOM_STATS_RANGE, "Fail: Too few arguments specified\r\n 2 args required: startTime [endTime | lnumber of records]");

            long startRecNo = 0;
            long len = 1;
            long startTimeUs;
            try {
                startTimeUs = timePeriodStringToLong_uS(paramArray[0].trim());
                startRecNo = startTimeUs * 1000 / sampleTime_nS;

                String p1 = paramArray[1].trim();
                if (p1.startsWith("l")) {
                    len = Long.valueOf(p1.substring(1));
                } else {
                    long endTimeUs = timePeriodStringToLong_uS(p1);
                    len = endTimeUs - startTimeUs;
                    len = len * 1000 / sampleTime_nS;

                    DebugUtil.devDebugMsgln("endTimeUs: " + endTimeUs);
                }
                DebugUtil.devDebugMsgln("startTimeUs : " + startTimeUs + "  startRecNo : " + startRecNo + "  p1 : " + p1 + "  len : " + len + "  Sample Time nS: " + sampleTime_nS + " calculated end sample:" + (startRecNo +len) + " calculated end time:" + (startRecNo +len) * sampleTime_nS / 1000);

            } catch (NumberFormatException e) {
                return createCmdResponseString(cmd$GET_CUSTOM_STATS_RANGE, "Fail: Argument value is invalid\r\nBad time format, xxxDxx:xx:xx.xxxx for daysDhours:minutes:seconds.xxx");
            }

            DebugUtil.devDebugMsgln("Start :" + startTimeUs+"  End len : "+len);
            StreamSource streamSource = Globals.STREAM_CONTROL_PROPERTIES.getStreamSource();
            DeviceChannels deviceChannels = streamSource.getDeviceChannels();
            BufferDataStats[] bufferDataStats = BufferDataStats.makeArrayBufferDataStatsFull(deviceChannels.size());
            int buffSize = 1024;
            double zoomLevel = len / (double)buffSize;

            DebugUtil.devDebugMsgln("len = "+len+"buffSize = "+buffSize+"zoomLevel = "+zoomLevel+"   buff*Zoom = "+(buffSize*zoomLevel));
            ReadRequestBlock rrb = new ReadRequestBlock(readReplyQ,buffSize, zoomLevel, deviceChannels, startRecNo,-1,bufferDataStats,-1,-1, null);
            rrb.statsFlag = true;
            dataView.readData(rrb);
            GroupedSourceDataBufferLists dataBufferList;
            StringProperty retString = new SimpleStringProperty();
            try {
                int groupIndex = 0;
                long startTime = System.nanoTime();
                dataBufferList = readReplyQ.take();
                DebugUtil.devDebugMsgln("readReplyQ.take() took : "+(System.nanoTime()-startTime)/1e9);
                // Same empty-reply handling as cmdRead, checking only the first group.
                if (dataBufferList.get(0).bufferList.size() == 0) {
                    if (dataBufferList.errorCode == SourceDataBufferListErrorCode.NoDataForRange) {
                        return createCmdResponseString(cmd$GET_CUSTOM_STATS_RANGE, "Fail: Command did not process correctly\r\nZero data recieved");
                    } else if (dataBufferList.errorCode == SourceDataBufferListErrorCode.DummyData) {
                        return createCmdResponseString(cmd$GET_CUSTOM_STATS_RANGE, "Fail: Command did not process correctly\r\nBad read");
                    } else {
                        return createCmdResponseString(cmd$GET_CUSTOM_STATS_RANGE, "Fail: Command did not process correctly\r\nTermination code received");
                    }
                } else {

                    CountDownLatch latch = new CountDownLatch(1);
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            EIStats eiStats = new EIStats();
                            String customStatsRange = eiStats.getCustomStatsRange(dataBufferList);
                            retString.set(customStatsRange);
                            latch.countDown();
                        }
                    });
                    try {
                        latch.await();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } catch (InterruptedException e) {
                return createCmdResponseString(cmd$GET_CUSTOM_STATS_RANGE, "Fail: Command did not process correctly\r\nError reading data");
            }
            return createCmdResponseString(cmd$GET_CUSTOM_STATS_RANGE, retString.get());
        };
    }

    /**
     * Splits the arguments on commas, otherwise unchanged, and lets
     * ChartWindowController.commandTakeSnapshot handle them on the FX thread. Its returned text
     * becomes the reply.
     */
    private IFQPSCommand cmdTakeSnapshot() {
        return (params) -> {

            String[] paramArray = params.trim().split(",");
            CountDownLatch latch = new CountDownLatch(1);
            StringProperty retString = new SimpleStringProperty();
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    retString.set(ChartWindowController.commandTakeSnapshot(paramArray, null));
                    latch.countDown();
                }
            });
            try {
                latch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return createCmdResponseString(cmd$TAKE_SNAPSHOT, retString.get().toString());
        };
    }

    /**
     * Returns how many leading characters mark an elapsed time: 1 for "e" in either case, 0 for an
     * absolute time. decodeTimeString_uS uses the result directly as the substring offset.
     */
    private int isElapsedTime (String str) {
        if (str.toLowerCase().startsWith("e")) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Parses "[days d][[hours:]minutes:]seconds[.fraction]" into microseconds, reading the fields
     * after the "d" from the right. "1d10:20:30.5" gives 30.5 + 20×60 + 10×3600 + 86,400 =
     * 123,630.5 s, returned as 123,630,500,000 µs. A fourth time field, or any field that cannot
     * be parsed, throws NumberFormatException. An empty string fails when parsing the seconds.
     */
    private long timePeriodStringToLong_uS (String params) throws NumberFormatException {
        params = params.trim().toLowerCase();
        String[] strDays = params.split("d", -1);
        int days = 0;
        double retVal = 0.0;
        if (strDays.length == 0)
            throw new NumberFormatException();

        String[] strTime;
        if (strDays.length > 1) {
            days = Integer.parseInt(strDays[0]);
            // "2d" leaves an empty time part, which counts as no fields, so only the days are
            // added: 172,800,000,000 µs.
            strTime = strDays[1].isEmpty() ? new String[0] : strDays[1].split(":");
        } else {
            strTime = strDays[0].split(":");
        }

        int idx = strTime.length;   //fields are read backwards, starting with the seconds

        if (--idx >= 0) {
            retVal = Double.parseDouble(strTime[idx]);         //seconds.fractional
        }

        if (--idx >= 0) {
            retVal += (Integer.parseInt(strTime[idx]) * 60);         //add minutes
        }


        if (--idx >= 0) {
            retVal += (Integer.parseInt(strTime[idx]) * 60 * 60);    //add hours
        }

        if (--idx >= 0) {
            throw new NumberFormatException();
        }

        retVal += ((double) days*24*60*60);                      //add days
        // The sum is a double in seconds, scaled to microseconds and truncated toward zero.
        return (long) (retVal * 1e6);                            //return uS
    }

    /**
     * Starts recording into a new directory named by the argument. The path must contain a "/"
     * after its first character and must not exist yet. Any previous view is shut down first.
     * After asking for recording, it polls the state and replies once recording is confirmed and a
     * new view has been built.
     */
    private IFQPSCommand cmdStartStream () {
        return (params) -> {
            if (Globals.STREAM_CONTROL_PROPERTIES == null || Globals.STREAM_CONTROL_PROPERTIES.getConnectedDevice() == null || Globals.STREAM_CONTROL_PROPERTIES.getConnectedDevice().isEmpty()) {
                return createCmdResponseString(cmd$START_STREAM, "Fail: No connected device");
            }

            // Any state other than STOPPED, including a stream that is still starting, is refused.
            if (Globals.STREAM_CONTROL_PROPERTIES.getStreamControlState() != StreamControlState.STOPPED) {
                return createCmdResponseString(cmd$START_STREAM, "Fail: Command did not process correctly\r\nStream already running");
            }

            String error = "";

            // The old view is shut down and cleared so that the read and stats handlers build a
            // new one after recording starts.
            if (dataView != null) {
                dataView.shutdown();
                dataView = null;
            }

            String dest = params.trim();
            String destOriginal = dest;
            dest = dest.replace("\"", "");
            dest = dest.replace("\\", "/");           //some systems output windows style path there
            if (dest.length() == 0) {
                return createCmdResponseString(cmd$START_STREAM, "Fail: Argument value is invalid\r\nDestination file must be specified");
            }

            int pos = dest.lastIndexOf("/");
            // pos 0 means the only "/" is the first character, as in "/rec001", and -1 means there
            // is none; both are refused.
            if (pos <=0) {
                error = "Fail: Argument value is invalid\r\nInvalid file path (eg /user/data/recording001)";
            } else {
                pos++;
                try {
                    File f = Utilities.fileWithSpaces(dest);
                    if (f.exists()) {
                        error = "Fail: Directory already exists\r\nRec Dir must not already exist, please use a new name for the rec dir you would like to use";
                    } else {
                        // Creating the directory with mkdirs and then deleting it checks that the
                        // directory can be made and removed, and leaves only its parents in place.
                        if (!f.mkdirs()) {
                            error = "Fail: Could not create directory";
                        } else {
                            if (!f.delete()) {
                                error = "Fail: Insufficient access rights (delete)";
                            } else {
                                // pos is one past the last "/". "/user/data/rec001" gives recDir
                                // "/user/data/", with its trailing slash, and recName "rec001".
                                String recName = dest.substring(pos);
                                String recDir = dest.substring(0, pos);
                                Globals.STREAM_CONTROL_PROPERTIES.setNextScriptRecordingPath(recDir, recName);
                            }
                        }
                    }
                } catch (Exception e) {
                    error = "Fail: Bad address provided";
                }
            }

            if (!error.isEmpty()) {
                return createCmdResponseString(cmd$START_STREAM, error);
            }

            Globals.STREAM_CONTROL_PROPERTIES.setExternalStreamStart(true);

            Globals.STREAM_CONTROL_PROPERTIES.onToggleRecording(false, true);

            StreamControlState streamState;
            streamState = StreamControlState.STOPPED;

            Integer timeoutMilliSec = 10000;
            long startTime = System.currentTimeMillis();
            // First wait: polls every 500 ms until the state leaves STOPPED, giving up after 10 s.
            // The state is read before each sleep and tested after it.
            while (true) {
                streamState = Globals.STREAM_CONTROL_PROPERTIES.getStreamControlState();
                if (System.currentTimeMillis()-startTime > timeoutMilliSec) {
                    return createCmdResponseString(cmd$START_STREAM, "Fail: Command did not process correctly\r\nStream did not start within " + Integer.toString(timeoutMilliSec / 1000) + " seconds. Check device supports streaming with QPS.");
                }
                try {
                    Thread.sleep (500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (streamState != StreamControlState.STOPPED)
                    break;
            }

            // Second wait spins without sleeping or a time limit until the state is STOPPED or
            // RECORDING, passing over any states in between.
            while (true) {
                streamState = Globals.STREAM_CONTROL_PROPERTIES.getStreamControlState();
                if (streamState == StreamControlState.STOPPED || streamState == StreamControlState.RECORDING)
                    break;
            }

            // Only a RECORDING state gets a view. A return to STOPPED means the start failed.
            if (streamState == StreamControlState.RECORDING)
                dataView = Globals.STREAM_CONTROL_PROPERTIES.createDataView();
            else
                dataView = null;

            if (dataView == null) {
                return createCmdResponseString(cmd$START_STREAM, "Fail: Command did not process correctly\r\nStream did not start");
            } else {
                return createCmdResponseString(cmd$START_STREAM, cmdSuccessText + ". Streaming to [" + destOriginal +"]");
            }
        };
    }

    /**
     * Stops only a stream in the RECORDING state, and clears the scripted recording path that
     * "$start stream" set.
     */
    private IFQPSCommand cmdStopStream () {
        return (params) -> {
            if (Globals.STREAM_CONTROL_PROPERTIES.getStreamControlState() != StreamControlState.RECORDING) {
                return createCmdResponseString(cmd$STOP_STREAM, "Fail: Command did not process correctly\r\nStream not running");
            }

            Globals.STREAM_CONTROL_PROPERTIES.onToggleRecording(false, false);
            Globals.STREAM_CONTROL_PROPERTIES.clearScriptedRecordingPath();

            return createCmdResponseString(cmd$STOP_STREAM, cmdSuccessText);
        };
    }

    /**
     * "$help" and "$help all" list every command with its description, in name order. "$help
     * internal" lists only commands flagged internal. More than one word falls back to the normal
     * listing, and any other single word fails.
     */
    private IFQPSCommand cmdHelp() {
        return (params) -> {
            boolean internalCommands = false;
            String[] paramArray = params.trim().split(" ");

            //the only valid arguments are "all" and "internal"
            if(paramArray.length != 1 || paramArray[0].isEmpty()) {
                //just do a normal help with no parameters
            } else {
                String param = paramArray[0];
                if (param.equalsIgnoreCase("all") || param.equalsIgnoreCase("internal")) {
                    if (param.equalsIgnoreCase("internal"))
                        internalCommands = true;
                } else {
                    return createCmdResponseString (cmd$HELP, "Fail: Try $help | $help all | $help internal");
                }
            }

            CmdStruct cmdStruct = new CmdStruct(cmd$HELP);
            // The TreeSet sorts the names lexically, so the help order does not depend on HashMap
            // iteration.
            SortedSet<String> sortedCommandsSet = new TreeSet<String>();
            for (Iterator<Map.Entry<String, IFQPSCommand>> it = commands.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, IFQPSCommand> entry = it.next();
                String command = entry.getKey();
                sortedCommandsSet.add(command);
            }

            cmdStruct.response.add("Available Commands:");
            for (Iterator<String> jtt = sortedCommandsSet.iterator(); jtt.hasNext(); ) {
                String command = jtt.next();
                CommandInfo commandInfo = commandsInfo.get(command);
                if (commandInfo != null) {
                    if (internalCommands) {
                        if (commandInfo.isInternal) {
                            String helpCommand = "Command: " + command
                                    + " Description: " + commandInfo.description;
                            cmdStruct.response.add (helpCommand);
                        }
                    } else {
                        String helpCommand = "Command: " + command
                                + " Description: " + commandInfo.description;
                        cmdStruct.response.add (helpCommand);
                    }
                }
            }

            cmdStruct.response.add(">");
            return cmdStruct;
        };
    }

    /**
     * Registering the same name again replaces both entries, keeping the two maps keyed
     * identically.
     */
    private void addCommand(String name, IFQPSCommand command,
                            String description, boolean isInternal) {
        commands.put(name, command);
        commandsInfo.put(name, new CommandInfo(name, description, isInternal));
    }

    /**
     * Returns null only for an unknown name, which tells execute(String) to try a shorter prefix.
     * A handler that throws an Exception gets a generic failure reply with an empty command string
     * instead.
     */
    public CmdStruct execute(String name, String params) {
        if (commands.containsKey(name)) {
            try {
                return commands.get(name).execute(params);
            }
            catch (Exception e) {
                return createCmdResponseString("", "Fail: Command did not process correctly\r\nError executing command [" + name + " " + params + "]");
            }
        } else
            return null;
    }

    /**
     * Matches "$" lines by trying the longest run of words first and dropping one trailing word
     * per attempt. "$List -details" matches "$list -details" before "$list" is ever tried. "$start
     * stream /Data/Rec1" fails with all three words, then matches "$start stream" with params "
     * /Data/Rec1". Params come from the original string, so arguments keep their case.
     */
    public CmdStruct execute(String str) {
        CmdStruct cmdStruct = null;
        String origStr = new String (str);
        if (str.startsWith("$")) {
            str = str.toLowerCase();  //command names are matched in lower case, arguments are taken from the original string
            String[] strings = str.split("\\s+");
            // Trailing whitespace is dropped so each step removes exactly one word. Internal runs
            // of spaces are collapsed only in the name passed to the lookup, which keeps cmdStr's
            // length aligned with origStr for the params substring.
            String cmdStr = str.replaceAll("\\s+$", "");
            for (int i = strings.length - 1; i >= 0; i--) {
                cmdStruct = execute(cmdStr.replaceAll("\\s+", " "), origStr.substring(cmdStr.length()));
                if (cmdStruct != null) {
                    return cmdStruct;
                }
                if (i > 0) {
                    // Cutting the last word's length off cmdStr, then trimming trailing
                    // whitespace, removes that word and the gap before it.
                    int index = cmdStr.length() - strings[i].length();
                    cmdStr = cmdStr.substring(0, index).replaceAll("\\s+$", "");
                }
            }
        } else if (!str.equals("")) {
            // Lines without "$" go to QIS unchanged, case included. An empty line falls through to
            // the bad-command reply.
            cmdStruct = new CmdStruct(str);
            ecxcuteQISCommand(cmdStruct);
        }
        if (cmdStruct == null) {
            cmdStruct = createCmdResponseString ("", "Fail: Bad command, type '$help' for command list\r\nCommand not recognised");
        } else {
            // Runs only after a command produced a reply. For "$" lines, str is the lowercased
            // text, which isRecordAveragingCommand always rejects.
            handleSpecialCases(str);
        }
        return cmdStruct;
    }

    /**
     * Always reports false.
     */
    public boolean attachDevice () {
        return false;
    }

    public QISIOServer getQisServer() {
        return qisServer;
    }

    public void setQisServer(QISIOServer qisServer) {
        this.qisServer = qisServer;
    }

    /**
     * With the server cleared, QIS-bound commands fail with the no-connection reply until a new
     * server is set.
     */
    public void invalidateQisServer() {
        setQisServer(null);
    }

    private void handleSpecialCases (String str) {
        if (isRecordAveragingCommand(str)) {
            handleRecordAveragingCommand(str);
        }
    }

    /**
     * True for a non-"$" line containing any of the four averaging spellings. The test is
     * case-sensitive, because non-"$" lines are not lowercased.
     */
    private boolean isRecordAveragingCommand(String str) {
        if (str.startsWith("$"))
            return false;
        else {
            if (!str.contains("record:averaging") && !str.contains("rec:ave") && !str.contains("record averaging") && !str.contains("rec ave"))
                return false;
            else
                return true;
        }
    }

    /**
     * The whole command line is handed over; no parsing happens here.
     */
    private void handleRecordAveragingCommand (String str) {
        // the sample time control is updated on the FX thread, not the telnet connection's
        if (Globals.chartWindowClass != null)
            Platform.runLater(() -> Globals.chartWindowClass.setSampleAveragingTime(str));
    }

    @FunctionalInterface
    public interface IFQPSCommand {
        CmdStruct execute (String params);
    }

    /**
     * Help text for one registered command. Help reads description and isInternal, while command
     * repeats the map key.
     */
    private class CommandInfo {
        public String command;
        public String description;
        public boolean isInternal;

        public CommandInfo (String command, String description, boolean isInternal) {
            this.command = command;
            this.description = description;
            this.isInternal = isInternal;
        }
    }

}
