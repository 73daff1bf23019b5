/*
 * Null-object manager that getManager returns when a project has no storage or no "en" language,
 * so callers need no null checks. Updates, removals and conversion runs do nothing. Queries return
 * an empty path or an immutable empty map. Asking for the project or the language throws
 * IllegalStateException, so callers must not request them from this manager.
 */
package com.e1c.langtool.internal.converter;

import com.e1c.langtool.collector.FeatureKey;
import com.e1c.langtool.converter.IConverterManager;
import com.e1c.langtool.platform.TranslateLanguage;

import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * Empty converter manager to handle 'if null' cases.
 */
public final class EmptyConverterManager
    implements IConverterManager
{
    @Override
    public IProject getProject()
    {
        throw new IllegalStateException("No project is available."); //$NON-NLS-1$
    }

    @Override
    public TranslateLanguage getLanguage()
    {
        throw new IllegalStateException("No language is available."); //$NON-NLS-1$
    }

    @Override
    public void runConverter(IProject sourceLanguageProject, IProject targetLanguageProject)
    {
        // do nothing
    }

    @Override
    public void removeConvertedKey(IPath column)
    {
        // do nothing
    }

    @Override
    public void remove(IPath key)
    {
        // do nothing
    }

    @Override
    public IPath getConvertedKey(IPath path)
    {
        // Returns an empty path rather than the input, whereas ConverterManagerImpl echoes the
        // input when no key is stored.
        return new Path(""); //$NON-NLS-1$
    }

    @Override
    public void updateConvertedKey(IPath sourcePath, IPath targetPath)
    {
        // do nothing
    }

    @Override
    public Map<String, String> getConvertedValues(IPath path)
    {
        return Map.of();
    }

    @Override
    public void updateConvertedValues(IPath path, FeatureKey sourceKey, FeatureKey targetKey)
    {
        // do nothing
    }

    @Override
    public void removeConvertedValues(IPath path)
    {
        // do nothing
    }

    @Override
    public void updateStringLiteralParams(IPath path, String name, String translation)
    {
        // do nothing
    }
}
