package com.e1c.langtool;

import java.io.File;

public final class TranslationUtils
{
    /**
     * MapDB keeps a store in the named file and in companion files named with these endings.
     */
    private static final String[] MAP_DB_FILE_ENDINGS = { "", ".p", ".t" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

    /**
     * Deletes a MapDB file and its companion files, so the next open starts empty.
     */
    public static void cleanUpMabDbFiles(File file)
    {
        for (String ending : MAP_DB_FILE_ENDINGS)
        {
            new File(file.getPath() + ending).delete();
        }
    }

    private TranslationUtils()
    {
    }
}
