// Stand-in for the rate-me library's timer (com.androidsx:rate-me is not served here): it keeps the
// day of the first start and the number of starts, and says when both have reached their minimum,
// until the user has rated or asked to send feedback.
package com.androidsx.rateme;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.TimeUnit;

public class RateMeDialogTimer {
  private static SharedPreferences preferences(Context context) {
    return context.getSharedPreferences("rate_me", Context.MODE_PRIVATE);
  }

  public static void onStart(Context context) {
    SharedPreferences preferences = preferences(context);
    SharedPreferences.Editor editor = preferences.edit();
    if (!preferences.contains("install_date")) {
      editor.putLong("install_date", System.currentTimeMillis());
    }
    editor.putInt("launch_times", preferences.getInt("launch_times", 0) + 1);
    editor.apply();
  }

  static void setAnswered(Context context) {
    preferences(context).edit().putBoolean("answered", true).apply();
  }

  public static boolean shouldShowRateDialog(Context context, int installDays, int launchTimes) {
    SharedPreferences preferences = preferences(context);
    long installed = preferences.getLong("install_date", System.currentTimeMillis());
    return !preferences.getBoolean("answered", false)
        && preferences.getInt("launch_times", 0) >= launchTimes
        && System.currentTimeMillis() - installed >= TimeUnit.DAYS.toMillis(installDays);
  }
}
