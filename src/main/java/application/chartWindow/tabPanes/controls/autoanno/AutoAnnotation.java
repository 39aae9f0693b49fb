/*
 * Watches blocks of sample data for a trigger and adds annotations when it fires. Each instance
 * holds an optional value condition, an optional time condition and a TriggerAnnotation template.
 * process walks each block, asks each condition whether the sample satisfies it, and adds an
 * annotation built from the template at that sample's position. A count of fired annotations and a
 * completion flag persist across calls and are checked against the count rule of the value
 * condition if present, else the time condition. reset clears them for a new run, and toTableRow
 * summarises the setup for display.
 */
package application.chartWindow.tabPanes.controls.autoanno;

import annotations.Annotation;
import annotations.AnnotationTypes;
import annotations.Annotations;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class AutoAnnotation
{
	protected TriggerCondition valueCondition;
	protected TriggerCondition timeCondition;
	protected TriggerCondition triggerAnnotation;
	protected int id;

	/**
	 * Holds the last sample seen. It starts at 0.0, so the first sample of a run is compared
	 * against zero.
	 */
	protected double prevDataValue;
	/**
	 * Counts the annotations added so far, and isAutoAnnotationComplete compares it against the
	 * count rule.
	 */
	protected AtomicInteger counter;
	/**
	 * Once this flag is set, process does nothing until reset or setComplete(false) clears it.
	 */
	protected AtomicBoolean isComplete;

	/***************************************************************************
	 *
	 * Constructor
	 *
	 **************************************************************************/

	public AutoAnnotation()
	{
		valueCondition = new ValueCondition();
		timeCondition = new TimeCondition();
		triggerAnnotation = new TriggerAnnotation();
		id = -1;
		prevDataValue = 0.0;
		counter = new AtomicInteger(0);
		isComplete = new AtomicBoolean(false);
	}

	/***************************************************************************
	 *
	 * Constructor
	 *
	 **************************************************************************/

	public AutoAnnotation(TriggerCondition valueCondition, TriggerCondition timeCondition, TriggerCondition triggerAnnotation, int id)
	{
		this.valueCondition = valueCondition;
		this.timeCondition = timeCondition;
		this.triggerAnnotation = triggerAnnotation;
		this.id = id;
		prevDataValue = 0.0;
		counter = new AtomicInteger(0);
		isComplete = new AtomicBoolean(false);
	}

	/***************************************************************************
	 *
	 * ValueCondition getters and setters
	 *
	 **************************************************************************/

	public TriggerCondition getValueCondition()
	{
		return valueCondition;
	}

	public void setValueCondition(TriggerCondition valueCondition)
	{
		this.valueCondition = valueCondition;
	}

	/***************************************************************************
	 *
	 * TimeCondition getters and setters
	 *
	 **************************************************************************/

	public TriggerCondition getTimeCondition()
	{
		return timeCondition;
	}

	public void setTimeCondition(TriggerCondition timeCondition)
	{
		this.timeCondition = timeCondition;
	}

	/***************************************************************************
	 *
	 * getTriggerAnnotation
	 *
	 **************************************************************************/

	public TriggerCondition getTriggerAnnotation()
	{
		return triggerAnnotation;
	}

	public void setTriggerAnnotation(TriggerCondition triggerAnnotation)
	{
		this.triggerAnnotation = triggerAnnotation;
	}

	public boolean isComplete()
	{
		return isComplete.get();
	}

	public void setComplete(boolean complete)
	{
		isComplete.set(complete);
	}

	public void reset()
	{
		this.prevDataValue = 0.0;
		// Clears the run state so the next process call counts from zero and compares its first
		// sample against 0.0; the conditions, template and id are kept.
		this.counter = new AtomicInteger(0);
		this.isComplete.set(false);
	}

	public AutoAnnotationTableRowEntry toTableRow(String group, String channel)
	{
		String conditionString;

		// At least one of the two conditions must be non-null here, and the value condition takes
		// priority when both are set.
		if (this.valueCondition == null)
			conditionString = this.timeCondition.conditionString();
		else
			conditionString = this.valueCondition.conditionString();

		// Condition supplying type and count: value condition if present, else time condition
		TriggerCondition countCondition = (this.valueCondition != null) ? this.valueCondition : this.timeCondition;

		String annotationString = this.triggerAnnotation.conditionString();

		AutoAnnotationTableRowEntry tableRow = new AutoAnnotationTableRowEntry();

		tableRow.setId(id);
		tableRow.setGroup(group);
		tableRow.setChannel(channel);
		tableRow.setCondition(conditionString);
		tableRow.setConditionType(countCondition.conditionType);
		tableRow.setAnnotation(annotationString);
		// Assumes the trigger annotation is a TriggerAnnotation, as process also does.
		tableRow.setAnnotationType(((TriggerAnnotation)this.triggerAnnotation).getAnnotationType());
		tableRow.setCountType(countCondition.getCountType());
		tableRow.setCount(countCondition.getCount());
		tableRow.setMarker(((TriggerAnnotation)this.triggerAnnotation).getMarker());

		return tableRow;
	}

	/**
	 * Sample i is record lastReadStartRecNo + i. prevDataValue carries over between calls, so a
	 * transition spanning two blocks is still seen. For example, start 1000 with dt_nS 10000 puts
	 * i=3 at record 1003, time 10,030,000 ns. The annotation goes at the record of that time in the
	 * annotations' sample period, so a slower group's sample lands at its own time.
	 */
	public void process(Annotations annotations, long dt_nS, double[] data, long lastReadStartRecNo)
	{
		long recNo;
		double value;

		// A null block or a finished instance returns at once, leaving prevDataValue and the
		// counter untouched.
		if (data == null) return;
		if (isComplete.get()) return;

		for (var i=0; i < data.length; ++i)
		{
			value = data[i];
			recNo = lastReadStartRecNo + i;

			// Data value condition trigger
			if (valueCondition != null)
			{
				// Both conditions may fire on the same sample, adding two annotations and counting
				// twice. The time check is skipped once the value trigger has completed this
				// instance.
				boolean isSatisfied = valueCondition.isConditionSatisfied(value, prevDataValue);

				if (isSatisfied)
				{
					TriggerAnnotation trigAnnotation = (TriggerAnnotation) triggerAnnotation;
					var annotationString = trigAnnotation.getAnnotation();
					var annotationType = trigAnnotation.getAnnotationType();

					// The counter value is read before the increment, so the first annotation of a
					// run is given 0.
					Annotation annotation = valueCondition.generateAnnotation(value, prevDataValue,
							counter.get(), recNumberToTime_nS(recNo, dt_nS) / annotations.getSamplePeriod_nS(), annotationString, annotationType, trigAnnotation.getMarker(), trigAnnotation.getVerticalPosition());

					annotations.add(annotation);
					counter.incrementAndGet();
					isAutoAnnotationComplete();
				}
			}

			// Time condition trigger
			if (timeCondition != null && !isComplete.get())
			{
				// Unlike the value check, the time check also receives the sample's absolute time
				// in nanoseconds.
				long time_nS = recNumberToTime_nS(recNo, dt_nS);

				boolean isSatisfied = timeCondition.isConditionSatisfied(value, prevDataValue, time_nS);

				if (isSatisfied)
				{
					TriggerAnnotation trigAnnotation = (TriggerAnnotation) triggerAnnotation;
					var annotationString = trigAnnotation.getAnnotation();
					var annotationType = trigAnnotation.getAnnotationType();

					Annotation annotation = timeCondition.generateAnnotation(value, prevDataValue,
							counter.get(), recNumberToTime_nS(recNo, dt_nS) / annotations.getSamplePeriod_nS(), annotationString, annotationType, trigAnnotation.getMarker(), trigAnnotation.getVerticalPosition());

					annotations.add(annotation);
					counter.incrementAndGet();
					isAutoAnnotationComplete();
				}
			}


			// Updated only after both checks, so each condition compares the current sample with
			// the one before it.
			this.prevDataValue = value;

			// Stops partway through the block once complete. Later samples are not examined, so
			// prevDataValue stays at the sample that finished the run.
			if (isComplete.get())
				return;
		}
	}

	/**
	 * Record numbers are absolute, so this gives the time since record 0 at a fixed sample period.
	 */
	private long recNumberToTime_nS(long recNo, long dt_nS)
	{
		return recNo * dt_nS;
	}

	/***************************************************************************
	 *
	 * isAutoAnnotationComplete
	 *
	 **************************************************************************/

	private void isAutoAnnotationComplete()
	{
		// Completion follows the value condition's count rule when one is set, even if it was the
		// time condition that fired.
		TriggerCondition countCondition = (this.valueCondition != null) ? this.valueCondition : this.timeCondition;

		if (countCondition.countType.isOnce())
		{
			if (counter.get() > 0)
				isComplete.set(true);
		}
		else if (countCondition.countType.isCount())
		{
			// With a count of 3, the third annotation added sets completion, and process returns
			// after that sample.
			if (counter.get() >= countCondition.count)
				isComplete.set(true);
		}
		else if (countCondition.countType.isNoLimit())
		{
			// No-limit, and any count type not matched above, never marks the instance complete
			// here.
			isComplete.set(false);
		}
		else
			isComplete.set(false);
	}
}
