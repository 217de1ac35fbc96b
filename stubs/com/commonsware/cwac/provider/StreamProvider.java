// Replacement for CWAC's StreamProvider, which is not served here: it hands on to androidx.core's
// FileProvider, whose paths the manifest names. The provider keeps the context it is attached with,
// so callers can ask for a content URI without one, as the app does.
package com.commonsware.cwac.provider;

import android.content.Context;
import android.content.pm.ProviderInfo;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

public class StreamProvider extends FileProvider {
  private static Context context;

  @Override
  public void attachInfo(Context context, ProviderInfo info) {
    super.attachInfo(context, info);
    StreamProvider.context = context.getApplicationContext();
  }

  public static Uri getUriForFile(String authority, File file) {
    return FileProvider.getUriForFile(context, authority, file);
  }
}
