/*
 * Opens a MapDB file store lazily and keeps a persistent tree map from non-negative long ids to
 * ConvertedValues, with hooks that let subclasses add their own collections to the same database.
 * Every public accessor goes through checkOrOpen, which opens the file on first use under a
 * read-write lock; if opening throws, it logs the error, deletes the files and tries once more.
 * doOpen creates the parent folder, discards a file whose stored version differs from
 * STORAGE_VERSION, then calls afterOpenDb. doClose calls beforeClose before closing the database,
 * so subclass collections are set up and dropped in step with it.
 */
package com.e1c.langtool.internal.converter.db;

import com.e1c.langtool.TranslationUtils;
import com.e1c.langtool.internal.converter.ConverterPlugin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.eclipse.core.runtime.IStatus;
import org.mapdb.Atomic;
import org.mapdb.BTreeKeySerializer;
import org.mapdb.DB;
import org.mapdb.DBMaker;
import org.mapdb.Serializer;

public abstract class ConverterStorage {

    private static final int CACHE_SIZE = 64 * 1024 * 1024;
    private static final String VERSION_KEY = "version";
    /**
     * Stored under VERSION_KEY. On open, a file holding any other positive value is deleted and
     * rebuilt.
     */
    private static final int STORAGE_VERSION = 3;

    private final ReadWriteLock initLock = new ReentrantReadWriteLock(false);

    private final File dbFile;
    /**
     * Volatile so that open() can skip locking once this is set; it is written only while the
     * write lock is held.
     */
    private volatile boolean initialized;
    private DB db;

    private Map<Long, ConvertedValues> convertedValue;

    protected ConverterStorage(File dbFile) {
        this.dbFile = dbFile;
    }

    public ConvertedValues getValues(long id) {
        checkOrOpen();
        return convertedValue.get(id);
    }

    public ConvertedValues putValues(long id, ConvertedValues values) {
        checkOrOpen();
        return convertedValue.put(id, values);
    }

    public ConvertedValues removeValues(long id) {
        checkOrOpen();
        return convertedValue.remove(Long.valueOf(id));
    }

    public void open() {
        if (initialized) {
            return;
        }
        initLock.writeLock().lock();
        // The caller's context class loader is replaced with this class's loader while MapDB
        // opens, and is restored in finally even when opening fails.
        var loader = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(ConverterStorage.class.getClassLoader());
            doOpen();
            initialized = true;
        } catch (IOException e) {
            ConverterPlugin.logError(e);
            return;
        } finally {
            Thread.currentThread().setContextClassLoader(loader);
            initLock.writeLock().unlock();
        }
    }

    public void close() {
        initLock.writeLock().lock();
        try {
            doClose();
            initialized = false;
        } finally {
            initLock.writeLock().unlock();
        }
    }

    public void delete() {
        initLock.writeLock().lock();
        try {
            // close() takes the same reentrant write lock again, so the files are removed only
            // after the database is closed.
            close();
            TranslationUtils.cleanUpMabDbFiles(dbFile);
        } finally {
            initLock.writeLock().unlock();
        }
    }

    protected void afterOpenDb(DB db) {
    }

    protected void beforeClose() {
    }


    /**
     * Fast path under the read lock. The write lock is reentrant, so the open(), close() and
     * delete() calls below can lock it again from this thread.
     */
    protected void checkOrOpen() {
        initLock.readLock().lock();
        try {
            if (initialized) {
                return;
            }
        } finally {
            initLock.readLock().unlock();
        }
        initLock.writeLock().lock();
        try {
            // Checks a second time after taking the write lock, because another thread may have
            // opened the storage while this one waited.
            synchronized (this) {
                if (initialized) {
                    return;
                }
                try {
                    open();
                } catch (Exception e) {
                    String message = MessageFormat.format("Restart storage because cannot open file: {0}", dbFile);
                    IStatus status = ConverterPlugin.createErrorStatus(message, e);
                    ConverterPlugin.log(status);
                    try {
                        close();
                        delete();
                        open();
                    } catch (Exception e2) {
                        String errorMsg = "Error occurred while attempting to restart storage after failed open."; //$NON-NLS-1$
                        ConverterPlugin.logError(errorMsg, e2);
                    }
                }
                // Reached when the retry also failed or open() swallowed an IOException; the
                // partly written files are then removed.
                if (!initialized) {
                    try {
                        delete();
                    } catch (Exception e2) {
                        String errorMsg = "Failed to delete incomplete storage file during initialization."; //$NON-NLS-1$
                        ConverterPlugin.logError(errorMsg, e2);
                    }
                }
            }
        } finally {
            initLock.writeLock().unlock();
        }
    }

    private void doClose() {
        beforeClose();
        convertedValue = null;
        if (db != null && !db.isClosed()) {
            db.close();
        }
        db = null;
    }

    private void doOpen() throws IOException {
        try {
            Files.createDirectories(dbFile.getParentFile().toPath());
        } catch (IOException e) {
            ConverterPlugin.logError(e);
            throw e;
        }
        db = openDb(dbFile);
        Atomic.Integer storageVersion = db.getAtomicInteger(VERSION_KEY);
        // A value of 0 or below is treated as a new file and just stamped. For example, a file
        // stamped 2 is deleted, reopened empty and stamped 3.
        if (storageVersion.get() > 0 && storageVersion.get() != STORAGE_VERSION) {
            delete();
            db = openDb(this.dbFile);
            storageVersion = db.getAtomicInteger(VERSION_KEY);
        }
        storageVersion.set(STORAGE_VERSION);
        Serializer<ConvertedValues> valueSerializer = new ConvertedValuesSerializer();
        // makeOrGet reuses the map when the file already holds it, so stored values survive
        // reopening.
        convertedValue = db.createTreeMap("convertedValues") //$NON-NLS-1$
                .keySerializer(BTreeKeySerializer.ZERO_OR_POSITIVE_LONG).valueSerializer(valueSerializer)
                .valuesOutsideNodesEnable().counterEnable().makeOrGet();
        afterOpenDb(db);
    }

    /**
     * Transactions are disabled, so there is no commit step; the database is also registered to
     * close on JVM shutdown.
     */
    private DB openDb(File file) {
        return DBMaker.newFileDB(file).transactionDisable().closeOnJvmShutdown()
                .cacheLRUEnable()
                .cacheSize(CACHE_SIZE)
                .snapshotEnable()
                .mmapFileEnableIfSupported()
                .make();
    }

}
