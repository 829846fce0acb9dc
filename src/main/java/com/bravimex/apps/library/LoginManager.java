package com.bravimex.apps.library;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Outline;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * The user's studio account (signed in through SignInService) and the app's premium flags, both
 * kept in SharedPreferences. Premium is set only by the PayPal, Amazon and Google Play setters.
 */
public class LoginManager {

    public interface LoginStateListener {
        void onLoginStateChanged(boolean isLoggedIn);
    }

    public interface PremiumListener {
        void onPremiumClicked();
    }

    private static final String ACCENT = "#1E88E5";

    private final FragmentActivity activity;
    private final String appName;
    private final String loginMode;
    private final SharedPreferences prefs;
    private LoginStateListener loginStateListener;
    private PremiumListener premiumListener;

    public LoginManager(FragmentActivity activity, String appName, String packageName, String loginMode, boolean isLite, boolean nightMode) {
        this.activity = activity;
        this.appName = appName;
        this.loginMode = loginMode;
        this.prefs = activity.getSharedPreferences("studio_account_" + packageName, Context.MODE_PRIVATE);
    }

    /** A kept account is told to the listener after the caller's setup has run, as a saved session is. */
    public void setLoginStateListener(LoginStateListener listener) {
        loginStateListener = listener;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (loginStateListener != null && isLoggedIn()) {
                loginStateListener.onLoginStateChanged(true);
            }
        });
    }

    public void setPremiumListener(PremiumListener listener) {
        premiumListener = listener;
    }

    /** Signs in (login mode "0" turns sign-in off) and keeps the account. */
    public void startLogin() {
        if ("0".equals(loginMode)) {
            return;
        }
        SignInService.signIn(activity, account -> {
            prefs.edit().putString("id", account.id).putString("name", account.name)
                    .putString("token", account.token).putString("picture", account.pictureUrl).apply();
            if (loginStateListener != null) {
                loginStateListener.onLoginStateChanged(true);
            }
        });
    }

    private void signOut() {
        prefs.edit().remove("id").remove("name").remove("token").remove("picture").apply();
        if (loginStateListener != null) {
            loginStateListener.onLoginStateChanged(false);
        }
    }

    public boolean isLoggedIn() {
        return prefs.getString("id", null) != null;
    }

    public String getDisplayName() {
        return prefs.getString("name", null);
    }

    public String getAccountId() {
        return prefs.getString("id", null);
    }

    public String getAccountName() {
        return prefs.getString("name", null);
    }

    public String getAccountToken() {
        return prefs.getString("token", null);
    }

    /** Shows the account's picture, or the studio placeholder when it has none; round clips it to a circle. */
    public void loadAvatar(ImageView imageView, boolean round) {
        String picture = prefs.getString("picture", null);
        if (picture != null) {
            ImageLoader.getInstance().displayImage(picture, imageView);
        } else {
            imageView.setImageResource(R.drawable.ape_apps_128);
        }
        if (round) {
            imageView.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setOval(0, 0, view.getWidth(), view.getHeight());
                }
            });
            imageView.setClipToOutline(true);
        }
    }

    public void showAccount(boolean nightMode, boolean isLite) {
        String message = "Signed in as " + getDisplayName() + "." + (isPremium() ? "\nPremium is active on this device." : "");
        final NativeDialogFragment dialog = NativeDialogFragment.newInstance("Studio Account", message, nightMode, ACCENT);
        dialog.setButtonClickListener(action -> {
            dialog.dismiss();
            if (action.equals("premium") && premiumListener != null) {
                premiumListener.onPremiumClicked();
            } else if (action.equals("signout")) {
                signOut();
            }
        });
        dialog.showNow(activity.getSupportFragmentManager(), "account");
        if (!isPremium()) {
            dialog.addButton("Premium", null, "premium");
        }
        dialog.addButton("Sign out", null, "signout");
        dialog.addButton("Close", null, "close");
    }

    /** The about list; a row whose status is a web link or an @handle opens it. */
    public void showAbout(boolean nightMode, boolean isLite, String version, String footer, String flavor) {
        AboutHelper.showAboutDialog(activity, appName, version, footer, item -> {
            String link = item == null ? null : item.getStatus();
            if (link == null) {
                return;
            }
            if (link.startsWith("http://") || link.startsWith("https://")) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
            } else if (link.startsWith("@")) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/" + link.substring(1))));
            }
        }, nightMode, ACCENT, "drawable://" + R.drawable.ape_apps_128, isLite, flavor);
    }

    public boolean isPremium() {
        return prefs.getBoolean("paypal_premium", false) || prefs.getBoolean("amazon_premium", false)
                || prefs.getBoolean("gplay_premium", false);
    }

    public void setPaypalPremium(boolean premium) {
        prefs.edit().putBoolean("paypal_premium", premium).apply();
    }

    public void setAmazonPremium(boolean premium) {
        prefs.edit().putBoolean("amazon_premium", premium).apply();
    }

    public void setGooglePlayPremium(boolean premium) {
        prefs.edit().putBoolean("gplay_premium", premium).apply();
    }
}
