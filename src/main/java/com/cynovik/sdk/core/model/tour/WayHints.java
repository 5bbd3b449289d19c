/*
 * A hint location tied to its parent waypoint; it reuses MappedLocation's plist parsing and
 * differs only in its HINT pin type and its back-reference to the WayPoint that built it.
 */
package com.cynovik.sdk.core.model.tour;

import com.cynovik.plist.util.PListDict;
import com.cynovik.sdk.core.util.LfyResource;

/**
 * Corresponds to <em>hints</em> in PList file
 */
public class WayHints extends MappedLocation {

    private static final long serialVersionUID = -7043784024053918216L;
    private WayPoint mParentPoint;

    public WayHints(String guideId, String localeCode, PListDict hint, WayPoint parentPoint) {
        super(guideId, localeCode, hint);
        this.mParentPoint = parentPoint;
    }

    public WayPoint getParent() {
        return mParentPoint;
    }

    @Override
    public LfyResource.PinType getPinType() {
        return LfyResource.PinType.HINT;
    }
}
