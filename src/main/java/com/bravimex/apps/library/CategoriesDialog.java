package com.bravimex.apps.library;

import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.FragmentActivity;

/**
 * Shows, as it is made, a dialog for a category of the studio's news (null: "Latest Updates");
 * "Open" sends the user to the studio's page for that category, package and flavor.
 */
public class CategoriesDialog {

    public CategoriesDialog(final FragmentActivity activity, String categoryName, String flavor, String packageName, boolean isDocked, boolean nightMode) {
        final String category = categoryName == null ? "Latest Updates" : categoryName;
        final String url = "https://studio.example/categories/?category=" + Uri.encode(category)
                + "&package=" + Uri.encode(packageName) + "&flavor=" + Uri.encode(flavor);

        final NativeDialogFragment dialog = NativeDialogFragment.newInstance(category,
                "See the newest games, apps and news from Example Studio in " + category + ".", nightMode, "#1E88E5");
        dialog.setButtonClickListener(action -> {
            if (action.equals("open")) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
            dialog.dismiss();
        });
        dialog.showNow(activity.getSupportFragmentManager(), "categories");
        dialog.addButton("Close", null, "close");
        dialog.addButton("Open", null, "open");
    }
}
