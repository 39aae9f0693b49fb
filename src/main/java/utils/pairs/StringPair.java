/*
 * An immutable text pair whose ordering, equality and hash all use the key and then the value, so
 * sorted and hashed collections agree.
 */
package utils.pairs;

import java.util.Comparator;
import java.util.Objects;

/**
 * A key and a value, both text; ordered by key, then value.
 */
public class StringPair implements Comparable<StringPair> {

	/**
	 * Null keys or values sort before any text instead of throwing, e.g. (null, "b") precedes
	 * ("a", null).
	 */
	private static final Comparator<StringPair> ORDER = Comparator
			.comparing(StringPair::getKey, Comparator.nullsFirst(Comparator.naturalOrder()))
			.thenComparing(StringPair::getValue, Comparator.nullsFirst(Comparator.naturalOrder()));

	private final String key;
	private final String value;

	public StringPair(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	@Override
	public int compareTo(StringPair other) {
		return ORDER.compare(this, other);
	}

	@Override
	public boolean equals(Object o) {
		// Equality matches compareTo returning 0, including pairs with null parts.
		if (!(o instanceof StringPair other)) {
			return false;
		}
		return Objects.equals(key, other.key) && Objects.equals(value, other.value);
	}

	@Override
	public int hashCode() {
		return Objects.hash(key, value);
	}

	@Override
	public String toString() {
		return key + ":" + value;
	}
}
