/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.login.actions;

import com.alibaba.fastjson.JSON;

/** Objects to and from JSON text. */
public class SerializationUtils {

    public static String toJsonString(Object value) {
        return JSON.toJSONString(value);
    }

    public static Object fromJsonString(String text, Class<?> type) {
        return JSON.parseObject(text, type);
    }
}
