package application;

/**
 * The actions of the timeline region menu items.
 */
public interface TimelineMenuInterface {

	void saveTimelineRangeAction();

	void exportTimelineRangeAction();
}
