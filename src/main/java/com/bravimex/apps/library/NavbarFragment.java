/*
 * Builds and runs a navigation drawer whose list combines caller-supplied top and extra items with
 * fixed entries chosen by the lite, premium, sponsor and category settings. Each setter that
 * changes the menu calls rebuildMenu, which rebuilds menuItems from scratch and attaches a new
 * adapter. setup must run once the view exists, because it creates the login manager and looks up
 * every view the other methods use. Clicks on "aboutapp", "feedback" and "categoriesmenu" open
 * dialogs here, and every other key goes to the ItemSelectedListener. Login changes redraw the
 * sign-in button and are passed on to the SignInListener, and the feature image is shown only when
 * one is set and the screen is tall enough.
 */
package com.bravimex.apps.library;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class NavbarFragment extends androidx.fragment.app.Fragment {
    /**
     * Holds the list last given to the adapter, so a click position indexes straight into it.
     */
    private ArrayList<NavItem> menuItems;
    /**
     * Caller items that open the menu, and the only ones that decide whether the first extra item
     * and the share entry are hidden.
     */
    private ArrayList<NavItem>topItems;
    private ArrayList<NavItem>extraItems;
    private boolean showPremium = true;
    private boolean showSponsor = true;
    private String footerText = null;
    private boolean isLiteVersion = false;
    private LinearLayout socialArea;
    private boolean useDarkTheme = false;
    private boolean compactMode = false;
    private LinearLayout loginButtonHolder;
    private TextView loginText;
    private ImageView loginIcon;
    private LoginManager loginManager;
    private AppInfo appInfo;
    private String premiumLabel = null;
    /**
     * When this is null, onItemClick returns at once, so even the About, feedback and categories
     * entries do nothing.
     */
    private NavbarFragment.ItemSelectedListener itemListener;
    private String categoryName = null;
    private String categoryLabel = null;
    private boolean hideCategories = false;
    private boolean nightMode = false;
    private boolean hasFeatureImage = false;



    /**
     * The height is in dp, as computed by updateFeatureLayout.
     */
    private void updateFeatureForHeight(float screenHeight){

        Log.d("NavbarFragment", "HEIGHT IS " + screenHeight);

        // the feature image is only shown on screens taller than 420dp
        if(hasFeatureImage && screenHeight > 420){

            getView().findViewById(R.id.iv_nav_feature).setVisibility(View.VISIBLE);

        }else{

            getView().findViewById(R.id.iv_nav_feature).setVisibility(View.GONE);

        }


    }






    public LoginManager getLoginManager(){

        return loginManager;

    }


    public static interface SignInListener{

        public void onStateChanged(boolean isLoggedIn);


    }

    private NavbarFragment.SignInListener signInListener = null;

    /**
     * Builds the menu in a fixed order: top items, extra items, share, sponsor, feedback, about,
     * categories, then premium or donation. Any reordering here changes the positions that
     * onItemClick reads from menuItems.
     */
    private void rebuildMenu(){

        menuItems = new ArrayList<>();

        if(topItems == null){

            topItems = new ArrayList<>();

        }

        if(extraItems == null){

            extraItems = new ArrayList<>();


        }

        for(NavItem mi : topItems){

            menuItems.add(mi);

        }

        // Only the first extra item can be hidden, and only when top items exist. For example,
        // with 2 top and 3 extra items, the first extra is hidden and the other two show, because
        // isFirst turns false after the first pass.
        boolean isFirst = true;

        for(NavItem mi : extraItems){

            if(isFirst && topItems.size()>0){

                mi.setHidden(true);

            }

            menuItems.add(mi);

            isFirst = false;

        }

        if(!isLiteVersion) {

            NavItem shareApp = new NavItem("Share App", "share", null, "shareapp");

            // The share entry is hidden when there are top items but no extras. This mirrors the
            // rule that hides the first extra item.
            if(topItems.size()>0 && extraItems.size() == 0){

                shareApp.setHidden(true);


            }

            menuItems.add(shareApp);




        }

        if(showSponsor){

            menuItems.add(new NavItem("Sponsor","sponsor",null,"sponsor"));


        }

        menuItems.add(new NavItem("Send Feedback","feedback",null,"feedback"));


        // loginManager is set only by setup, so the About entry appears only after setup. The
        // click handler checks the same condition before showing About.
        if(loginManager != null) {

            menuItems.add(new NavItem("About " + appInfo.getAppName(), "info", null, "aboutapp"));

        }

        if(!hideCategories) {


            // A category name or label counts only with at least 4 characters after trimming. For
            // example, " Art " trims to "Art" (3 characters), so the menu falls back to "Latest
            // Updates".
            if(categoryName != null && categoryName.trim().length() >= 4){

                if(categoryLabel != null && categoryLabel.trim().length() >= 4) {

                    menuItems.add(new NavItem(categoryName, categoryLabel, null, "categoriesmenu"));

                }else{

                    // Without a usable label, this uses the type-taking constructor with
                    // R.drawable.am, so the entry has no subtitle.
                    menuItems.add(new NavItem(categoryName, R.drawable.am,null,"categoriesmenu"));


                }
            }else {


                menuItems.add(new NavItem("Latest Updates", R.drawable.am, null, "categoriesmenu"));
            }


        }


        // Premium uses premiumLabel when one is set and otherwise the default text.
        // setPremiumLabel turns an empty string into null, so an empty label also gives the
        // default.
        if(showPremium){

            String premiumName = "Remove Advertising";

            if(premiumLabel != null){

                premiumName = premiumLabel;

            }

            menuItems.add(new NavItem(premiumName,"premium",null,"premium"));



        }else{

            // With premium hidden, a donation entry is added only outside lite mode and when the
            // flavor is not "2". The social area is hidden in either case.
            if(!isLiteVersion && !appInfo.getFlavor().contentEquals("2")) {

                menuItems.add(new NavItem("Make a Donation", "shop", null, "donation"));

            }
            socialArea.setVisibility(View.GONE);


        }



        // getView() can be null before the view exists. In that case the list is rebuilt but not
        // attached, and a later rebuild attaches it.
        if(getView() != null){

            ((ListView)getView().findViewById(R.id.lv_items)).setAdapter(new NavBarAdapter(getContext(),menuItems,nightMode,useDarkTheme,compactMode));
            ((ListView)getView().findViewById(R.id.lv_items)).setOnItemClickListener(itemClickListener);
            // Only lite mode changes the selector: a translucent color while the list has focus
            // and transparent otherwise.
            getView().findViewById(R.id.lv_items).setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {

                    if(isLiteVersion){

                        if(hasFocus){

                            ColorDrawable cd = new ColorDrawable();
                            cd.setColor(Color.parseColor("#99666666"));

                            ((ListView)v).setSelector(cd);

                        }else{

                            ((ListView)v).setSelector(android.R.color.transparent);

                        }

                    }

                }
            });

        }

    }

    public interface ItemSelectedListener{

        void onItemSelected(NavItem m);

    }


    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            if(itemListener == null) return;

            // The position is valid for menuItems because the same list backs the adapter set in
            // rebuildMenu.
            NavItem selectedItem = menuItems.get(position);

            // The About entry exists only when loginManager is set, so this check matches the
            // condition that added it.
            if(loginManager != null && selectedItem.getKey().contentEquals("aboutapp")){

                loginManager.showAbout(nightMode,isLiteVersion,appInfo.getVersion(),footerText,appInfo.getFlavor());

            }else if(selectedItem.getKey().contentEquals("feedback")){


                // The dialog gets a display name only for a signed-in user; otherwise it gets
                // null.
                String userName = null;

                if(loginManager != null){

                    if(loginManager.isLoggedIn()){

                        userName = loginManager.getDisplayName();

                    }

                }

                FeedbackDialog dialog = FeedbackDialog.create(appInfo.getPackageName(),appInfo.getFlavor(),userName,nightMode);

                // The prompt text is set in onShow, after the dialog has been shown.
                dialog.setFeedbackListener(new FeedbackDialog.FeedbackListener() {
                    @Override
                    public void onShow() {

                        dialog.setMessage("I am always looking for ways to expand and improve " + appInfo.getAppName() + ".  Updates are made based on user suggestions, so please let me know what updates you want to see!");

                    }
                });

                dialog.show(getParentFragmentManager(),"feedbackdialog");

            }else if(selectedItem.getKey().contentEquals("categoriesmenu")){




                // setCategory already stores either null or a trimmed name of at least 4
                // characters, so this passes null to CategoriesDialog exactly when no category was
                // set.
                if(categoryName == null || categoryName.trim().length()<4){

                    new CategoriesDialog(getActivity(),null,appInfo.getFlavor(),appInfo.getPackageName(),true,nightMode);


                }else {


                    new CategoriesDialog(getActivity(), categoryName, appInfo.getFlavor(), appInfo.getPackageName(), true,nightMode);


                }


            }else{

                // Top, extra, share, sponsor, premium and donation entries are all handled by the
                // caller through their keys.
                itemListener.onItemSelected(selectedItem);

            }


        }

    };

    /**
     * When signed in, this shows the login holder and fills in the avatar and name. When signed
     * out, it only resets the text and icon and leaves the holder's visibility unchanged. Either
     * way the new state is forwarded to signInListener.
     */
    private LoginManager.LoginStateListener loginStateListener = new LoginManager.LoginStateListener() {
        @Override
        public void onLoginStateChanged(boolean isLoggedIn) {

            if(isLoggedIn){

                loginButtonHolder.setVisibility(View.VISIBLE);
                loginManager.loadAvatar(loginIcon,true);
                loginText.setText(loginManager.getDisplayName());

            }else{

                loginText.setText("Sign in");
                loginIcon.setImageResource(R.drawable.ape_apps_128);

            }

            if(signInListener != null){

                signInListener.onStateChanged(isLoggedIn);

            }

        }
    };

    /**
     * Builds the same premium item that rebuildMenu adds, so the caller sees key "premium" whether
     * the tap came from the list or from the login manager.
     */
    private LoginManager.PremiumListener premiumListener = new LoginManager.PremiumListener() {
        @Override
        public void onPremiumClicked() {


            if(itemListener == null) return;
            String premiumName = "Remove Advertising";
            if(premiumLabel != null){

                premiumName = premiumLabel;

            }
            NavItem pItem = new NavItem(premiumName,"premium",null,"premium");
            itemListener.onItemSelected(pItem);


        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.navbar,container,false);

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    public void setSignInListener(NavbarFragment.SignInListener sil){

        signInListener = sil;

    }

    public void setItemListener(NavbarFragment.ItemSelectedListener listener){

        itemListener = listener;


    }

    /**
     * Creates the extras list on first use, then rebuilds so the new item shows at once.
     */
    public void addExtraItem(NavItem item){

        if(extraItems == null){

            resetExtraItems();

        }

        extraItems.add(item);
        rebuildMenu();


    }


    /**
     * A rejected name also clears the label, so a label is never kept without a name. Both are
     * stored trimmed.
     */
    public void setCategory(String name, String label){

        // Like rebuildMenu, a name or label needs at least 4 non-blank characters.
        if(name == null || name.trim().length() < 4){

            categoryName = null;
            categoryLabel = null;

        }else{

            categoryName = name.trim();

            if(label == null || label.trim().length() < 4){

                categoryLabel = null;

            }else{

                categoryLabel = label.trim();

            }


        }

        rebuildMenu();

    }


    public void setShowPremium(boolean showPrem){

        showPremium = showPrem;
        rebuildMenu();

    }



    /**
     * Must run after the view is created, because it looks up views through getView(). Lite mode forces
     * nightMode on, and the login manager is built with that forced value.
     */
    public void setup(boolean lite, String appName, AppInfo appInfoParam, boolean hideCats, boolean nightMode) {

        // Only hideCats and nightMode take effect here; appName is not read.
        isLiteVersion = lite;
        hideCategories = hideCats;
        this.nightMode = nightMode;


        if(isLiteVersion){

            this.nightMode = true;

        }

        appInfo = appInfoParam;


        loginManager = new LoginManager(getActivity(),appInfo.getAppName(),appInfo.getPackageName(),appInfo.getLoginMode(),isLiteVersion,this.nightMode);

        loginManager.setLoginStateListener(loginStateListener);
        loginManager.setPremiumListener(premiumListener);

        // Sets the default footer from the app name and version. A footer set earlier by
        // setFooterText is overwritten.
        footerText = appInfo.getAppName() + " v" + appInfo.getVersion() + " for Android.";
        // Clears any top and extra items added before setup, so callers add their items after
        // setup.
        resetExtraItems();

        topItems = new ArrayList<>();
        rebuildMenu();

        // These lookups need the inflated view, which is why setup must run after onCreateView.
        socialArea = (LinearLayout)getView().findViewById(R.id.navbar_social_area);

        loginButtonHolder = (LinearLayout)getView().findViewById(R.id.llApeAppsLoginButtonHolder);
        loginText = (TextView)getView().findViewById(R.id.tvApeAppsLoginText);
        loginIcon = (ImageView)getView().findViewById(R.id.ivApeAppsLoginIcon);

        TextView tvFindUsNavbar = getView().findViewById(R.id.tvFindUsNavbar);

        // The find-us text stays visible only for flavor "2".
        if(!appInfo.getFlavor().contentEquals("2")){
            tvFindUsNavbar.setVisibility(View.GONE);
        }

        if(isLiteVersion || nightMode){
            tvFindUsNavbar.setTextColor(Color.WHITE);

        }else{

            tvFindUsNavbar.setTextColor(Color.BLACK);

        }

        // Each social button opens its page with an ACTION_VIEW intent, which the system hands to
        // a matching app or browser.
        getView().findViewById(R.id.navbar_social_area_facebook).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent facebookIntent = new Intent(Intent.ACTION_VIEW);
                facebookIntent.setData(Uri.parse("https://www.facebook.com/exampledeveloper"));
                startActivity(facebookIntent);

            }
        });

        getView().findViewById(R.id.navbar_social_area_twitter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                Intent twitterIntent = new Intent(Intent.ACTION_VIEW);
                twitterIntent.setData(Uri.parse("https://twitter.com/exampledeveloper"));
                startActivity(twitterIntent);



            }
        });

        getView().findViewById(R.id.navbar_social_area_youtube).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                Intent youtubeIntent = new Intent(Intent.ACTION_VIEW);
                youtubeIntent.setData(Uri.parse("https://www.youtube.com/user/exampledeveloper"));
                startActivity(youtubeIntent);



            }
        });

        getView().findViewById(R.id.navbar_social_area_hangar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                Intent hangarIntent = new Intent(Intent.ACTION_VIEW);
                hangarIntent.setData(Uri.parse("https://www.youtube.com/channel/EXAMPLE_CHANNEL_ID"));
                startActivity(hangarIntent);



            }
        });


        if(isLiteVersion) {

            socialArea.setVisibility(View.GONE);

        }

        // In night mode the login text turns white. Lite mode also adds a faint white highlight
        // while the login button has focus, so keyboard or remote navigation can see it.
        if(this.nightMode){

            loginText.setTextColor(Color.WHITE);

            if(isLiteVersion){

                loginButtonHolder.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {

                        if(hasFocus){

                            loginButtonHolder.setBackgroundColor(Color.argb(40,255,255,255));

                        }else{

                            loginButtonHolder.setBackgroundColor(Color.TRANSPARENT);

                        }

                    }
                });

            }

        }


        // Login mode "0" hides the login button. Otherwise a tap opens the account view for a
        // signed-in user and starts sign-in for anyone else.
        if(appInfo.getLoginMode().contentEquals("0")){

            loginButtonHolder.setVisibility(View.GONE);


        }else {



            loginButtonHolder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    if (loginManager.isLoggedIn()) {

                        loginManager.showAccount(NavbarFragment.this.nightMode,isLiteVersion);

                    } else {

                        loginManager.startLogin();


                    }


                }
            });

        }


        // Applies the feature-image rule for the current screen height.
        updateFeatureLayout();

        

    }


    public void clearTopItems(){

        topItems = new ArrayList<>();
        rebuildMenu();

    }


    /**
     * topItems is created by setup or clearTopItems, so one of them must have run before this.
     */
    public void addTopItem(NavItem item){

        topItems.add(item);
        rebuildMenu();

    }

    /**
     * Does not rebuild the menu. The new text is read the next time About is opened.
     */
    public void setFooterText(String text){

        footerText = text;

    }


    public void setShowSponsor(boolean showSponsor){

        this.showSponsor = showSponsor;
        rebuildMenu();

    }


    /**
     * label must not be null. An empty string switches back to the default premium text.
     */
    public void setPremiumLabel(String label){

        if(label.length() == 0){

            premiumLabel = null;

        }else {

            premiumLabel = label;

        }

        rebuildMenu();


    }



    /**
     * Does not rebuild the menu, so the old extras stay visible until the next rebuild.
     */
    public void resetExtraItems(){


        extraItems = new ArrayList<>();


    }


    /**
     * Shows the image at once, but updateFeatureLayout then hides it again on screens 420dp tall
     * or less, while hasFeatureImage stays true.
     */
    public void showFeatureImage(int resourceId){

        getView().findViewById(R.id.iv_nav_feature).setVisibility(View.VISIBLE);
        ((ImageView)getView().findViewById(R.id.iv_nav_feature)).setImageResource(resourceId);

        hasFeatureImage = true;

        updateFeatureLayout();

    }


    /**
     * Leaves hasFeatureImage set, so a later updateFeatureLayout on a tall screen shows the image
     * again.
     */
    public void hideFeatureImage(){

        getView().findViewById(R.id.iv_nav_feature).setVisibility(View.GONE);

    }


    public void updateFeatureLayout(){

        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Converts pixels to dp. For example, 1920 px at density 3.0 gives 640 dp, so the image
        // shows; 1280 px at density 3.5 gives about 366 dp, so it is hidden.
        float dpHeight = dm.heightPixels / dm.density;

        updateFeatureForHeight(dpHeight);

    }


}
