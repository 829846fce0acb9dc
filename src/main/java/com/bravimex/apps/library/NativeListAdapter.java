/*
 * Turns each NativeListItem into a newly inflated row with icon, title, description, status,
 * progress bar and overflow sub-rows. getView reads every field of the item and shows or hides
 * each view depending on whether a value is present. Colours come from the item when they start
 * with "#", and otherwise are white or black depending on isDark. NativeListFragment builds a new
 * adapter whenever its items or view change, and its click handler casts the object from getItem
 * back to NativeListItem.
 */
package com.bravimex.apps.library;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;

public class NativeListAdapter extends BaseAdapter {
    private Activity activity;
    /**
     * The caller's list itself; getCount, getItem and getView read it on each call.
     */
    private ArrayList<NativeListItem> items;
    private Boolean isDark = false;

    public NativeListAdapter(Activity activity, ArrayList<NativeListItem> items, Boolean isDark) {
        this.activity = activity;
        this.items = items;
        this.isDark = isDark;
    }

    @Override
    public View getView(int index, View view, ViewGroup parent) {
        // The recycled view argument is never reused; every call inflates a new row, so nothing
        // carries over between positions.
        NativeListItem currentItem = this.items.get(index);
        LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the layout's root layout parameters are not applied and the
        // ListView supplies its own.
        View newView = inflater.inflate(R.layout.native_list_item, null);
        // The item's alpha, 1.0 by default, fades the whole row.
        newView.setAlpha(currentItem.getAlpha());
        LinearLayout overflowHolder;

        ImageView imageView = (ImageView) newView
                .findViewById(R.id.nl_iv_icon);
        TextView title = (TextView) newView.findViewById(R.id.nl_tv_title);
        TextView description = newView.findViewById(R.id.nl_tv_description);
        TextView status = newView.findViewById(R.id.nl_tv_status);
        ProgressBar progress = (ProgressBar) newView.findViewById(R.id.nl_progress_bar);

        overflowHolder = (LinearLayout) newView.findViewById(R.id.nl_ll_overflow);
        overflowHolder.removeAllViews();

        // Icon sources are tried in order: drawable, then URL, then resource id, where 0 means no
        // icon and hides the view.
        if(currentItem.getIconDrawable() != null) {
            imageView.setImageDrawable(currentItem.getIconDrawable());
        }
        else if(currentItem.getIconUrl() == null) {
            if(currentItem.getIconRes() == 0)
                imageView.setVisibility(View.GONE);
            else
                imageView.setImageResource(currentItem.getIconRes());
        }
        else {
            imageView.setVisibility(View.VISIBLE);

            if(currentItem.getIconUrl().startsWith("data")) {
                // Only the exact prefix "data:image/png;base64," is removed, and spaces are turned
                // back into "+" before decoding.
                String base64String = currentItem.getIconUrl().replace("data:image/png;base64,", "").replace(" ", "+");
                InputStream stream = new ByteArrayInputStream(Base64.decode(base64String.getBytes(), Base64.DEFAULT));
                Bitmap bitmap = BitmapFactory.decodeStream(stream);
                imageView.setImageBitmap(bitmap);
            }
            else {
                ImageLoader.getInstance().displayImage(currentItem.getIconUrl(), imageView);
            }
        }

        // Zero or less hides the bar, so 0 means no progress to show.
        if(currentItem.getProgress() > 0) {
            progress.setVisibility(View.VISIBLE);
            progress.setProgress(currentItem.getProgress());
        }
        else
            progress.setVisibility(View.GONE);

        // A null or empty title hides the view. A title colour is used only when it starts with
        // "#"; otherwise the title is white on dark and black on light.
        if(currentItem.getTitle() == null || currentItem.getTitle().length() == 0)
            title.setVisibility(View.GONE);
        else {
            title.setVisibility(View.VISIBLE);
            title.setText(currentItem.getTitle());
            if(currentItem.getTitleColor() != null && currentItem.getTitleColor().startsWith("#")) {
                title.setTextColor(Color.parseColor(currentItem.getTitleColor()));
            }
            else {
                title.setTextColor(isDark ? Color.parseColor("#ffffff") : Color.parseColor("#000000"));
            }
        }

        // The description has no colour of its own and always follows the theme.
        if(currentItem.getDescription() == null || currentItem.getDescription().length() == 0)
            description.setVisibility(View.GONE);
        else {
            description.setVisibility(View.VISIBLE);
            description.setText(currentItem.getDescription());
            description.setTextColor(isDark ? Color.parseColor("#ffffff") : Color.parseColor("#000000"));
        }

        if(currentItem.getStatus() == null || currentItem.getStatus().length() == 0)
            status.setVisibility(View.GONE);
        else {
            status.setVisibility(View.VISIBLE);
            status.setText(currentItem.getStatus());

            if(currentItem.getStatusColor() != null && currentItem.getStatusColor().startsWith("#")) {
                status.setTextColor(Color.parseColor(currentItem.getStatusColor()));
            }
            else {
                status.setTextColor(isDark ? Color.parseColor("#ffffff") : Color.parseColor("#000000"));
            }
        }

        // One sub-row is inflated for each overflow item, in list order. A colour starting with
        // "#" tints both headings; otherwise the theme colour applies to both.
        if(currentItem.getOverflowItems() != null) {
            for(OverflowItem overflowItem : currentItem.getOverflowItems()) {
                View newOverflowView = inflater.inflate(R.layout.native_list_item_overflow, null);
                TextView preHead = (TextView) newOverflowView.findViewById(R.id.nlo_pre_heading);
                preHead.setText(overflowItem.getPreHeading());
                TextView postHead = (TextView) newOverflowView.findViewById(R.id.nlo_post_heading);
                postHead.setText(overflowItem.getPostHeading());

                if(overflowItem.getColor() != null && overflowItem.getColor().startsWith("#")) {
                    preHead.setTextColor(Color.parseColor(overflowItem.getColor()));
                    postHead.setTextColor(Color.parseColor(overflowItem.getColor()));
                }
                else {
                    if(isDark) {
                        preHead.setTextColor(Color.parseColor("#ffffff"));
                        postHead.setTextColor(Color.parseColor("#ffffff"));
                    }
                    else {
                        preHead.setTextColor(Color.parseColor("#000000"));
                        postHead.setTextColor(Color.parseColor("#000000"));
                    }
                }

                ImageView iconView = (ImageView) newOverflowView.findViewById(R.id.nlo_icon);

                // Without a URL, the resource id must be above 0 for the icon to show; with a URL,
                // the view is always shown and data URIs are decoded as for the main icon.
                if(overflowItem.getIconUrl() == null) {
                    if(overflowItem.getIconRes() > 0) {
                        iconView.setVisibility(View.VISIBLE);
                        iconView.setImageResource(overflowItem.getIconRes());
                    }
                    else {
                        iconView.setVisibility(View.GONE);
                    }

                }
                else {
                    iconView.setVisibility(View.VISIBLE);
                    if(overflowItem.getIconUrl().startsWith("data")) {
                        String base64String = overflowItem.getIconUrl().replace("data:image/png;base64,", "").replace(" ", "+");
                        InputStream stream = new ByteArrayInputStream(Base64.decode(base64String.getBytes(), Base64.DEFAULT));
                        Bitmap bitmap = BitmapFactory.decodeStream(stream);
                        iconView.setImageBitmap(bitmap);
                    }
                    else {
                        ImageLoader.getInstance().displayImage(overflowItem.getIconUrl(), iconView);
                    }
                }

                overflowHolder.addView(newOverflowView);
            }
        }

        return newView;
    }


    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an item's id changes when items before it are inserted or removed.
        return position;
    }

}
