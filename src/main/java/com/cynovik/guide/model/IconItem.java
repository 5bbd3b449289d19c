/*
 * Describes an item shown as an icon: its category, id, title, sized icon URL, placeholder
 * drawable, dimensions, location, availability and full-width flag.
 */
package com.cynovik.guide.model;

import androidx.annotation.DrawableRes;

import com.cynovik.sdk.core.model.Coordinate;
import com.cynovik.sdk.core.model.IconCategory;

public interface IconItem<T extends IconCategory> {
    T getCategory();

    long getId();

    String getTitle();

    String getIconUrl(int width, int height);

    @DrawableRes
    int getPlaceHolderResource();

    int getWidth();

    int getHeight();

    Coordinate getLocation();

    boolean isAvailable();

    boolean fullWidth();
}
