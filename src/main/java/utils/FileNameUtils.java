package utils;

/**
 * File name helpers.
 */
public final class FileNameUtils {

	private FileNameUtils() {
	}

	/**
	 * Replaces each character that a file name cannot hold on the common file systems (path
	 * separators, : * ? " < > | and control characters) by the replacement.
	 */
	public static String sanitize(String fileName, String replacement) {
		return fileName.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", replacement);
	}
}
