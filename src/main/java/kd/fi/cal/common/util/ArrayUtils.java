package kd.fi.cal.common.util;

import java.util.Arrays;

/**
 * 数组工具
 */
public class ArrayUtils {

    private ArrayUtils() {
    }

    /**
     * 依次连接多个字符串数组
     */
    public static String[] concatAll(String[] first, String[]... rest) {
        int length = first.length;
        for (String[] array : rest) {
            length += array.length;
        }
        String[] result = Arrays.copyOf(first, length);
        int offset = first.length;
        for (String[] array : rest) {
            System.arraycopy(array, 0, result, offset, array.length);
            offset += array.length;
        }
        return result;
    }
}
