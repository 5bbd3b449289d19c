/*
 * Turns a tour location into a map marker whose icon follows the location's pin state, and builds
 * a text popup for it on demand. The constructor classifies the pin as the tour start, a waypoint
 * or a hint. setPinState then swaps the icon whenever the state changes. It prefers a per-location
 * image file on disk and otherwise falls back to the static drawable table, indexed by type and
 * state. getPopupView builds the popup once, tags it with this pin and reuses it after that.
 */
package com.cynovik.guide.map.tour;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.cynovik.guide.R;
import com.cynovik.guide.map.PopupOverlay;
import com.cynovik.guide.util.Utils;
import com.cynovik.sdk.core.model.Coordinate;
import com.cynovik.sdk.core.model.tour.MappedLocation;
import com.cynovik.sdk.core.model.tour.WayHints;
import com.cynovik.sdk.core.model.tour.WayPoint;
import com.cynovik.sdk.core.util.ImageUtil;

import java.io.File;

public class CustomMapPin extends PopupOverlay.PinWithPopup {

    /**
     * These values also serve as row indices into sDrawables.
     */
    public static final int PIN_TYPE_WAYPOINT = 0;
    public static final int PIN_TYPE_TOURSTART_WAYPOINT = 1;
    public static final int PIN_TYPE_HINT = 2;

    private static final String TAG = "CustomMapPin";

    /**
     * Rows follow the PIN_TYPE constants and columns follow the ordinal of
     * MappedLocation.PinState, so each row holds one entry per state in enum order.
     */
    private static final BitmapDescriptor[][] sDrawables = new BitmapDescriptor[][]{
            {
                    BitmapDescriptorFactory.fromResource(R.drawable.pin_milestone),
                    BitmapDescriptorFactory.fromResource(R.drawable.pin_milestone_used),
                    BitmapDescriptorFactory.fromResource(R.drawable.pin_milestone_active),
                    BitmapDescriptorFactory.fromResource(R.drawable.pin_milestone_future)
            }, {
            null,
            null,
            null,
            null
    }, {
            BitmapDescriptorFactory.fromResource(R.drawable.pin_hint),
            BitmapDescriptorFactory.fromResource(R.drawable.pin_hint_used),
            BitmapDescriptorFactory.fromResource(R.drawable.pin_hint_active),
            BitmapDescriptorFactory.fromResource(R.drawable.pin_hint_future)

    }};

    /**
     * Cached popup, built on the first getPopupView call for waypoint and hint pins.
     */
    private View mPopupView = null;
    private int mPinType;
    private MappedLocation.PinState mPinState;
    private MappedLocation mAssociatedLocation;
    private Context mContext;
    private int mIndex;

    /**
     * The marker starts with the default icon. That icon is replaced at the end of the
     * constructor, once the type and state are known.
     */
    public CustomMapPin(final Context context, MappedLocation associatedLocation, int index) {
        super(new MarkerOptions()
                .title(associatedLocation.getTitle())
                .icon(BitmapDescriptorFactory.defaultMarker())
                .position(Utils.toLatLng(associatedLocation.getPosition())));
        mContext = context;
        mAssociatedLocation = associatedLocation;
        mIndex = index;
        mPinState = MappedLocation.PinState.FUTURE;
        // Index 0 always marks the tour start, whatever the location's class. A later location
        // that is neither a WayPoint nor a WayHints keeps the field default of 0, which is
        // PIN_TYPE_WAYPOINT.
        if (index == 0)
            mPinType = PIN_TYPE_TOURSTART_WAYPOINT;
        else
            if (associatedLocation instanceof WayPoint)
                mPinType = PIN_TYPE_WAYPOINT;
            else if (associatedLocation instanceof WayHints)
                mPinType = PIN_TYPE_HINT;

        // New pins begin in the FUTURE state. An existing image file for that state takes priority
        // over the drawable table.
        File imageFile = associatedLocation.getPinImage(mPinState);
        setIcon((imageFile != null && imageFile.exists()) ? BitmapDescriptorFactory.fromPath(imageFile.getAbsolutePath()) : sDrawables[mPinType][mPinState.ordinal()]);
    }


    public int getPinType() {
        return mPinType;
    }

    public MappedLocation.PinState getPinState() {
        return mPinState;
    }

    public Coordinate getPosition() {
        return mAssociatedLocation.getPosition();
    }

    public int getIndex() {
        return mIndex;
    }

    private View createPopupView() {
        // 5 dp converted to pixels, used both above and below the text and between the text and
        // its drawables.
        int pixelPadding = Utils.getPixelFromDp(mContext.getResources(), 5);
        TextView textView = new TextView(mContext);
        textView.setGravity(Gravity.CENTER);
        textView.setCompoundDrawablePadding(pixelPadding);
        textView.setPadding(0, pixelPadding, 0, pixelPadding);
        textView.setTextColor(Color.BLACK);
        textView.setTypeface(null, Typeface.BOLD);
        BitmapDrawable image = null;
        if (mAssociatedLocation.getLocalImageUrl() != null) {
            BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
            // first decode only the bounds to get width and height
            bmpFactoryOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(mAssociatedLocation.getLocalImageUrl().getAbsolutePath(), bmpFactoryOptions);
            if (bmpFactoryOptions.outHeight != 0) {
                // the shorter side is scaled to the target length
                int scaledSideLength = Utils.getPixelFromDp(mContext.getResources(), 30);
                int scaledWidth = 0, scaledHeight = 0;
                // The shorter side is set to the target and the other side keeps the aspect ratio.
                // Example: a 600x400 image with a 60 px target is landscape, so height becomes 60
                // and width becomes 600*60/400 = 90. Integer division truncates.
                if (bmpFactoryOptions.outWidth < bmpFactoryOptions.outHeight) {
                    scaledWidth = scaledSideLength;
                    scaledHeight = bmpFactoryOptions.outHeight * scaledSideLength / bmpFactoryOptions.outWidth;
                } else {
                    scaledHeight = scaledSideLength;
                    scaledWidth = bmpFactoryOptions.outWidth * scaledSideLength / bmpFactoryOptions.outHeight;
                }
                image = new BitmapDrawable(mContext.getResources(), ImageUtil.getScaledBitmap(
                        mAssociatedLocation.getLocalImageUrl(), scaledWidth, scaledHeight));
            }
        }
        // The scaled picture, if any, sits left of the title and a small arrow sits to its right.
        textView.setCompoundDrawablesWithIntrinsicBounds(image, null,
                ContextCompat.getDrawable(mContext, R.drawable.arrow_small_right_black), null);
        textView.setText(mAssociatedLocation.getTitle());

        mPopupView = textView;
        // The tag lets code that holds only the view find this pin.
        mPopupView.setTag(this);
        return mPopupView;
    }

    @Override
    public View getPopupView(Context context, GoogleMap googleMap) {
        // Tour-start pins never get a popup, so for them this returns null.
        if (mPopupView == null && (mPinType == PIN_TYPE_HINT || mPinType == PIN_TYPE_WAYPOINT))
            mPopupView = createPopupView();

        return mPopupView;
    }

    public void setPinState(MappedLocation.PinState pinState) {
        // Re-runs the constructor's icon choice for the new state.
        mPinState = pinState;
        File imageFile = mAssociatedLocation.getPinImage(mPinState);
        setIcon((imageFile != null && imageFile.exists()) ? BitmapDescriptorFactory.fromPath(imageFile.getAbsolutePath()) : sDrawables[mPinType][mPinState.ordinal()]);
    }

    public MappedLocation getLocation() {
        return mAssociatedLocation;
    }
}
