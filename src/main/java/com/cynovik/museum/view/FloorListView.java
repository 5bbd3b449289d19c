/*
 * Presents a floor as a list, with one row per region of the current floor, and implements
 * FloorPlanView by ignoring the pause, resume, position and way-finding calls. FloorListAdapter
 * holds the floor and the highlighted index. Row positions match indices into getRegions(), which
 * is why setActiveRegion and row clicks can pass region indices straight through. Clicks are
 * forwarded as that index to the RegionClickListener, if one is set.
 */
package com.cynovik.museum.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.cynovik.guide.R;
import com.cynovik.museum.fragment.FloorPlanFrag;
import com.cynovik.museum.fragment.FloorPlanFrag.RegionClickListener;
import com.cynovik.sdk.core.model.indoor.IndoorFloor;
import com.cynovik.sdk.core.model.indoor.IndoorRegion;
import com.cynovik.sdk.core.model.indoor.WayNode;

import java.util.Collection;

import org.apache.commons.lang3.StringUtils;

@SuppressLint("ViewConstructor")
public class FloorListView extends ListView implements FloorPlanFrag.FloorPlanView,
    AdapterView.OnItemClickListener {
  private FloorListAdapter mAdapter;
  private RegionClickListener mRegionClickListener;

  public FloorListView(Context context) {
    super(context);
    mAdapter = new FloorListAdapter();
    setDivider(new ColorDrawable(0xffc8c7cc));
    setDividerHeight(1);
    setAdapter(mAdapter);
    setOnItemClickListener(this);
  }

  @Override
  public void onPause() {}

  @Override
  public void onResume() {}

  @Override
  public void setRegionClickListener(RegionClickListener listener) {
    mRegionClickListener = listener;
  }

  @Override
  public void setFloor(IndoorFloor floor) {
    setSelection(-1);
    // The adapter ignores a floor identical to its current one, so re-sending the same floor keeps
    // the highlight.
    mAdapter.setFloor(floor);
  }

  @Override
  public void setActiveRegion(int activeRegion) {
    // setSelected does not notify on its own, so the refresh here repaints the highlight.
    mAdapter.setSelected(activeRegion);
    mAdapter.notifyDataSetChanged();
    // An index outside the list, such as -1, only clears the highlight and does not scroll.
    if (activeRegion >= 0 && activeRegion < mAdapter.getCount()) {
      // Before layout the height is 0 and no centring offset can be computed, so it falls back to
      // a plain scroll.
      if (getMeasuredHeight() == 0) {
        smoothScrollToPosition(activeRegion);
      } else {
        // Centres a row of about 100dp: a height of 1000px at density 2 gives (1000 - 200) / 2 =
        // 400px from the top.
        smoothScrollToPositionFromTop(activeRegion,
            (int) ((getMeasuredHeight() -  100 * getResources().getDisplayMetrics().density) / 2));
      }
    }
  }

  @Override
  public void setCurrentPosition(double x, double y) {

  }

  @Override
  public void setWayFinding(Collection<WayNode> wayFinding) {
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    if (mRegionClickListener != null) {
      mRegionClickListener.onRegionClicked(position);
    }
  }

  static final class FloorListAdapter extends BaseAdapter {
    private int mSelected = -1;
    private IndoorFloor mFloor;

    void setFloor(IndoorFloor floor) {
      // Compares by reference; a different floor resets the highlight to -1 and refreshes the
      // list.
      if (mFloor != floor) {
        mFloor = floor;
        mSelected = -1;
        notifyDataSetChanged();
      }
    }

    void setSelected(int index) {
      mSelected = index;
    }

    @Override public int getCount() {
      // With no floor the list is empty.
      return mFloor != null ? mFloor.getRegions().length : 0;
    }

    @Override
    public IndoorRegion getItem(int position) {
      return mFloor.getRegions()[position];
    }

    @Override
    public long getItemId(int position) {
      return getItem(position).getIdLong();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View retv = convertView;
      ViewHolder holder;

      // A new row is configured once and its holder is stored in the view tag; recycled rows reuse
      // the holder.
      if (convertView == null) {
        float density = parent.getResources().getDisplayMetrics().density;
        retv = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.indoor_region_list_item, parent, false);
        holder = new ViewHolder();
        holder.image = retv.findViewById(R.id.guide_image);
        holder.image.setAspectRatio(1);
        holder.image.getHierarchy().setRoundingParams(
            RoundingParams.fromCornersRadius(density * 12));
        holder.title = retv.findViewById(R.id.guide_title);
        holder.subtitle = retv.findViewById(R.id.guide_subtitle);
        retv.findViewById(R.id.guide_distance).setVisibility(View.GONE);
        retv.findViewById(R.id.guide_tag).setVisibility(View.GONE);
        retv.setTag(holder);
        int px = (int) (10 * density);
        // Padding of 10dp on the top, bottom and left, and none on the right.
        retv.setPadding(px, px, 0, px);
      } else {
        holder = (ViewHolder) convertView.getTag();
      }

      IndoorRegion region = mFloor.getRegions()[position];
      // The completed image is used only when the region is completed and has that file; otherwise
      // the inactive image is shown.
      if (region.isCompleted() && region.getCompletedImageFile() != null) {
        holder.image.setImageURI(Uri.fromFile(region.getCompletedImageFile()));
      } else {
        holder.image.setImageURI(Uri.fromFile(region.getInactiveImageFile()));
      }

      holder.title.setText(region.getTitle());
      if (StringUtils.isBlank(region.getSubtitle())) {
        holder.subtitle.setVisibility(View.GONE);
      } else {
        // Visibility is set back explicitly, because a recycled row may have had its subtitle
        // hidden.
        holder.subtitle.setVisibility(View.VISIBLE);
        holder.subtitle.setText(region.getSubtitle());
      }

      // The background is set on every bind, so recycled rows do not keep a stale highlight.
      retv.setBackgroundColor(mSelected == position ? 0xffd9d9d9 : Color.WHITE);
      return retv;
    }
  }

  static final class ViewHolder {
    SimpleDraweeView image;
    TextView title;
    TextView subtitle;
  }
}
