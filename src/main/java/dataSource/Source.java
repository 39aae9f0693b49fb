/*
 * Base data source that holds a channel set, an optional stream header, a record mode and device
 * details, and gives every device command a default with no effect. Each cmd, start, stop and
 * record-fetch method here returns null or false and sends nothing, so a subclass must override a
 * method for it to do anything. initFromHeader copies the header's channel records into the
 * channel set, so streamHeader must be assigned before it is called. addFileInChannel passes a
 * file-backed channel to every registered handler in list order.
 */
package dataSource;

import Channels.ChannelInfoRecord;

import command.CmdStruct;

import deviceUIControllerInterface.DeviceInfoBase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import sparseData.SparseDataInFile;

/**
 * General source could be anything from file to control/data pairs...
 *
 */
public class Source implements cmdPatternIf
{

    protected boolean isLiveMode = false;
    protected boolean isLiveConnection = false;

    /**
     * Public and null until assigned from outside; initFromHeader reads it and throws
     * NullPointerException if it is still null.
     */
    public StreamHeader_V2 streamHeader = null;

    /**
     * Starts as an empty set and is only ever replaced by a non-null object, so getDeviceChannels
     * never returns null.
     */
    private DeviceChannels sourceDeviceChannels = new DeviceChannels(); // DeviceChannels in UI format.

    /**
     * A null argument leaves the default empty channel set in place; otherwise the given object
     * becomes this source's channel set.
     */
    public Source(final DeviceChannels deviceChannels)
    {
        if(deviceChannels == null)
            return;

        setDeviceChannels(deviceChannels);
    }

    /*
       Handlers notified, in order, when a channel is added from a file.
     */

    public List<IFChannelAddedEvent>channelAddedEventHandlerList = new ArrayList<>();
    /**
     * Calls each handler with the same SparseDataInFile, in the order they were added; with no
     * handlers it does nothing, and an exception from one handler stops the ones after it.
     */
    public void addFileInChannel(final SparseDataInFile sdif)
    {
        for(IFChannelAddedEvent e : channelAddedEventHandlerList)
            e.execute(sdif);
    }

    /**
     * Clears the channel set before adding, so no channels from an earlier header remain; records
     * are added in the order getAllDetailsList returns them.
     */
    public void initFromHeader()
    {
        // load up the channels from the stream header
        getDeviceChannels().clear();
        for(ChannelInfoRecord ci : streamHeader.getAllDetailsList())
            getDeviceChannels().addInfoRecord(ci);
    }


    /**
     * These three and every method down to cmdGetIDN have no effect here: void ones do nothing,
     * boolean ones return false and the rest return null, so callers of this base class must
     * expect those values.
     */
    public void setLiveMode() {  }
    public void setArchiveMode() {  }
    public void shutdown() {  }
    public List<String> queryQisStream() { return null; }
    public List<String> getRecStream() { return null; }
    public boolean cmdStartStream()
    { boolean retVal = false; return retVal; }
    public boolean cmdStopStream()
    { boolean retVal = false; return retVal; }
    public CmdStruct cmdQueryStream() { CmdStruct retVal = null; return retVal; }
    public CmdStruct cmdReadStreamHeader()
    { CmdStruct retVal = null; return retVal; }
    public CmdStruct cmdReadStreamData()
    { CmdStruct retVal = null; return retVal; }
    public String cmdGetAveraging() { return null; }
    public String cmdSetAveraging(String avg) { return null; }
    public String cmdGetRecTriggerMode() { return null; }
    public String cmdSetRecTriggerMode(String mode) { return null; }
    public String cmdGetChannelRecordEnable(String channel) { return null; }
    public String cmdSetChannelRecordEnable(String channel, String option) { return null; }
    public String cmdPatternAdd(final String name, final String pattern) { return null; }
    public String cmdPatternDelete(final String name, final String index) { return null; }
    public String cmdPatternClear(final String name) { return null; }
    public String[] cmdPatternDump(final String name) { return null; }
    public String cmdRunPattern(final String option) { return null; }
    public String cmdGetRunPattern() { return null; }
    public boolean saveHeaderFromCmd(final List<String> header){ return false;    }
    /**
     * The three startDataSource overloads differ only in how channels and the recording target are
     * passed; here all return false without opening anything, and this class never throws the
     * declared IOException.
     */
    public boolean startDataSource(final ArrayList<ChannelInfoRecord> deviceChannels)throws IOException   { return false;    }
    public boolean startDataSource(final String recordingPath, final String recordingName,
                                   final ArrayList<ChannelInfoRecord> deviceChannels,
                                   final Consumer<Integer> fileCreatedIncrementConsumer)throws IOException   { return false;    }

