package com.bravimex.apps.library;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * E-mail to the studio: builds mailto: intents (subject and body both in the link and as extras,
 * since mail apps read one or the other).
 */
public class ContactHelper {

    static Intent mailIntent(String address, String subject, String body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address
                + "?subject=" + Uri.encode(subject) + (body == null ? "" : "&body=" + Uri.encode(body))));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        if (body != null) {
            intent.putExtra(Intent.EXTRA_TEXT, body);
        }
        return intent;
    }

    public static void sendFanMail(Activity activity, String appName) {
        activity.startActivity(mailIntent("fans@studio.example", "Fan mail for " + appName, null));
    }
}
