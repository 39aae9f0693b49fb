package axis;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The y axes of a chart, one per channel group, in display order, and the highlight of traces.
 */
public class YAxisList {
    private final List<ChAxis> yAxisList = new CopyOnWriteArrayList<>();
    private volatile long timePerCount_nS = 1;

    public List<ChAxis> getyAxisList() {
        return yAxisList;
    }

    /** The axes in display order, left to right. */
    public List<ChAxis> getOrderedAxisList() {
        return new ArrayList<>(yAxisList);
    }

    public long getTimePerCount_nS() {
        return timePerCount_nS;
    }

    public void setTimePerCount_nS(long timePerCount_nS) {
        this.timePerCount_nS = timePerCount_nS;
    }

    /** The axis of a group (ignoring case), or null. */
    public ChAxis getAxis(String group) {
        return yAxisList.stream().filter(axis -> axis.getGroupName().equalsIgnoreCase(group)).findFirst().orElse(null);
    }

    /** Highlights one channel: every other trace is faded. */
    public void highlightOn(String group, String channel) {
        for (ChAxis axis : yAxisList) {
            axis.setFade(true, axis.getGroupName().equalsIgnoreCase(group) ? Set.of(channel) : Set.of());
        }
    }

    /** Highlights a group: the traces of every other group are faded. */
    public void highlightOn(String group) {
        for (ChAxis axis : yAxisList) {
            axis.setFade(!axis.getGroupName().equalsIgnoreCase(group), Set.of());
        }
    }

    public void highlightOff() {
        for (ChAxis axis : yAxisList) {
            axis.setFade(false, Set.of());
        }
    }
}
