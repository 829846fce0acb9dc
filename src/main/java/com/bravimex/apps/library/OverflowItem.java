package com.bravimex.apps.library;

/**
 * A small extra line under a NativeListItem: text before and after, a colour ("#rrggbb" or null
 * for the theme's), and an icon from a url (or data uri) or a resource id (0 for none).
 */
public class OverflowItem {
    private final String preHeading;
    private final String postHeading;
    private final String color;
    private final String iconUrl;
    private final int iconRes;

    public OverflowItem(String preHeading, String postHeading, String color, String iconUrl, int iconRes) {
        this.preHeading = preHeading;
        this.postHeading = postHeading;
        this.color = color;
        this.iconUrl = iconUrl;
        this.iconRes = iconRes;
    }

    public String getPreHeading() {
        return preHeading;
    }

    public String getPostHeading() {
        return postHeading;
    }

    public String getColor() {
        return color;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public int getIconRes() {
        return iconRes;
    }
}
