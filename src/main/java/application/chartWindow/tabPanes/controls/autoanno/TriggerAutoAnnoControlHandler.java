/*
 * Applies the channel-value auto annotations to each batch of stream data. handle returns early
 * unless the control has entries with at least one incomplete annotation. After reset, handle
 * first refetches the chart's Annotations and skips that batch. For each group and channel entry
 * it finds the matching enabled channel in the batch and takes its double buffer. It then passes
 * the samples, the sample period and the starting record number to each AutoAnnotation of that
 * entry.
 */
package application.chartWindow.tabPanes.controls.autoanno;

import Channels.ChannelInfoRecord;

import annotations.Annotations;

import dataSource.SourceDataBufferList;
import dataSource.SourceDataBuffer_double;
import dataSource.SourceDataGroupList;
import dataSource.StreamHeaderBaseData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import utils.DebugUtil;

public class TriggerAutoAnnoControlHandler {

    protected TriggerAutoAnnoControl triggerAutoAnnoControl = null;
    protected Annotations annotations = null;


    public TriggerAutoAnnoControlHandler(TriggerAutoAnnoControl triggerAutoAnnoControl) {
        this.triggerAutoAnnoControl = triggerAutoAnnoControl;
        this.annotations = triggerAutoAnnoControl.triggeringTabPane.getChartWindowController().getAnnotations();
    }


    /**
     * Dropping the reference makes the next handle call fetch Annotations again from the chart
     * window controller.
     */
    public void reset() {
        annotations = null;
    }

    public void handle(SourceDataGroupList dataGroupList) {
        if (!triggerAutoAnnoControl.hasAutoTriggerAnnotations()) {
            return;
        }

        if (!triggerAutoAnnoControl.hasIncompleteAutoTriggerAnnotations()) {
            return;
        }

        // The batch that triggers the refetch is not processed; processing resumes with the next
        // batch.
        if (annotations == null) {
            annotations = triggerAutoAnnoControl.triggeringTabPane.getChartWindowController().getAnnotations();
            return;
        }


        for (Iterator<Map.Entry<String, GroupChannelAnnotations>> it = triggerAutoAnnoControl.groupChannelAnnotations.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, GroupChannelAnnotations> entry = it.next();
            GroupChannelAnnotations groupChannelAnnotations = entry.getValue();

            String group = groupChannelAnnotations.getGroup();
            String channel = groupChannelAnnotations.getChannel();

            List<AutoAnnotation> autoAnnotations = groupChannelAnnotations.getAutoAnnotations();


            int obvGroupId = -1;
            int obvChanIdx = -1;
            ChannelInfoRecord obvCIR = null;
            long dt_nS = -1;

            boolean found = false;

            ArrayList<StreamHeaderBaseData.ChannelGroup> channelGroupList = dataGroupList.getChannelGroupList();
            for (StreamHeaderBaseData.ChannelGroup cg : channelGroupList) {
                for (ChannelInfoRecord chan : cg.getDetailsDeviceEnabledList()) {
                    if (!chan.getGroup().equalsIgnoreCase(group)) {
                        continue;
                    }
                    // find the first channel in the group matching by name; in dev debug mode the Trigger channel also matches
                    boolean chanFound = false;
                    if (DebugUtil.isEnableDevDebug()) {
                        chanFound = chan.getName().equals("Trigger")
                                || chan.getName().equalsIgnoreCase(channel);
                    } else {
                        chanFound = chan.getName().equalsIgnoreCase(channel);
                    }

                    if (!chanFound) {
                        continue;
                    }

                    obvGroupId = cg.getSortedGroupId();
                    // The buffer index is dataPosition - 1, so dataPosition 3 reads buffer 2.
                    obvChanIdx = chan.dataPosition - 1;
                    obvCIR = chan;
                    dt_nS = chan.getSampleTime_nS();
                    found = true;
                    break;
                }
                if (found) {
                    break;
                }
            }

            // Skips the entry when no channel matched or the batch has no buffer list for that
            // group id.
            if (!found || dataGroupList.getOuterGroupBufferList().length <= obvGroupId) {
                continue;
            }

            SourceDataBufferList sdbl = dataGroupList.getOuterGroupBufferList()[obvGroupId];
            SourceDataBuffer_double sdb = (SourceDataBuffer_double) sdbl.getSourceDataBuffer(obvChanIdx);
            if (sdb == null) {
                continue;
            }
            double[] data = sdb.getData();

            if (data != null) {
                long mostRecentRecNo = obvCIR.getMostRecentRecNo();
                // Record number of the first sample in this buffer: a mostRecentRecNo of 1000 with
                // 200 samples gives 800.
                long lastReadStartRecNo = mostRecentRecNo - data.length;

                // mostRecentRecNo may be smaller than the buffer size, so limit the lower bound to 0
                if (lastReadStartRecNo < 0) {
                    lastReadStartRecNo = 0;
                }

                // Each annotation of the entry gets the same samples and start record number, in
                // list order.
                for (int i = 0; i < autoAnnotations.size(); i++) {
                    AutoAnnotation autoAnnotation = autoAnnotations.get(i);

                    autoAnnotation.process(annotations, dt_nS, data, lastReadStartRecNo);
                }

            }

        }
    }
}
