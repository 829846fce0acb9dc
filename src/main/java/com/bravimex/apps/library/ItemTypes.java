package com.bravimex.apps.library;

/**
 * Maps the icon names the app uses (share, sponsor, feedback, info, premium, shop, gplaygames) to
 * their drawables. Any other name, or null, gets the default icon.
 */
public class ItemTypes {

    public static int typeOf(String name) {
        if (name == null) {
            return R.drawable.item_default;
        }
        switch (name) {
            case "share": return R.drawable.item_share;
            case "sponsor": return R.drawable.item_sponsor;
            case "feedback": return R.drawable.item_feedback;
            case "info": return R.drawable.item_info;
            case "premium": return R.drawable.item_premium;
            case "shop": return R.drawable.item_shop;
            case "gplaygames": return R.drawable.item_gplaygames;
            default: return R.drawable.item_default;
        }
    }

    public static int iconFor(String name) {
        return typeOf(name);
    }
}
