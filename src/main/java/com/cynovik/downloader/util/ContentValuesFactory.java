/*
 * Builds an Android ContentValues through chained calls. The constructor creates one
 * ContentValues, each put or putNull writes into it and returns the same factory, and getValues
 * hands back that same instance.
 */
package com.cynovik.downloader.util;

import android.content.ContentValues;

public class ContentValuesFactory
{
    /**
     * This one map gets every write, and getValues returns it directly, so puts made after
     * getValues still change the map a caller already holds.
     */
    private ContentValues mValues;

    public ContentValuesFactory()
    {
        mValues = new ContentValues();
    }

    public ContentValuesFactory put(String key, String value)
    {
        mValues.put(key, value);
        return this;
    }

    /**
     * Copies every entry of the given values in; any key already set here takes the passed value.
     */
    public ContentValuesFactory putAll(ContentValues values)
    {
        mValues.putAll(values);
        return this;
    }

    public ContentValuesFactory put(String key, Byte value)
    {
        mValues.put(key, value);
        return this;
    }

    public ContentValuesFactory put(String key, Short value)
    {
        mValues.put(key, value);
        return this;
    }

    public ContentValuesFactory put(String key, Integer value)
    {
        mValues.put(key, value);
        return this;
    }

    public ContentValuesFactory put(String key, Long value)
    {
        mValues.put(key, value);
        return this;
    }

    public ContentValuesFactory put(String key, Float value)
    {
        mValues.put(key, value);
        return this;
    }

    public ContentValuesFactory put(String key, Double value)
    {
        mValues.put(key, value);
        return this;
    }

    public ContentValuesFactory put(String key, Boolean value)
    {
        mValues.put(key, value);
        return this;
    }

    public ContentValuesFactory put(String key, byte[] value)
    {
        mValues.put(key, value);
        return this;
    }

    /**
     * Stores the key with an explicit null, unlike leaving the key out of the map.
     */
    public ContentValuesFactory putNull(String key)
    {
        mValues.putNull(key);
        return this;
    }

    public ContentValues getValues()
    {
        return mValues;
    }
}