    public boolean startDataSource(final String recordingPath,
                                   final String recordingName,
                                   final ArrayList<StreamHeaderBaseData.ChannelGroup> deviceChannels,
                                   final DeviceInfoBase deviceDetails,
                                   final Consumer<Integer> fileCreatedIncrementConsumer)throws IOException   { return false;    }

    public boolean stopDataSource()  { return false;  }
    /**
     * The record-fetch methods leave dataArrays untouched and return a null SourceControlBlock.
     */
    public SourceControlBlock getMostRecent(ArrayList<double[]> dataArrays){ return null; };
    public SourceControlBlock getMostRecentSince(ArrayList<double[]> dataArrays, SourceControlBlock scb){ return null; };
    public SourceControlBlock getLeastRecent(ArrayList<double[]> dataArrays){ return null; };
    public SourceControlBlock getNext(ArrayList<double[]> dataArrays, SourceControlBlock scb, long step){ return null; }
    public boolean cmdTerminateStream(){return false;};
    public String cmdStopPattern(){return null;};
    public String cmdGetPatTriggerExt(){return null;};
    public String cmdSetPatTriggerExt(boolean On){return null;};
    public String cmdGetPatTriggerExtType(){return null;};
    public String cmdSetPatTriggerExtType(boolean edge){return null;};
    public String cmdGetPatRepeatCount(){return null;};
    public String cmdSetPatRepeatCount(int count){return null;};
    public String cmdSetConfRunTrigMode(String mode){return null;};
    public String cmdGetConfRunTrigMode(){return null;};
    public String cmdSetConfOutMode(String mode){return null;};
    public String cmdGetConfOutMode(){return null;};
    public String cmdSetRunPower(String state){return null;};
    public String cmdGetRunPower(){return null;};
    public String cmdSetConfOutLimit(String channel, String limit){return null;};
    public String cmdGetConfOutLimit(String channel){return null;};
    public String cmdSetSignalVoltage(String channel, String voltage){return null;};
    public String cmdGetSignalVoltage(String channel){return null;};
    /**
     * Record mode is plain stored state: it is null until setStreamRecordMode is called, and
     * nothing in this class reads it.
     */
    public StreamRecordModes getStreamRecordMode() {    return streamRecordMode;    }
    public void setStreamRecordMode(StreamRecordModes streamRecordMode)
    {    this.streamRecordMode = streamRecordMode;    }
    private StreamRecordModes streamRecordMode;
    public String cmdSetStreamResample(String resample){return null;};
    public String cmdGetStreamResample(){return null;};
    public String cmdSetConfOutPortPull(String port, String mode){return null;};
    public String cmdGetConfPortPull(String port){return null;};
    public String cmdSetTrigOutMode(String mode){return null;};
    public String cmdGetTrigOutMode(){return null;};
    public String cmdSetTrigOutThresholdCurrent(String name, String value){return null;};
    public String cmdGetTrigOutThresholdCurrent(String name){return null;};
    public String cmdSetTrigOutThresholdPower(String name, String value){return null;};
    public String cmdGetTrigOutThresholdPower(String name){return null;};
    public String cmdSetStreamModePower(final String param){return null;};
    public String cmdGetStreamModePower(){return null;};
    public String cmdGetRecTriggerType() {    return null;    }
    public String cmdSetRecTriggerType(String type) {    return null;    }
    public String cmdSetBitCount() {    return null;    }
    public String cmdGetRunInt() {    return null;    }
    public String cmdSetFaultReset() {    return null;    }
    public String cmdGetTest() {    return null;    }
    public String[] cmdGetIDN() { return null;    }


    /**
     * Protected, with a protected setter, so it stays null unless a subclass or a class in this
     * package assigns it.
     */
    protected DeviceInfoBase deviceDetails;
    public DeviceInfoBase getDeviceDetails()    {        return deviceDetails;    }
    protected void setDeviceDetails(DeviceInfoBase deviceDetails)    {        this.deviceDetails = deviceDetails;    }

    /**
     * Callback type for addFileInChannel; because it is a functional interface, a lambda can be
     * added straight to channelAddedEventHandlerList.
     */
    @FunctionalInterface
    public interface IFChannelAddedEvent
    {
        public void execute(SparseDataInFile sdif);
    };

    /**
     * Returns the live object, not a copy, so changes made through it change this source's
     * channels.
     */
    public DeviceChannels getDeviceChannels()    {        return sourceDeviceChannels;    }
    /**
     * The current set is cleared first and replaced only when the argument is non-null, so null
     * leaves an emptied set; the old object is emptied even when it is replaced, and any other
     * holder of it sees that.
     */
    public void setDeviceChannels(final DeviceChannels deviceChannels)
    {
        sourceDeviceChannels.clear();
        if(deviceChannels != null)
            sourceDeviceChannels = deviceChannels;
    }
}
