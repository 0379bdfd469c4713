package biz.raldanix.web;

/**
 * Helpers for the Google Chart URLs built by the views.
 */
public class ChartHelper {

	private static final String SIMPLE_ENCODING = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

	private ChartHelper() {
	}

	/**
	 * The largest value, 0 for an empty array.
	 */
	public static int getMaxInt(int[] data) {
		int max = 0;
		for (int i = 0; i < data.length; i++) {
			if (i == 0 || data[i] > max) {
				max = data[i];
			}
		}
		return max;
	}

	/**
	 * Google Chart simple encoding of the values, without the "s:" prefix the caller appends: each
	 * value is scaled to 0..61 against max and written as one of A-Z, a-z, 0-9; a negative value
	 * is written '_' (missing).
	 */
	public static String getGoogleSimpleEncode(int[] data, int max) {
		StringBuilder sb = new StringBuilder(data.length);
		for (int value : data) {
			if (value >= 0) {
				int index = (int) Math.round((SIMPLE_ENCODING.length() - 1) * (double) value / max);
				sb.append(SIMPLE_ENCODING.charAt(index));
			} else {
				sb.append('_');
			}
		}
		return sb.toString();
	}
}
