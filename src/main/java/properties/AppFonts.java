/*
 * Keeps the font used by each named display area, starting from a table of defaults that all use
 * the platform default font's family at 10 or 12 points. Reads go through getFont and getFontSize.
 * setFontSize replaces one entry, writes its string form into the AppProperties font XML map,
 * recomputes the isDefaults flag and fires a ControlFont to registered listeners. setToDefaults
 * rebuilds the current map from the defaults and fires a reset event. setFontSizes loads saved
 * strings back in through parseFontString, but fires no listeners and leaves the flag as it is.
 */
package properties;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.scene.text.Font;

import utils.listeners.QChangeHandler;
import utils.listeners.QChangeListener;

public class AppFonts {

	/**
	 * Current fonts keyed by control name; getAppFonts hands out this map itself, so changes made
	 * through it skip the listeners and the isDefaults check.
	 */
	private Map<String, Font> appFonts = new HashMap<String, Font>();
	/**
	 * Filled once by the constructor and never changed here; it supplies the templates copied into
	 * appFonts and the sizes isDefaults is compared against.
	 */
	private Map<String, Font> appFontDefaults = new HashMap<String, Font>();
	/**
	 * True when every current font's integer size equals its default's size.
	 */
	private boolean isDefaults;

	private QChangeHandler<ControlFont> registeredListeners;

	/**
	 * buildDefaults must run before initialiseToDefaults, which copies from the map it fills.
	 */
	public AppFonts() {
		buildDefaults();
		initialiseToDefaults();
		this.isDefaults = true;

		this.registeredListeners = new QChangeHandler<>();
	}

	private void buildDefaults() {
		Font defaultFont = Font.getDefault();
		appFontDefaults.put("X Axis", new Font(defaultFont.getName(), 10d));
		appFontDefaults.put("Y Axes", new Font(defaultFont.getName(), 10d));
		appFontDefaults.put("Annotations", new Font(defaultFont.getName(), 12d));
		appFontDefaults.put("Summary Grid", new Font(defaultFont.getName(), 12d));
		appFontDefaults.put("Channels Tree", new Font(defaultFont.getName(), 12d));
		appFontDefaults.put("Statistics Grid", new Font(defaultFont.getName(), 12d));
	}

	private void initialiseToDefaults() {
		Iterator<Map.Entry<String, Font>> it = appFontDefaults.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, Font> entry = it.next();
			String controlName = entry.getKey();
			Font font = entry.getValue();
			// A fresh Font is made from each default's name and size, so after this loop both maps
			// hold the same keys.
			Font fontCopy = new Font(font.getName(), font.getSize());
			appFonts.put(controlName, fontCopy);
		}
	}

	public Map<String, Font> getAppFonts() {
		return appFonts;
	}

	public Map<String, Font> getAppFontDefaults() {
		return appFontDefaults;
	}

	public void setToDefaults() {
		// Clearing first also drops any keys that are not in the defaults table.
		appFonts.clear();
		initialiseToDefaults();
		isDefaults = true;

		// inform listeners of change
		ControlFont controlFont = new ControlFont(true);
		registeredListeners.fire(controlFont);
	}

	public Font getFont(String controlName) {
		return appFonts.get(controlName);
	}

	/**
	 * Returns -1 for an unknown control; the size is truncated, so 12.7 gives 12.
	 */
	public int getFontSize(String controlName) {
		Font font = appFonts.get(controlName);
		if (font == null) {
			return -1;
		}
		return (int) font.getSize();
	}

	/**
	 * Returns false for an unknown name, so it never adds a control; the family is kept and only
	 * the size changes.
	 */
	public boolean setFontSize(String controlName, int fontSize) {
		Font font = appFonts.get(controlName);
		if (font == null) {
			return false;
		}

		Font fontReplacement = new Font(font.getName(), fontSize);
		appFonts.remove(controlName);
		appFonts.put(controlName, fontReplacement);

		// This stored string is the form parseFontString later reads back.
		AppProperties.getInstance().getAppFontsXml().put(controlName, fontReplacement.toString());

		// The flag is true only when every control holds its default size.
		isDefaults = true;
		// Every entry is checked, not just the changed one. Setting "X Axis" to 14 clears the
		// flag, and setting it back to 10 sets it again if all other sizes still match. A key with
		// no default counts as non-default.
		for (Map.Entry<String, Font> entry : appFonts.entrySet()) {
			Font defaultFont = appFontDefaults.get(entry.getKey());
			if (defaultFont == null || (int) defaultFont.getSize() != (int) entry.getValue().getSize()) {
				isDefaults = false;
			}
		}

		// inform listeners of change
		ControlFont controlFont = new ControlFont(controlName, fontReplacement);
		registeredListeners.fire(controlFont);
		return true;
	}

	/**
	 * replace only updates keys that already exist, so unknown control names are ignored.
	 */
	public void setFontSizes(Map<String, String> fonts) {
		for (Map.Entry<String, String> entry : fonts.entrySet()) {
			String controlName = entry.getKey();
			String font = entry.getValue();
			Font fontCopy = parseFontString(font);
			appFonts.replace(controlName, fontCopy);
		}
	}

	/**
	 * For "Font[name=Serif, family=Serif, style=Regular, size=14.0]" the last space-separated
	 * token "size=14.0]" gives the first digit run, 14, so fractions are dropped. If that token
	 * has no "size", the size stays 12. The family regex runs on the whole string, so family names
	 * that contain spaces survive. Without "family=", the whole string is used as the family.
	 */
	private Font parseFontString(String fontString) {
		String[] parts = fontString.split(" ");
		String partSize = parts[parts.length - 1];
		double size = 12d;
		// Check if the part contains "size"
		if (partSize.contains("size")) {
			// Use regular expression to extract the number
			Pattern pattern = Pattern.compile("\\d+");
			Matcher matcher = pattern.matcher(partSize);
			if (matcher.find()) {
				size = Double.parseDouble(matcher.group());
			}
		}
		Matcher familyMatcher = Pattern.compile("family=([^,\\]]*)").matcher(fontString);
		String family = familyMatcher.find() ? familyMatcher.group(1) : fontString;
		return Font.font(family, size);
	}

	public boolean isDefaults() {
		return isDefaults;
	}

	public Font getDefaultFont(String controlName) {
		return appFontDefaults.get(controlName);
	}

	/**
	 * Same lookup as getFontSize but against the defaults; -1 when the name is unknown.
	 */
	public int getDefaultFontSize(String controlName) {
		Font font = appFontDefaults.get(controlName);
		if (font == null) {
			return -1;
		}
		return (int) font.getSize();
	}

	public void addListener(QChangeListener<ControlFont> cl) {
		registeredListeners.addListener(cl);
	}

	public void removeListener(QChangeListener<ControlFont> cl) {
		registeredListeners.removeListener(cl);
	}

}
