/*
 * Colour and theme utilities for activities, with colours given as "#RRGGBB" or "#AARRGGBB"
 * strings. stripAlpha reduces colours to six digits, isLightColor and isBrightColor compare the
 * sum of the three channels with a threshold, and darkenColor lowers each channel. The apply
 * methods combine these to colour the action bar, status bar and navigation bar and to pick light
 * or dark styles. The set*Theme methods select a fixed style resource, and like any
 * Activity.setTheme call they need to run before the activity inflates its views.
 */
package com.bravimex.apps.library;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

public class ThemeHelper {

    /**
     * Only the length is checked: a 9-character "#AARRGGBB" loses its two alpha digits, so
     * "#FF1E88E5" becomes "#1E88E5", and any other string is returned unchanged.
     */
    public static final String stripAlpha(String hexColor) {
        if (hexColor.length() == 9) {
            return "#" + hexColor.substring(3);
        } else {
            return hexColor;
        }
    }


    /**
     * The status bar gets the colour without alpha and the navigation bar a darker shade. The
     * translucent flags are cleared first because bar colours have no effect on a translucent
     * window. Below Lollipop nothing changes.
     */
    public static final void applyStatusBarColor(androidx.appcompat.app.AppCompatActivity activity, String hexColor) {
        hexColor = stripAlpha(hexColor);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            activity.getWindow().setStatusBarColor(Color.parseColor(hexColor));
            activity.getWindow().setNavigationBarColor(Color.parseColor(darkenColor(hexColor)));
        }
    }

    /**
     * Lowers each channel by 20, flooring at 0, so "#1E88E5" (30, 136, 229) becomes (10, 116,
     * 209), that is "#0a74d1". Any length other than 7 gives black, and non-hex digits make
     * Integer.valueOf throw.
     */
    public static String darkenColor(String hexColor) {
        //#RRGGBB
        if (hexColor.length() != 7) {
            return "#000000";
        }

        int r = Integer.valueOf(hexColor.substring(1, 3), 16);
        int g = Integer.valueOf(hexColor.substring(3, 5), 16);
        int b = Integer.valueOf(hexColor.substring(5, 7), 16);

        if (r > 20) {
            r-=20;
        } else {
            r = 0;
        }

        if (g > 20) {
            g-=20;
        } else {
            g = 0;
        }

        if (b > 20) {
            b-=20;
        } else {
            b = 0;
        }

        String rh = Integer.toHexString(r);
        String gh = Integer.toHexString(g);
        String bh = Integer.toHexString(b);

        // Single-digit hex gets a leading zero, so 10 gives "a" and then "0a", keeping six digits.
        if (rh.length() == 1) rh = "0" + rh;
        if (gh.length() == 1) gh = "0" + gh;
        if (bh.length() == 1) bh = "0" + bh;

        return "#" + rh + gh + bh;
    }



    public static final void applyActionBarColor(androidx.appcompat.app.AppCompatActivity activity, String hexColor) {
        // apply to the action bar
        androidx.appcompat.app.ActionBar actionBar = activity.getSupportActionBar();

        // "transparent" returns early and leaves the theme style and the bars untouched.
        if (hexColor.contentEquals("transparent")) {
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            return;
        } else {
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor(hexColor)));
        }

        // parseColor above accepted the alpha form. From here on, the six-digit form is used for
        // the light test and the bars.
        hexColor = stripAlpha(hexColor);

        boolean isLightBackground = isLightColor(hexColor);

        // The themed context gets the light style on a light background and the dark style
        // otherwise, so the action bar contents match the background.
        actionBar.getThemedContext().getTheme().applyStyle(isLightBackground ? R.style.AppThemeLight : R.style.AppTheme, true);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().setStatusBarColor(Color.parseColor(hexColor));
            activity.getWindow().setNavigationBarColor(Color.parseColor(darkenColor(hexColor)));
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                boolean isLight = isLightColor(hexColor);
                View decor = activity.getWindow().getDecorView();
                if (isLight) {
                    decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                } else {
                    // setSystemUiVisibility replaces the whole flag set, so passing 0 also clears
                    // any other visibility flags.
                    decor.setSystemUiVisibility(0);
                }
            }
        }
    }

    /**
     * Black on light colours and white otherwise. Strings that isLightColor rejects count as dark
     * and get white.
     */
    public static String contrastTextColor(String hexColor) {
        if (isLightColor(hexColor)) {
            return "#000000";
        } else {
            return "#ffffff";
        }
    }

    /**
     * Alpha is stripped first, so "#80FFFFFF" is judged as white and selects the light
     * no-action-bar style.
     */
    public static final void setThemeForColor(androidx.appcompat.app.AppCompatActivity activity, String hexColor) {
        boolean isDark = !(isLightColor(stripAlpha(hexColor)));

        activity.setTheme(isDark ? R.style.AppThemeNoActionbarDark : R.style.AppThemeNoActionbar);
    }

    public static final void setNoActionbarDarkTheme(androidx.appcompat.app.AppCompatActivity activity, String hexColor) {
        activity.setTheme(R.style.AppThemeNoActionbarDark);
    }

    public static final void setFullscreenTheme(androidx.appcompat.app.AppCompatActivity activity, String hexColor) {
        activity.setTheme(R.style.AppThemeFullscreen);
    }

    public static final void setWallpaperFullscreenTheme(androidx.appcompat.app.AppCompatActivity activity, String hexColor) {
        activity.setTheme(R.style.AppThemeWallpaperFullscreen);
    }

    public static final void setFullscreenTvTheme(androidx.appcompat.app.AppCompatActivity activity, String hexColor) {
        activity.setTheme(R.style.AppThemeFullscreenTV);
    }

    public static boolean isLight(String hexColor) {
        return isLightColor(hexColor);
    }

    /**
     * A colour is light when its channel sum exceeds 382, roughly half of the 765 maximum. null, a
     * string without "#", or a length other than 7 or 9 gives false, and non-hex digits throw.
     */
    public static boolean isLightColor(String hexColor) {
        if (hexColor == null) {
            return false;
        }

        if (!hexColor.contains("#")) {
            return false;
        }

        if (hexColor.length() != 7 && hexColor.length() != 9) {
            return false;
        }

        if (hexColor.length() == 9) {
            hexColor = "#" + hexColor.substring(3);
        }

        int colorValue = Integer.valueOf(hexColor.substring(1, 3), 16) +
                Integer.valueOf(hexColor.substring(3, 5), 16) +
                Integer.valueOf(hexColor.substring(5, 7), 16);

        // For example, "#808080" sums to 384 and is light, while "#7F7F7F" sums to 381 and is not.
        return (colorValue > 382);
    }

    public static boolean isBrightColor(String hexColor) {

        if (hexColor == null) {
            return false;
        }

        if (!hexColor.contains("#")) {
            return false;
        }

        if (hexColor.length() != 7 && hexColor.length() != 9) {
            return false;
        }

        if (hexColor.length() == 9) {
            hexColor = "#" + hexColor.substring(3);
        }

        int colorValue = Integer.valueOf(hexColor.substring(1, 3), 16) +
                Integer.valueOf(hexColor.substring(3, 5), 16) +
                Integer.valueOf(hexColor.substring(5, 7), 16);

        Log.d("Theme Setter", "Color Value: " + colorValue);

        // The bright threshold is stricter: "#C0C0C0" sums to 576 and is bright, while "#909090"
        // sums to 432 and is light but not bright.
        return (colorValue > 440);
    }

    /** The banner area's colour for a theme colour: the theme colour darkened ("#000000" if invalid). */
    public static String adBackgroundColor(String hexColor) {
        // Alpha is stripped before darkening, so "#FF1E88E5" gives "#0a74d1". Non-hex digits throw
        // NumberFormatException, which is caught here, and any other length after stripping
        // already yields black from darkenColor.
        if (hexColor == null || !hexColor.startsWith("#")) {
            return "#000000";
        }
        try {
            return darkenColor(stripAlpha(hexColor));
        } catch (NumberFormatException e) {
            return "#000000";
        }
    }

}
