// Stand-in for the Google Mobile Ads banner view: an ad service that is not served here. No ad ever
// loads, so the listener is never called and the banner stays as the layout left it (hidden).
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
  public AdView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void loadAd(AdRequest request) {
  }

  public void setAdListener(AdListener listener) {
  }

  public void resume() {
  }

  public void pause() {
  }

  public void destroy() {
  }
}
