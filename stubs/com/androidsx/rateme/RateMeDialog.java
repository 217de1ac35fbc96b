// Stand-in for the rate-me library's dialog (com.androidsx:rate-me is not served here): the app's
// icon and name, a row of stars, and a button that writes feedback by email. Pressing rate hands the
// stars to the listener. Rating or feedback tells the timer not to show the dialog again.
package com.androidsx.rateme;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.RatingBar;

public class RateMeDialog extends DialogFragment {

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    final Bundle args = getArguments();
    final OnRatingListener listener = args.getParcelable("listener");
    final RatingBar stars = new RatingBar(getActivity());
    stars.setNumStars(5);
    stars.setStepSize(1);
    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity())
        .setTitle(args.getString("appName"))
        .setView(stars)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int which) {
            RateMeDialogTimer.setAnswered(getActivity());
            if (listener != null) {
              listener.onRating(OnRatingListener.RatingAction.RATED, stars.getRating());
            }
          }
        })
        .setNegativeButton(android.R.string.cancel, null);
    if (args.getInt("icon") != 0) {
      dialog.setIcon(args.getInt("icon"));
    }
    final String email = args.getString("email");
    if (email != null) {
      dialog.setNeutralButton("Feedback", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int which) {
          RateMeDialogTimer.setAnswered(getActivity());
          Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
          intent.putExtra(Intent.EXTRA_SUBJECT, args.getString("appName"));
          startActivity(Intent.createChooser(intent, null));
        }
      });
    }
    return dialog.create();
  }

  public static class Builder {
    private final Bundle args = new Bundle();

    /**
     * The package name is ignored in this stub, unlike the rate-me library, which uses it to send
     * the user to the app's store page for rating.
     */
    public Builder(String packageName, String appName) {
      args.putString("appName", appName);
    }

    public Builder showAppIcon(int icon) {
      args.putInt("icon", icon);
      return this;
    }

    public Builder enableFeedbackByEmail(String email) {
      args.putString("email", email);
      return this;
    }

    public Builder setOnRatingListener(OnRatingListener listener) {
      args.putParcelable("listener", listener);
      return this;
    }

    public RateMeDialog build() {
      RateMeDialog dialog = new RateMeDialog();
      dialog.setArguments(args);
      return dialog;
    }
  }
}
