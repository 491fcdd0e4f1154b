// Stand-in for DataFixerUpper's DynamicOps, reduced to the values the stand-in's codecs use.
package com.mojang.serialization;

import java.util.List;
import java.util.Map;

public interface DynamicOps<T> {
    T createString(String value);

    T createNumeric(Number value);

    T createLongList(long[] values);

    T createList(List<T> values);

    T createMap(Map<String, T> values);

    DataResult<String> getStringValue(T input);

    DataResult<long[]> getLongList(T input);

    DataResult<List<T>> getList(T input);

    /** The value under key in a map, or an error when absent. */
    DataResult<T> get(T input, String key);
}
