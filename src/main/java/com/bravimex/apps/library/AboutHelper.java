/*
 * Builds and shows a list dialog about the app and its developer, with entries for the
 * description, a community forum, video channels, social accounts, postal contact and payment
 * pages. showAboutDialog fills a list of NativeListItem entries, gives it and the caller's
 * selection listener to a NativeListFragment, and shows that fragment as a dialog. The isChild
 * flag and censorString decide which promotional and payment entries appear, so the list holds
 * between five and eleven entries.
 */
package com.bravimex.apps.library;

import java.util.ArrayList;

public class AboutHelper {


    /**
     * Every argument is used here and nothing is kept. appName feeds the title, the first entry
     * and two promotional texts, guyUrl becomes the image of the developer entry, and isDark and
     * accentColor pass straight to the fragment. censorString must not be null, because
     * contentEquals is called on it.
     */
    public static void showAboutDialog(androidx.fragment.app.FragmentActivity activity, String appName, String appVersion, String description, NativeListFragment.ItemSelectListener itemSelectListener, boolean isDark, String accentColor, String guyUrl, boolean isChild, String censorString) {

        NativeListFragment nlf = NativeListFragment.newInstance("About " + appName, "Dismiss", isDark, accentColor, false);

        ArrayList<NativeListItem> aboutItems = new ArrayList<NativeListItem>();
        String devFluff = appName + " was created and developed by Alex Sample, doing business as Example Studio.  Operating out of eastern Kansas, Alex founded Example Studio in the summer of 2010 and has been running the business full-time since 2012.  He has published games and app for most major platforms, including Android, iOS, Windows, Mac, Linux, and the Web.";
        String patreonText = "If you like what Example Studio is doing and would like to see more awesome entertainment like " + appName + ", consider becoming a patron with Patreon!";

        // The first entry pairs the launcher icon with the name and version joined by " v", so
        // appName "Notes" and appVersion "1.2" give "Notes v1.2", and it carries the caller's
        // description.
        aboutItems.add(new NativeListItem(R.mipmap.ic_launcher, appName + " v" + appVersion, null, description, null, null, null, "about"));
        aboutItems.add(new NativeListItem(guyUrl, "Developer", null, devFluff, null, null, null, "developer"));
        // With isChild set, the forum and podcast entries are left out; the same flag later drops
        // the two social entries and both payment entries.
        if (!isChild) {
            aboutItems.add(new NativeListItem(R.drawable.ape_apps_128, "Support Community", null, "Example Studio operates a global support forum community where you can get answers to many issues and questions you may have, or share your knowledge with others!  Check it out!", "https://studio.example", "#1E88E5", null, "support"));
            aboutItems.add(new NativeListItem(R.drawable.apeshow128, "The Studio Show", null, "Check out The Studio Show, the official Example Studio podcast from owner and developer Alex Sample!", "https://studio.example/viewpage.php?p=the-studio-show", "#1E88E5", null, "theapeshow"));
        }
        aboutItems.add(new NativeListItem(R.drawable.youtube, "Watch Example Studio", null, "Keep up with the best videos on the entire internet by subscribing to the Example Studio channel on YouTube!", "https://www.youtube.com/user/examplestudio", "#F44336", null, "youtube"));
        aboutItems.add(new NativeListItem(R.drawable.hangar128, "Dev's Gaming Channel", null, "Subscribe to the Developer's gaming YouTube channel, featuring family friendly gaming videos from the Developer and his family!", "https://www.youtube.com/channel/UC0000000000000000000000", "#F44336", null, "hangar"));

        if (!isChild) {
            aboutItems.add(new NativeListItem(R.drawable.twitter, "Follow Example Studio", null, "Follow Example Studio on Twitter.  You know you want to!", "@examplestudio", "#29B6F6", null, "apetwit"));
            aboutItems.add(new NativeListItem(R.drawable.twitter, "Follow the Developer", null, "Why not also follow the Developer himself?  All the cool kids have Alex Sample on their twitter.", "@alexsample", "#29B6F6", null, "devtwit"));
        }
        aboutItems.add(new NativeListItem(R.drawable.ind_mail, "Contact", null, "If you want to contact the developer the old fashioned way, you can do that too.  Send your awesome letters to the following address.  If you leave a return address, you will get a reply too!", "Attn: Alex Sample\nExample Studio\nPO Box 100\nSpringfield, ST 00000\nUnited States of America", null, null, "contact"));

        // Payment entries need both a censorString other than "2" and isChild false. Traced
        // through the flags, a child list holds 5 entries, an adult list with censorString "2"
        // holds 9, and any other adult list holds 11.
        if (!censorString.contentEquals("2") && !isChild) {
            aboutItems.add(new NativeListItem(R.drawable.img_patreon, "Become a Patron", null, patreonText, "https://www.patreon.com/examplestudio", "#F96854", null, "patreon"));
        }

        if (!censorString.contentEquals("2") && !isChild) {
            aboutItems.add(new NativeListItem(R.drawable.ind_money, "Donation", null, "If you want to see more glorious low cost entertainment from Example Studio in the future, consider making a small donation to support future development!", "https://studio.example/donation/", "#1E88E5", null, "donate"));
        }

        nlf.setItems(aboutItems);
        nlf.setItemSelectListener(itemSelectListener);

        // Any exception from show, such as the one FragmentManager throws after the activity has
        // saved its state, is printed and the dialog is simply not shown.
        try {
            nlf.show(activity.getSupportFragmentManager(), "dialog");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

}
