/*
 * Decides when to show release notes, and shows them in a dialog. hasVersionChanged compares the
 * installed version, with its last dot-separated part dropped, against the version stored in the
 * "prefs" preferences, and stores the new version when they differ. As a result, notes appear once
 * per change in the leading parts and not for changes in the last part alone. showChangelog builds
 * the dialog with fixed notes, a rate button that opens the store page and a close button.
 */
package app.audiobook.core;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.analytics.FirebaseAnalytics;

import sanity.freeaudiobooks.R;

public class ChangelogDialog {

  /**
   * Holds the dialog from the latest showChangelog call. The close button dismisses whatever it
   * holds when tapped.
   */
  private static Dialog dialog;

  /**
   * Joins every part but the last with no separator: "1.15.12" gives "115", "1.16" gives "1", and
   * a value with no dot keeps none of its parts.
   */
  private static String dropPatchVersion(String versionName) {
    String[] split = versionName.split("\\."); // 1.15.12 -> [1,15,12]
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < split.length - 1; i++) {
      sb.append(split[i]);
    }
    return sb.toString();
  }

  public static boolean hasVersionChanged(Context context) {
    PackageManager pm = context.getPackageManager();
    PackageInfo pInfo = null;
    try {
      pInfo = pm.getPackageInfo(context.getPackageName(), 0);

      String majorVersion = dropPatchVersion(pInfo.versionName);

      SharedPreferences preferences = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
      // The default "0" has no dot and so keeps nothing after dropPatchVersion. That never equals
      // the result for an installed version with at least one dot.
      String savedVersion = preferences.getString("VERSION_KEY", "0");

      if (!majorVersion.equals(dropPatchVersion(savedVersion))) {
        // The full name is stored, but only the trimmed form is compared. After "1.16.0" is saved,
        // installing "1.16.2" gives "116" on both sides, so the method returns false without
        // saving.
        preferences.edit().putString("VERSION_KEY", pInfo.versionName).apply();

        return true;
      }
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }

    // A missing package info also ends here, so no changelog is shown.
    return false;
  }

  public static void showChangelog(final Context context) {
    Spanned releaseNotes = Html.fromHtml("" +
        "<br>" +
        "<b>Version 1.16.0</b>" +
        "<br><br>" +
        "· Android 13 support and bug fixes" +
        "<br><br>" +
        "<b>Version 1.15.0</b>" +
        "<br><br>" +
        "· Android Auto support \uD83D\uDEFA" +
        "<br>" +
        "· audiobook sharing" +
        "<br>" +
        "· bug fixes" +
        "<br><br> " +
        "If you like free audiobooks, please give it 5 star on Google Play to support the project❤️" +
        "<br>");
    LayoutInflater inflater = LayoutInflater.from(context);
    View changelogView = inflater.inflate(R.layout.dialog_changelog, null);

    dialog = new AlertDialog.Builder(context)
        .setView(changelogView)
        .create();
    // Requested before show(), because window features must be set before the dialog's content is
    // installed.
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    TextView releaseNotesView = (TextView) changelogView.findViewById(R.id.release_notes);
    Button rateBtn = (Button) changelogView.findViewById(R.id.rate_button);
    Button closeBtn = (Button) changelogView.findViewById(R.id.close_button);
    releaseNotesView.setText(releaseNotes);

    rateBtn.setOnClickListener(v -> {
      FirebaseAnalytics.getInstance(context)
          .logEvent("rate_from_changelog", null);
      try {
        // The market: scheme opens a store app. When no app handles it, ActivityNotFoundException
        // falls back to the web page.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
            "market://details?id=" + context.getPackageName())));
      } catch (ActivityNotFoundException e) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
            "https://play.google.com/store/apps/details?id=" + context.getPackageName())));
      }
    });
    dialog.show();
    // Set after show(). The listener reads the static field when tapped.
    closeBtn.setOnClickListener(v -> {
      dialog.dismiss();
    });
  }
}
