package com.cynovik.sdk.core.model;

import android.net.Uri;

public interface IconCategory<T extends IconCategory> extends Comparable {
    /**
     * @return display icon uri, may be null
     */
    Uri getIconUri();

    /**
     * @return may be an url encoded category name
     */
    String getTitle();

    /**
     * @return category id is unique within a project
     */
    int getId();

    /**
     * @return null if it is a top category
     */
    T getParent();

    /**
     * @return category which should on top
     */
    boolean shouldShowOnTop();
}
