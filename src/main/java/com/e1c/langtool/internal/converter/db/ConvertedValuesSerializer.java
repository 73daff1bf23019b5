/*
 * Stores a ConvertedValues map in MapDB as an int count followed by alternating key and value
 * strings; reading fills a new HashMap, so the written map's iteration order is not kept.
 */
package com.e1c.langtool.internal.converter.db;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.mapdb.Serializer;

/**
 * MapDB serializer of converted values: the number of pairs, then each key and value.
 */
public class ConvertedValuesSerializer implements Serializer<ConvertedValues>, Serializable {

    private static final long serialVersionUID = 1L;

    @Override
    public void serialize(DataOutput out, ConvertedValues values) throws IOException {
        out.writeInt(values.getValues().size());
        for (Map.Entry<String, String> entry : values.getValues().entrySet()) {
            out.writeUTF(entry.getKey());
            // writeUTF refuses null, so a null key or value throws here.
            out.writeUTF(entry.getValue());
        }
    }

    @Override
    public ConvertedValues deserialize(DataInput in, int available) throws IOException {
        int size = in.readInt();
        Map<String, String> values = new HashMap<>();
        for (int i = 0; i < size; i++) {
            // Arguments are evaluated left to right, so the first string read is the key and the
            // second its value.
            values.put(in.readUTF(), in.readUTF());
        }
        return new ConvertedValues(values);
    }

    @Override
    public int fixedSize() {
        return -1;
    }
}
