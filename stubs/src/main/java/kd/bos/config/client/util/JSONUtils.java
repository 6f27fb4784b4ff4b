/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.config.client.util;

import java.io.IOException;

import com.alibaba.fastjson.JSON;

/** JSON text of an object (a bean's properties, a map's entries). */
public class JSONUtils {

    public static String toString(Object value) throws IOException {
        try {
            return JSON.toJSONString(value);
        } catch (RuntimeException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
