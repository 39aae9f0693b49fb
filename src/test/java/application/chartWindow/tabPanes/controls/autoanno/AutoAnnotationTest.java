/*
 * Drives AutoAnnotation rules through process calls on blocks of samples and checks which
 * annotations land in an Annotations list and at which record. Each rule is built from a value
 * condition, a time condition or both, plus a TriggerAnnotation template. Each process call gets
 * the group's sample period in nS, the block and the record number of its first sample, and reset
 * starts a new stream. The shared annotation list in AnnotationData is cleared before each test.
 */
package application.chartWindow.tabPanes.controls.autoanno;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import annotations.Annotation;
import annotations.AnnotationData;
import annotations.AnnotationTypes;
import annotations.Annotations;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AutoAnnotationTest {
	private Annotations annotations;

	@BeforeEach
	void setUp() {
		AnnotationData.getInstance().observableAnnotationList.clear();
		// A fresh list whose records are 1000 nS apart; sample times are mapped onto this spacing.
		annotations = new Annotations("", 1000);
	}

	/**
	 * Builds the template each rule copies into what it adds: text, type, marker m and a vertical
	 * position of 0.75, which the first test finds carried over.
	 */
	private static TriggerAnnotation trigger(String text, AnnotationTypes type) {
		TriggerAnnotation triggerAnnotation = new TriggerAnnotation();
		triggerAnnotation.setAnnotation(text);
		triggerAnnotation.setAnnotationType(type);
		triggerAnnotation.setMarker("m");
		triggerAnnotation.setVerticalPosition(0.75);
		return triggerAnnotation;
	}

	private List<String> texts() {
		// Gives each annotation as record:text, so one list comparison checks both where and what
		// was added.
		return annotations.getAnnotationList().stream().map(a -> a.getStartRecordNumber() + ":" + a.getTextAsString()).toList();
	}

	@Test
	void valueConditionAnnotatesEachCrossingUntilTheCountIsReached() {
		ValueCondition condition = new ValueCondition();
		condition.setConditionType(Types.ConditionType.GREATER_THAN_EQUAL_TO);
		condition.setConditionValue(5);
		condition.setCountType(Types.CountType.COUNT);
		condition.setCount(2);
		AutoAnnotation rule = new AutoAnnotation(condition, null, trigger("Peak {COUNTER} at {VALUE}", AnnotationTypes.COMMENT), 1);

		// With count 2 and >= 5, in the first block 6 at record 101 crosses and 7 is still above,
		// so only one is added. In the second block 5 at record 104 crosses again after the
		// earlier 4 and reaches the count, so 8 at record 106 is not annotated. {COUNTER} starts
		// at 0.
		rule.process(annotations, 1000, new double[]{4, 6, 7, 4}, 100);
		rule.process(annotations, 1000, new double[]{5, 3, 8}, 104);

		assertEquals(List.of("101:Peak 0 at 6.0", "104:Peak 1 at 5.0"), texts());
		assertTrue(rule.isComplete());
		Annotation first = annotations.getAnnotationList().getFirst();
		assertEquals(AnnotationTypes.COMMENT, first.getAnnotationType());
		assertEquals("m", first.getUserType());
		assertEquals(0.75, first.getyPosition(), 1e-9);
	}

	@Test
	void timeConditionAnnotatesOncePerStream() {
		TimeCondition condition = new TimeCondition();
		condition.setConditionType(Types.ConditionType.GREATER_THAN_EQUAL_TO);
		assertTrue(condition.setTime("3uS"));
		condition.setCountType(Types.CountType.NO_LIMIT);
		AutoAnnotation rule = new AutoAnnotation(null, condition, trigger("t", AnnotationTypes.ANNOTATION), 2);

		// At 1000 nS per sample, 3 uS is reached at record 3. The second block adds nothing, as
		// the time condition has already fired for this stream.
		rule.process(annotations, 1000, new double[10], 0);
		rule.process(annotations, 1000, new double[10], 10);
		// the next stream starts again from record 0; its annotation moves on by one as record 3 is taken
		rule.reset();
		rule.process(annotations, 1000, new double[10], 0);

		assertEquals(List.of("3:t", "4:t"), texts());
	}

	@Test
	void aValueRuleThatIsDoneStopsItsTimeConditionOnTheSameSample() {
		ValueCondition value = new ValueCondition();
		value.setConditionType(Types.ConditionType.GREATER_THAN_EQUAL_TO);
		value.setConditionValue(5);
		value.setCountType(Types.CountType.ONCE);
		TimeCondition time = new TimeCondition();
		time.setConditionType(Types.ConditionType.GREATER_THAN_EQUAL_TO);
		assertTrue(time.setTime("3uS"));
		AutoAnnotation rule = new AutoAnnotation(value, time, trigger("a", AnnotationTypes.ANNOTATION), 6);

		// The value 6 at record 3 meets the ONCE value rule and the 3 uS time on the same record,
		// yet only one annotation, 3:a, results.
		rule.process(annotations, 1000, new double[]{0, 0, 0, 6, 0}, 0);

		assertEquals(List.of("3:a"), texts());
	}

	@Test
	void digitalEdgesFireOnTheChangingSample() {
		ValueCondition rising = new ValueCondition();
		rising.setConditionType(Types.ConditionType.ON_RISING);
		rising.setCountType(Types.CountType.NO_LIMIT);
		ValueCondition falling = new ValueCondition();
		falling.setConditionType(Types.ConditionType.ON_FALLING);
		falling.setCountType(Types.CountType.ONCE);
		AutoAnnotation risingRule = new AutoAnnotation(rising, null, trigger("up", AnnotationTypes.ANNOTATION), 3);
		AutoAnnotation fallingRule = new AutoAnnotation(falling, null, trigger("down", AnnotationTypes.ANNOTATION), 4);

		// The rising rule fires at records 1 and 4, where 0 turns to 1. The ONCE falling rule,
		// whose block starts at record 20, fires only at the first 1-to-0 change, record 23, and
		// not at record 25.
		double[] data = {0, 1, 1, 0, 1, 0};
		risingRule.process(annotations, 1000, data, 0);
		fallingRule.process(annotations, 1000, data, 20);

		assertEquals(List.of("1:up", "4:up", "23:down"), texts());
	}

	@Test
	void aSlowerGroupsEdgeIsAnnotatedAtItsOwnTime() {
		ValueCondition falling = new ValueCondition();
		falling.setConditionType(Types.ConditionType.ON_FALLING);
		falling.setCountType(Types.CountType.NO_LIMIT);
		AutoAnnotation rule = new AutoAnnotation(falling, null, trigger("down", AnnotationTypes.COMMENT), 5);

		// the channel's group samples every 4000 nS, the annotations' (group 0) records are 1000 nS apart
		rule.process(annotations, 4000, new double[]{1, 1, 0}, 10);

		assertEquals(List.of("48:down"), texts());
	}

	@Test
	void timeTextNeedsANumberAndAKnownUnit() {
		// The text is a number with an optional unit: 2.5mS gives 2 500 000 nS, a bare number is
		// read as seconds, and an unknown unit or empty text gives null.
		assertEquals(2_500_000L, TimeCondition.parseTime_nS("2.5mS"));
		assertEquals(3_000_000_000L, TimeCondition.parseTime_nS("3"));
		assertEquals(null, TimeCondition.parseTime_nS("3 hours"));
		assertEquals(null, TimeCondition.parseTime_nS(""));
	}
}
