/*
 * A per-project facade that maps workspace paths to numeric ids through
 * ResourceIndexConverterStorage and keeps each id's converted values and target key in
 * TargetKeyStorage. Both are stored under the plugin state location in converter/<project name>.
 * collectValues first gathers values in an in-memory recording queue, and putValues then writes
 * them for a path. Removal and deletion also drop queued entries.
 */
package com.e1c.langtool.internal.converter.db;

import com.e1c.langtool.TranslationUtils;
import com.e1c.langtool.internal.converter.ConverterPlugin;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Platform;

public class ProjectConverterStorage {
    private static final String DB_FILE_NAME = "converted-data.db";
    private static final String DB_FOLDER = "converter";
    private static final String DB_FILE_NAME_INDEX = "index.db";
    private static final ConvertedValues EMPTY_VALUES = new ConvertedValues();
    private static final String EMPTY_TARGET_KEYS = "";

    private final IProject project;
    private final TargetKeyStorage storage;
    private final ResourceIndexConverterStorage indexStorage;
    /**
     * Pending values per path that are not yet written to the database. As a ConcurrentHashMap,
     * its merge and two-argument remove are atomic per key.
     */
    private final Map<IPath, ConvertedValues> recordingQueue = new ConcurrentHashMap<>();

    public ProjectConverterStorage(IProject project) {
        this.project = project;
        this.storage = new TargetKeyStorage(getStorageFile(project));
        this.indexStorage = new ResourceIndexConverterStorage(getStorageFileIndex(project));
    }

    public boolean isEmpty() {
        return indexStorage.isEmpty();
    }

    /**
     * Uses getResourceId rather than getResourceIdOrNew, so checking an unknown path does not
     * assign it an id.
     */
    public boolean valuesExists(IPath path) {
        if (indexStorage.getResourceId(path) == -1) {
            return false;
        } else {
            if (storage.getValues(indexStorage.getResourceId(path)) != null) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Unlike valuesExists, this registers an id for an unknown path. Absent values come back as
     * the shared empty instance.
     */
    public ConvertedValues getValues(IPath path) {
        long id = indexStorage.getResourceIdOrNew(path);
        var values = storage.getValues(id);
        if (values == null) {
            return EMPTY_VALUES;
        }
        return values;
    }

    /**
     * When nothing is queued for the path, nothing is written and a new empty ConvertedValues is
     * returned.
     */
    public ConvertedValues putValues(IPath path) {
        long id = indexStorage.getResourceIdOrNew(path);
        ConvertedValues values = recordingQueue.get(path);
        if (values != null) {
            storage.putValues(id, values);
            // The two-argument remove deletes the queue entry only if it still holds the instance
            // just written, so values another thread merged in meanwhile stay queued for the next
            // call.
            recordingQueue.remove(path, values);
        } else {
            values = new ConvertedValues();
        }
        return values;
    }

    public ConvertedValues collectValues(IPath path, ConvertedValues values) {
        // The merge calls new ConvertedValues(queued, incoming), so incoming keys replace queued
        // ones. For example, queued {x=1} plus {x=2, y=3} becomes {x=2, y=3}.
        return recordingQueue.merge(path, values, ConvertedValues::new);
    }

    public ConvertedValues removeValues(IPath path) {
        recordingQueue.remove(path);
        long id = indexStorage.getResourceIdOrNew(path);
        return storage.removeValues(id);
    }

    public String getTargetKey(IPath path) {
        long id = indexStorage.getResourceIdOrNew(path);
        var targetKey = storage.getTargetKey(id);
        if (targetKey == null) {
            return EMPTY_TARGET_KEYS;
        } else {
            return targetKey;
        }
    }

    /**
     * TargetKeyStorage uses putIfAbsent, so the first key stored for an id is kept. It returns
     * that existing key, or null when this call stored the new one.
     */
    public String putTargetKey(IPath path, String targetKey) {
        long id = indexStorage.getResourceIdOrNew(path);
        return storage.putTargetKey(id, targetKey);
    }

    public String removeTargetKey(IPath path) {
        recordingQueue.remove(path);
        long id = indexStorage.getResourceIdOrNew(path);
        return storage.removeTargetKey(id);
    }

    /**
     * Only the index is opened here; the values store opens on its first access through
     * checkOrOpen.
     */
    public void open() {
        indexStorage.open();
    }

    public void close() {
        storage.close();
        indexStorage.close();
    }

    public boolean delete() {
        storage.delete();
        indexStorage.delete();
        recordingQueue.clear();
        File file = getStorageFile(project);
        if (file.exists()) {
            TranslationUtils.cleanUpMabDbFiles(file);
        }
        return true;
    }

    private static File getStorageFileIndex(IProject project) {
        return getStorageFile(project, DB_FILE_NAME_INDEX);
    }

    private static File getStorageFile(IProject project) {
        return getStorageFile(project, DB_FILE_NAME);
    }

    private static File getStorageFile(IProject project, String name) {
        var path = Platform.getStateLocation(ConverterPlugin.getDefault().getBundle());
        var folder = path.append(DB_FOLDER).append(project.getName());
        return folder.append(name).toFile();
    }
}
