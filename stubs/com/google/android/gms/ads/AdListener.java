// Stand-in for the Google Mobile Ads listener (ad service not served here): no ad loads, so the
// stand-in never calls it.
package com.google.android.gms.ads;

public abstract class AdListener {
  public void onAdLoaded() {
  }
}
