/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.dataentity.utils;

import java.util.Arrays;
import java.util.Objects;

/** Small array helpers. */
public class ArrayUtils {

    /** The index of the first element equal to the value, or -1. */
    public static int indexOf(Object[] array, Object value) {
        for (int i = 0; array != null && i < array.length; i++) {
            if (Objects.equals(array[i], value)) {
                return i;
            }
        }
        return -1;
    }

    /** A copy of the array without the first element equal to the value. */
    public static <T> T[] removeElement(T[] array, T value) {
        int i = indexOf(array, value);
        if (i < 0) {
            return array;
        }
        T[] out = Arrays.copyOf(array, array.length - 1);
        System.arraycopy(array, i + 1, out, i, array.length - i - 1);
        return out;
    }
}
