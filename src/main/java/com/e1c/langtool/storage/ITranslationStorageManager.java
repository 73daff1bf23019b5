package com.e1c.langtool.storage;

/**
 * The translation platform's storage service. This bundle only binds it.
 */
public interface ITranslationStorageManager
{
}
