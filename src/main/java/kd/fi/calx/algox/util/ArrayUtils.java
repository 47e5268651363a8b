/*
 * Concatenates arrays in order into one new array of first's runtime type, sized to the sum of all
 * their lengths.
 */
package kd.fi.calx.algox.util;

import java.util.Arrays;

public class ArrayUtils {

	/**
	 * 数组拼接：first 在前，rest 依次在后，结果与 first 的运行时类型相同
	 */
	@SafeVarargs
	public static <T> T[] concatAll(T[] first, T[]... rest) {
		int length = first.length;
		for (T[] array : rest) {
			length += array.length;
		}
		T[] result = Arrays.copyOf(first, length);
		int offset = first.length;
		for (T[] array : rest) {
			System.arraycopy(array, 0, result, offset, array.length);
			offset += array.length;
		}
		return result;
	}
}
