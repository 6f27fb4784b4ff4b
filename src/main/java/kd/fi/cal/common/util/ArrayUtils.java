/*
 * Static helper that joins arrays into one new array of the first array's runtime type.
 */
package kd.fi.cal.common.util;

import java.util.Arrays;

/**
 * 数组工具
 */
public class ArrayUtils {

    private ArrayUtils() {
    }

    /**
     * 依次连接多个数组
     */
    @SafeVarargs
    public static <T> T[] concatAll(T[] first, T[]... rest) {
        int length = first.length;
        for (T[] array : rest) {
            length += array.length;
        }
        // copyOf keeps first's component type and already holds its elements; the rest are copied
        // after it, so lengths 2 and 3 give 5.
        T[] result = Arrays.copyOf(first, length);
        int offset = first.length;
        for (T[] array : rest) {
            System.arraycopy(array, 0, result, offset, array.length);
            offset += array.length;
        }
        return result;
    }
}
