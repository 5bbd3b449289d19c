package com.cynovik.museum.view;

import android.view.View;

public abstract class AdminClickListener implements View.OnClickListener {
  private int mIconClickNumber;
  private long mLastIconClickTime;

  protected abstract void onClickConfirmed(View v);

  @Override
  public void onClick(View v) {
    // the easter egg is hidden code to display admin features
    long now = System.currentTimeMillis();
    // Clicks more than 1000 ms apart start the count again, so six taps must come with each gap at
    // most one second.
    if (now - mLastIconClickTime > 1000) {
      // too long - restart
      mIconClickNumber = 0;
    }
    mIconClickNumber++;
    mLastIconClickTime = now;

    if (mIconClickNumber >= 6) {
      onClickConfirmed(v);
      // The count resets after firing, so continued tapping needs six more clicks to fire again.
      mIconClickNumber = 0;
    }
  }
}
