// Stand-in for com.google.android.gms.maps.CameraUpdate (Google Play services maps): a camera move,
// made by CameraUpdateFactory, that GoogleMap applies to its camera and view size.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    interface Move {
        CameraPosition apply(CameraPosition current, int width, int height, float density);
    }

    final Move mMove;

    CameraUpdate(Move move) {
        mMove = move;
    }
}
