/*
 * An immutable map from strings to strings holding converted values. It can be empty, copied from
 * a given map, or merged from two instances, where the second one's entries replace the first
 * one's on equal keys.
 */
package com.e1c.langtool.internal.converter.db;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public final class ConvertedValues {

    private final Map<String, String> values;

    public ConvertedValues() {
        values = Map.of();
    }

    public ConvertedValues(Map<String, String> values) {
        this.values = Map.copyOf(Objects.requireNonNull(values));
    }

    public ConvertedValues(ConvertedValues baseValues, ConvertedValues newValues) {
        values = mergeMaps(baseValues.getValues(), newValues.getValues());
    }

    public Map<String, String> getValues() {
        return values;
    }

    /**
     * Example: base {a=1, b=2} merged with new {b=3} gives {a=1, b=3}. Map.copyOf throws
     * NullPointerException on a null key or value.
     */
    private Map<String, String> mergeMaps(Map<String, String> map1, Map<String, String> map2) {
        // Создаем новую HashMap на основе первого множества
        HashMap<String, String> mergedMap = new HashMap<>(map1);
        // Добавляем все элементы из второго множества в новое
        mergedMap.putAll(map2);
        return Map.copyOf(mergedMap);
    }
}
