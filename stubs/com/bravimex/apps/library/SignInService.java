// Stand-in for the studio's sign-in service: instead of the studio's account server, it asks the
// user for a name on the device and answers a local account (generated id and token, no picture).
package com.bravimex.apps.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;

import java.util.UUID;

/**
 * Signs the user in with a name typed into a dialog. A blank name is refused: the dialog stays
 * open with an error and no account is answered.
 */
public class SignInService {

    public static class Account {
        public final String id;
        public final String name;
        public final String token;
        /** The account's picture url; null, as the stand-in's accounts have none. */
        public final String pictureUrl;

        Account(String id, String name, String token, String pictureUrl) {
            this.id = id;
            this.name = name;
            this.token = token;
            this.pictureUrl = pictureUrl;
        }
    }

    public interface Callback {
        void onSignedIn(Account account);
    }

    public static void signIn(Activity activity, final Callback callback) {
        final EditText input = new EditText(activity);
        input.setHint("Your name");
        input.setSingleLine(true);
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Sign in")
                .setMessage("Enter the name for your studio account.")
                .setView(input)
                .setPositiveButton("Sign in", null)
                .setNegativeButton("Cancel", null)
                .create();
        dialog.show();
        // Set after show() so that a refused name does not close the dialog.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String name = input.getText().toString().trim();
            if (name.isEmpty()) {
                input.setError("Please enter a name");
                return;
            }
            dialog.dismiss();
            callback.onSignedIn(new Account(UUID.randomUUID().toString(), name, UUID.randomUUID().toString(), null));
        });
    }
}
