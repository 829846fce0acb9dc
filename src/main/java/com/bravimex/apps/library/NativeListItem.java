/*
 * Holds what one row of the native list shows: an icon from one of three sources, title,
 * description, status, optional colours, overflow sub-rows, an alpha, a progress value and a link.
 * Each constructor fills one icon source and leaves the others at their defaults.
 * NativeListAdapter checks them in this order: drawable, then URL, then resource id.
 */
package com.bravimex.apps.library;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public class NativeListItem {
    private int iconRes = 0;
    private Drawable iconDrawable = null;
    private String iconUrl;
    private String title;
    private String description;
    private String status;
    private String link;
    private String titleColor;
    private String statusColor;
    /**
     * May be null; addOverflowItem creates it on first use. When a list was passed to a
     * constructor, items are added to that same list object, which the caller also holds.
     */
    private ArrayList<OverflowItem> overflowItems;
    /**
     * Applied as the row view's alpha; 1.0 draws the row fully opaque.
     */
    private Float alpha = 1.0f;
    /**
     * Values above 0 show the row's progress bar; 0 hides it.
     */
    private int progress = 0;

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void addOverflowItem(OverflowItem item) {
        if(overflowItems == null)
            overflowItems = new ArrayList<>();

        overflowItems.add(item);
    }

    public void setAlpha(Float alpha) {
        this.alpha = alpha;
    }

    public Float getAlpha() {
        return alpha;
    }

    /**
     * The colour strings are used by the adapter only when they start with "#"; any other value
     * falls back to the theme colour.
     */
    public NativeListItem(Drawable iconDrawable, String title, String titleColor, String description, String status, String statusColor, ArrayList<OverflowItem> overflowItems, String link) {
        this.iconDrawable = iconDrawable;
        this.title = title;
        this.description = description;
        this.status = status;
        this.overflowItems = overflowItems;
        this.titleColor = titleColor;
        this.statusColor = statusColor;
        this.link = link;
    }

    public NativeListItem(int iconRes, String title, String titleColor, String description, String status, String statusColor, ArrayList<OverflowItem> overflowItems, String link) {
        this.iconRes = iconRes;
        this.title = title;
        this.description = description;
        this.status = status;
        this.overflowItems = overflowItems;
        this.titleColor = titleColor;
        this.statusColor = statusColor;
        this.link = link;
    }

    public NativeListItem(String iconUrl, String title, String titleColor, String description, String status, String statusColor, ArrayList<OverflowItem> overflowItems, String link) {
        this.iconUrl = iconUrl;
        this.title = title;
        this.description = description;
        this.status = status;
        this.overflowItems = overflowItems;
        this.titleColor = titleColor;
        this.statusColor = statusColor;
        this.link = link;
    }

    public String getLink() {
        return link;
    }

    public int getIconRes() { return iconRes; }

    public String getIconUrl() {
        return iconUrl;
    }

    public Drawable getIconDrawable() {
        return iconDrawable;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getStatus() {
        return status;
    }

    public ArrayList<OverflowItem> getOverflowItems() {
        return overflowItems;
    }

    public String getTitleColor() {
        return titleColor;
    }

    public String getStatusColor() {
        return statusColor;
    }

}
