// Stand-in for the rate-me library's rating listener (com.androidsx:rate-me is not served here). It
// is Parcelable so that the dialog can keep it in its arguments.
package com.androidsx.rateme;

import android.os.Parcelable;

public abstract class OnRatingListener implements Parcelable {
  public enum RatingAction {
    RATED
  }

  public abstract void onRating(RatingAction action, float rating);
}
