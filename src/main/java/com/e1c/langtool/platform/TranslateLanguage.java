package com.e1c.langtool.platform;

/**
 * A language of the translation platform, known by its code, such as "en".
 */
public final class TranslateLanguage
{
    private final String languageCode;

    public TranslateLanguage(String languageCode)
    {
        this.languageCode = languageCode;
    }

    public String getLanguageCode()
    {
        return languageCode;
    }
}
