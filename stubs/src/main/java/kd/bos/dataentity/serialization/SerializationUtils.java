package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

/** Stand-in for the host platform's serializer: JSON through fastjson. */
public final class SerializationUtils {
    private SerializationUtils() {
    }

    public static String toJsonString(Object obj) {
        return JSON.toJSONString(obj);
    }
}
