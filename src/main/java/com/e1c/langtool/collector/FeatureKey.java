package com.e1c.langtool.collector;

/**
 * Key of a string feature, such as "NStr.a b.Lines". Its text is the key itself.
 */
public final class FeatureKey
{
    private final String key;

    public FeatureKey(String key)
    {
        this.key = key;
    }

    @Override
    public String toString()
    {
        return key;
    }
}
