package utils;

import com.quarch.qc.utils.TimeUnit;

import java.math.BigDecimal;
import java.math.RoundingMode;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;

import properties.AppProperties;

import axis.XAxisModes;

/**
 * The time formats shared by the main chart and the timeline, so both follow the same x-axis
 * settings.
 */
public class TimeFormatRecordGroup {

	private final ObjectProperty<XAxisModes> xAxisMode = new SimpleObjectProperty<>(XAxisModes.ABSOLUTE);
	private final BooleanProperty useHHMMSS = new SimpleBooleanProperty(false);

	public ObjectProperty<XAxisModes> getxAxisModeProperty() {
		return xAxisMode;
	}

	public BooleanProperty getUseHHMMSSProperty() {
		return useHHMMSS;
	}

	public TimeFormatRecord createTimeFormatRecord() {
		return new TimeFormatRecord();
	}

	public TimeFormatDuration createTimeFormatDuration() {
		return new TimeFormatDuration(AppProperties.getInstance().getxAxisTimeUnits());
	}

	/**
	 * A time on the x-axis: HH:MM:SS.fff when that display is chosen, otherwise the value in the
	 * largest units that keep it at or above 1, for example "2.5 mS".
	 */
	public class TimeFormatRecord {

		/**
		 * A time shown in a window starting at windowStart_nS: from the start of the recording
		 * (ABSOLUTE) or from the start of the window (RELATIVE).
		 */
		public String format(long nanos, long windowStart_nS) {
			return format(xAxisMode.get() == XAxisModes.RELATIVE ? nanos - windowStart_nS : nanos);
		}

		public String format(long nanos) {
			if (useHHMMSS.get()) {
				return hhmmss(nanos);
			}
			return TimeUnit.timeHumanReadable(nanos, "nS", 3);
		}
	}

	/**
	 * A length of time in the chosen units, for example "12.5 mS".
	 */
	public static class TimeFormatDuration {

		private TimeUnit.TimeUnits timeUnits;

		TimeFormatDuration(TimeUnit.TimeUnits timeUnits) {
			this.timeUnits = timeUnits;
		}

		public void setTimeUnits(TimeUnit.TimeUnits timeUnits) {
			this.timeUnits = timeUnits;
		}

		public String format(long nanos) {
			long unit_nS = new TimeUnit(1, timeUnits.getUnit()).to_nS();
			BigDecimal value = BigDecimal.valueOf(nanos).divide(BigDecimal.valueOf(unit_nS), 3, RoundingMode.HALF_UP)
					.stripTrailingZeros();
			return value.toPlainString() + " " + timeUnits.getUnit();
		}
	}

	/**
	 * For example 3723004000000 nS gives "01:02:03.004"; a negative time gets a leading "-".
	 */
	static String hhmmss(long nanos) {
		String sign = nanos < 0 ? "-" : "";
		long millis = Math.abs(nanos) / 1_000_000L;
		long hours = millis / 3_600_000L;
		long minutes = (millis / 60_000L) % 60;
		long seconds = (millis / 1000L) % 60;
		return String.format("%s%02d:%02d:%02d.%03d", sign, hours, minutes, seconds, millis % 1000);
	}
}
