package application.chartWindow.tabPanes.controls.autoanno;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The auto-annotation rules of one group and channel. The list is read by the stream data thread
 * while the UI edits it, so it is copy-on-write.
 */
public class GroupChannelAnnotations
{
	protected final String group;
	protected final String channel;
	protected final List<AutoAnnotation> autoAnnotations = new CopyOnWriteArrayList<>();

	public GroupChannelAnnotations(String group, String channel)
	{
		this.group = group;
		this.channel = channel;
	}

	public String getGroup()
	{
		return group;
	}

	public String getChannel()
	{
		return channel;
	}

	public List<AutoAnnotation> getAutoAnnotations()
	{
		return autoAnnotations;
	}

	public void addAutoAnnotation(AutoAnnotation autoAnnotation)
	{
		autoAnnotations.add(autoAnnotation);
	}

	/**
	 * Returns null when no rule has the id.
	 */
	public AutoAnnotation getAutoAnnotation(int id)
	{
		for (AutoAnnotation autoAnnotation : autoAnnotations)
		{
			if (autoAnnotation.id == id)
				return autoAnnotation;
		}
		return null;
	}

	public void removeAutoAnnotation(int id)
	{
		autoAnnotations.removeIf(autoAnnotation -> autoAnnotation.id == id);
	}

	public boolean hasIncompleteAutoTriggerAnnotations()
	{
		for (AutoAnnotation autoAnnotation : autoAnnotations)
		{
			if (!autoAnnotation.isComplete())
				return true;
		}
		return false;
	}
}
