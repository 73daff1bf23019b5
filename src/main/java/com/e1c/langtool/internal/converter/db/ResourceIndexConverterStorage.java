/*
 * A persistent index that gives each workspace path a numeric id. It uses a MapDB hash map from
 * IPath to Long plus an atomic counter, both created in afterOpenDb and dropped in beforeClose.
 * Lookups run checkOrOpen first and then take this class's own read-write lock, which is separate
 * from the one in ConverterStorage.
 */
package com.e1c.langtool.internal.converter.db;

import com.e1c.langtool.collector.PathSerializer;

import java.io.File;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.eclipse.core.runtime.IPath;
import org.mapdb.Atomic;
import org.mapdb.DB;
import org.mapdb.Serializer;

public class ResourceIndexConverterStorage extends ConverterStorage {

	private final ReadWriteLock initLock = new ReentrantReadWriteLock(false);
	private Atomic.Long lastId;
	private Map<IPath, Long> resources;

	public ResourceIndexConverterStorage(File file) {
		super(file);
	}

	public Map<IPath, Long> getResources() {
		checkOrOpen();
		initLock.readLock().lock();
		try {
			return Collections.unmodifiableMap(resources);
		} finally {
			initLock.readLock().unlock();
		}
	}

	/**
	 * Returns -1 for a null or empty path, or for a path with no id, without adding it.
	 */
	public long getResourceId(IPath path) {
		if (path == null || path.isEmpty()) {
			return -1;
		}
		checkOrOpen();
		initLock.readLock().lock();
		try {
			Long id = resources.get(path);
			return id != null ? id : -1;
		} finally {
			initLock.readLock().unlock();
		}
	}
	public long getResourceIdOrNew(IPath path) {
		if (path == null || path.isEmpty()) {
			return -1;
		}

		checkOrOpen();
		initLock.writeLock().lock();
		try {
			// computeIfAbsent under the write lock gives each new path the next counter value. Ids
			// therefore rise by one per new path, and an existing path keeps its id.
			return resources.computeIfAbsent(path, v -> newId());
		} finally {
			initLock.writeLock().unlock();
		}
	}

	public boolean isEmpty() {
		checkOrOpen();
		initLock.readLock().lock();
		try { 
			return resources.isEmpty();
		} finally {
			initLock.readLock().unlock();
		}
	}

	@Override
	protected void afterOpenDb(DB db) {
		lastId = db.getAtomicLong("lastId"); //$NON-NLS-1$
		Serializer<IPath> pathSerializer = new PathSerializer();
		resources = db.createHashMap("resources") //$NON-NLS-1$
			.keySerializer(pathSerializer)
			.valueSerializer(Serializer.LONG)
			.counterEnable()
			.makeOrGet();
	}

	@Override
	protected void beforeClose() {
		resources = null;
		lastId = null;
		super.beforeClose();
	}

	private Long newId() {
		return lastId.incrementAndGet();
	}
}
