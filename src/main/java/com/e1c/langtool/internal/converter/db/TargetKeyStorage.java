/*
 * Adds a second tree map to the ConverterStorage file, from resource id to a target key string.
 * The map is set up in afterOpenDb and cleared before closing.
 */
package com.e1c.langtool.internal.converter.db;

import java.io.File;
import java.util.Map;

import org.mapdb.BTreeKeySerializer;
import org.mapdb.DB;
import org.mapdb.Serializer;

public class TargetKeyStorage extends ConverterStorage {
	
	/**
	 * Null while the storage is closed; every accessor calls checkOrOpen first.
	 */
	private Map<Long, String> targetKeys;

	public TargetKeyStorage(File dbFile) {
		super(dbFile);
	}

	public String getTargetKey(long id) {
		checkOrOpen();
		return targetKeys.get(id);
	}

	public String putTargetKey(long id, String data) {
		checkOrOpen();
		// Keeps an existing key: returns it unchanged, or returns null when data was stored.
		return targetKeys.putIfAbsent(id, data);
	}

	public String removeTargetKey(long id) {
		checkOrOpen();
		return this.targetKeys.remove(Long.valueOf(id));
	}

	@Override
	protected void afterOpenDb(DB db) {
		this.targetKeys = db.createTreeMap("targetKeys") //$NON-NLS-1$
				.keySerializer(BTreeKeySerializer.ZERO_OR_POSITIVE_LONG)
				.valueSerializer(Serializer.STRING)
				.makeOrGet();
	}

	@Override
	protected void beforeClose() {
		this.targetKeys = null;
		super.beforeClose();
	}
}
