/*
 * Builds navigation rows from NavItem entries, each with a title, an icon, an optional divider, a
 * checked highlight and a progress meter. The icon comes from a URL or an asset png when
 * getSubtitle names one, and otherwise from the resource id in getType. getIconName supplies a
 * tint colour, or "keep" to leave the icon untinted. isDark, isDocked and isLightTheme together
 * choose the default tint and text colour.
 */
package com.bravimex.apps.library;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class NavBarAdapter extends BaseAdapter {
	private ArrayList<NavItem> items;
	private Context context;
	private boolean isDark = false;
	private boolean isDocked = false;
	private boolean isLightTheme = false;

	public NavBarAdapter(Context applicationContext,ArrayList<NavItem> items, boolean isDark, boolean isDocked, boolean isLightTheme){
		// With a null context the constructor returns before storing anything, so items stays
		// null.
		if(applicationContext == null)
			return;

		this.isDark = isDark;
		context = applicationContext;
		this.items = items;
		this.isDocked = isDocked;
		this.isLightTheme = isLightTheme;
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
		return position;
	}

	@Override
	public View getView(int index, View row, ViewGroup parent) {
		NavItem current = items.get(index);
		LayoutInflater inflater = (LayoutInflater) context
		.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// A new row is inflated on every call; the row argument is replaced, not reused.
		row = inflater.inflate(R.layout.navbar_item, null);

		// The divider stays as laid out only for hidden items; every other row removes it.
		if(!current.isHidden()) {
			LinearLayout divider = (LinearLayout) row.findViewById(R.id.navbar_divider);
			divider.setVisibility(View.GONE);
		}

		TextView itemName = (TextView) row
		.findViewById(R.id.navbar_item_text);

		itemName.setText(current.getTitle());

		ImageView icon = (ImageView) row
		.findViewById(R.id.navbar_icon);

		boolean autoTint = true;

		//-- icon loaded from a url or from a png in the app assets; these are not tinted
		if(current.getSubtitle() != null && (current.getSubtitle().startsWith("http") || current.getSubtitle().endsWith(".png"))) {
			autoTint = false;

			if(current.getSubtitle().startsWith("http")) {
				ImageLoader.getInstance().displayImage(current.getSubtitle(), icon);
			}
			else if(current.getSubtitle().endsWith(".png")) {
				ImageLoader.getInstance().displayImage("assets://html5/app/"+current.getSubtitle(), icon);
			}
		}
		else {
			icon.setImageResource(current.getType());
		}

		//-- tint with the item's own color if given, otherwise white or black depending on the theme; "keep" disables tinting
		if(current.getIconName() == null || !current.getIconName().contentEquals("keep")) {
			if(autoTint) {
				// The item colour must be seven characters starting with "#"; "#ffffff" is used
				// only when isDark is set and otherwise falls to the default tint.
				if(current.getIconName() != null && current.getIconName().length() == 7 && current.getIconName().startsWith("#") && (isDark || current.getIconName().contentEquals("#ffffff") == false)) {
					icon.setImageAlpha(255);
					icon.setColorFilter(Color.parseColor(current.getIconName()));
				}
				else if(isLightTheme || isDark && !isDocked) {
					icon.setImageAlpha(182);
					icon.setColorFilter(Color.parseColor("#ffffff"));
				}
				else {
					icon.setImageAlpha(138);
					icon.setColorFilter(Color.parseColor("#000000"));
				}
			}
		}

		// Uses the same condition as the default tint, so the text turns white whenever a default
		// tint would be white; otherwise the layout colour stays.
		if(isLightTheme || isDark && !isDocked)
			itemName.setTextColor(Color.WHITE);

		TextView highlight = (TextView) row.findViewById(R.id.navbar_ad_indicator);
		RelativeLayout overallHolder = (RelativeLayout) row.findViewById(R.id.navbar_overall_holder);

		if (current.isChecked()) {
			highlight.setVisibility(View.VISIBLE);
			overallHolder.setBackgroundColor(Color.parseColor("#1143A047"));
		} else {
			highlight.setVisibility(View.GONE);
			overallHolder.setBackgroundColor(Color.TRANSPARENT);
		}

		// For highlighted items, getBadgeCount sets the meter's progress.
		if(current.isHighlighted()) {
			row.findViewById(R.id.navbar_progress_meter).setVisibility(View.VISIBLE);
			ProgressBar progressMeter = (ProgressBar) row.findViewById(R.id.navbar_progress_meter);
			progressMeter.setProgress(current.getBadgeCount());
		}
		else {
			row.findViewById(R.id.navbar_progress_meter).setVisibility(View.GONE);
		}
		return row;
	}
}
