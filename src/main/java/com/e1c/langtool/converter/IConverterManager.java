package com.e1c.langtool.converter;

import com.e1c.langtool.collector.FeatureKey;
import com.e1c.langtool.platform.TranslateLanguage;

import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jdt.annotation.NonNull;

/**
 * Per-project converter state. It maps each old key to its converted key, and each key to its
 * converted values. It also runs conversions into a language project.
 */
public interface IConverterManager
{
    /**
     * Project whose converted keys and values this manager holds.
     */
    IProject getProject();

    /**
     * Language this manager converts into.
     */
    TranslateLanguage getLanguage();

    /**
     * Runs converter for the source project.
     *
     * @param project the source project for converting
     * @param langProject the language project
     */
    void runConverter(@NonNull IProject project, @NonNull IProject langProject);

    /**
     * Returns new key for the specified converted key.
     */
    @NonNull
    IPath getConvertedKey(@NonNull IPath oldKey);

    /**
     * Updates the converted key.
     *
     * @param oldKey the old key
     * @param newKey the new key
     */
    void updateConvertedKey(@NonNull IPath oldKey, @NonNull IPath newKey);

    /**
     * Removes the converted key.
     *
     * @param oldKey the old key
     */
    void removeConvertedKey(@NonNull IPath oldKey);

    /**
     * Returns converted values.
     */
    @NonNull
    Map<String, String> getConvertedValues(@NonNull IPath key);

    /**
     * Updates all converted values according specified keys.
     *
     * @param resource the resource holding the method with string feature
     * @param oldKey the old feature key
     * @param newKey the new feature key
     */
    void updateConvertedValues(@NonNull IPath resource, @NonNull FeatureKey oldKey, @NonNull FeatureKey newKey);

    /**
     * Updates all string literal params in converted values according specified values.
     *
     * @param resource the resource holding the method with string feature
     * @param oldValue the old value
     * @param newValue the new value
     */
    void updateStringLiteralParams(@NonNull IPath resource, @NonNull String oldValue, @NonNull String newValue);

    /**
     * Removes all converted values for the specified key.
     *
     * @param key the removed key
     */
    void removeConvertedValues(@NonNull IPath key);

    /**
     * Removes resource key from converter.
     *
     * @param resource the file resource
     */
    void remove(@NonNull IPath resource);
}
