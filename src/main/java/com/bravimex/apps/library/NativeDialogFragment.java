/*
 * Builds a themed dialog and lets the caller add to it afterwards. newInstance chooses a dark or
 * light device-default theme and adjusts the accent. It then stores title, message, accent and the
 * dark flag in the arguments bundle. onCreateView reads that bundle to colour the layout and keeps
 * isDark and accentColor for later calls. onResume sizes the window, and the add and show methods
 * change views inside the existing layout. The three listener fields are read only when an event
 * fires, so listeners may be set before or after those calls.
 */
package com.bravimex.apps.library;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Dialog that shows a title, a message and, once its view exists, optional buttons, slider, status
 * text and icon. The methods that add those parts look views up through getView(), so they must be
 * called only after the view has been created.
 */
public class NativeDialogFragment extends androidx.fragment.app.DialogFragment {

    /**
     * While false, onResume recomputes the window width on every resume.
     */
    private Boolean sizeLocked = false;
    private Boolean isDark = false;
    /**
     * Kept from the arguments only when it starts with "#"; addButton uses it for buttons that
     * bring no colour of their own.
     */
    private String accentColor = null;

    public static NativeDialogFragment newInstance(String title, String message, Boolean isDark, String accent) {
        NativeDialogFragment nativeDialogFragment = new NativeDialogFragment();

        // Replace accents that would not contrast with the dialog background
        if(isDark) {
            // STYLE_NO_FRAME is passed together with a device-default dialog theme chosen from isDark;
            // the same theme choice is repeated for the light case below.
            nativeDialogFragment.setStyle(STYLE_NO_FRAME, android.R.style.Theme_DeviceDefault_Dialog);

            // Matching is exact and case-sensitive, so only these lowercase spellings are swapped;
            // for example "#111111" becomes "#ffffff", while null or any other value passes
            // through unchanged.
            if(accent != null && (accent.contentEquals("#000000") || accent.contentEquals("#111111") || accent.contentEquals("#222222") || accent.contentEquals("#333333") ))
                accent = "#ffffff";
        }
        else {
            nativeDialogFragment.setStyle(STYLE_NO_FRAME, android.R.style.Theme_DeviceDefault_Light_Dialog);

            if(accent != null && (accent.contentEquals("#ffffff") || accent.contentEquals("#eeeeee") || accent.contentEquals("#dddddd") ))
                accent = "#000000";
        }

        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putString("accent", accent);
        args.putBoolean("isDark", isDark);
        nativeDialogFragment.setArguments(args);

        return nativeDialogFragment;
    }

    private ButtonClickListener buttonListener = null;
    private DismissListener dismissListener = null;
    private SliderListener sliderListener = null;

    public NativeDialogFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onResume() {
        // Width is three quarters of the screen, or 95 percent when the screen is at most 500 dp
        // wide. Example: 1080 px at density 2.625 is about 411 dp, giving round(1080 * 0.95) =
        // 1026 px; 1600 px at density 2 is 800 dp, giving 1600 * 6 / 8 = 1200 px.
        if(!sizeLocked) {
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            float screenWidth = displayMetrics.widthPixels;
            int dialogWidth = (int) (screenWidth * 6/8);


            float dpWidth = screenWidth / displayMetrics.density;
            Log.d("SCREEN DPI SIZE", "Size: " + dpWidth);

            if(dpWidth <= 500) {
                dialogWidth = (int) Math.round(screenWidth*0.95);
            }

            // Height follows the content; the layout is set before super.onResume on each resume.
            getDialog().getWindow().setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.native_dialog_fragment, container, false);
        Bundle args = getArguments();

        LinearLayout bgHolder = (LinearLayout) root.findViewById(R.id.ndf_background_holder);
        TextView title = (TextView) root.findViewById(R.id.ndf_title);
        TextView message = (TextView) root.findViewById(R.id.ndf_message);

        // The dark flag is copied into isDark here so that status text added later gets a matching
        // colour.
        if(args.getBoolean("isDark")) {
            isDark = true;
            bgHolder.setBackgroundColor(Color.parseColor("#222222"));
            title.setTextColor(Color.parseColor("#ffffff"));
            message.setTextColor(Color.parseColor("#ffffff"));
        }
        else {
            bgHolder.setBackgroundColor(Color.parseColor("#ffffff"));
            title.setTextColor(Color.parseColor("#000000"));
            message.setTextColor(Color.parseColor("#000000"));
        }

        // An accent without a leading "#" is ignored, so buttons without their own colour keep the
        // style default.
        if(args.getString("accent") != null && args.getString("accent").startsWith("#")) {
            accentColor = args.getString("accent");
        }

        // A null or whitespace-only title hides the title view; the message is always set, even
        // when null.
        if(args.getString("title") != null && args.getString("title").trim().length() > 0)
            title.setText(args.getString("title"));
        else {
            title.setVisibility(View.GONE);
        }

        message.setText(args.getString("message"));

        return root;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The dismiss listener fires when the dialog is closed.
        if(dismissListener != null) {
            dismissListener.onDismiss();
        }
    }

    /**
     * Needs the view to exist, since it looks up the status view through getView().
     */
    public void setSeekStatus(String status) {
        TextView statusView = getView().findViewById(R.id.ndf_seek_status);
        statusView.setVisibility(View.VISIBLE);
        statusView.setTextColor(isDark ? Color.WHITE : Color.BLACK);
        statusView.setText(status);
    }

    /**
     * The listener is attached after setProgress, so the starting value is not reported through
     * it; later changes, from the user or from code, are forwarded.
     */
    public void showSlider(int min, int max, int current, final String status) {
        SeekBar slider = getView().findViewById(R.id.ndf_slider);
        final TextView statusView = getView().findViewById(R.id.ndf_seek_status);
        slider.setMax(max);
        slider.setProgress(current);
        statusView.setText(status);
        slider.setVisibility(View.VISIBLE);
        statusView.setVisibility(View.VISIBLE);
        statusView.setTextColor(isDark ? Color.WHITE : Color.BLACK);

        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar slider) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar slider) {

            }

            @Override
            public void onProgressChanged(SeekBar slider, int progress,
                                          boolean fromUser) {
                // sliderListener is read on each change, so one set after showSlider still gets
                // updates; fromUser is not checked.
                if(sliderListener != null) {
                    sliderListener.onSliderChanged(progress);
                }
            }
        });

    }

    public void setIcon(String url) {
        ImageView image = getView().findViewById(R.id.ndf_icon);
        image.setVisibility(View.VISIBLE);

        // Data URIs are decoded inline, whatever their image type; spaces are turned back into
        // "+". Any other URL is passed to the image loader.
        if(url.startsWith("data")) {
            // The payload is everything after the first comma; with no comma indexOf gives -1, so
            // the whole string is decoded. Base64.decode throws IllegalArgumentException on
            // malformed input.
            String base64String = url.substring(url.indexOf(",") + 1).replace(" ", "+");
            InputStream stream = new ByteArrayInputStream(Base64.decode(base64String.getBytes(), Base64.DEFAULT));
            // decodeStream returns null for bytes it cannot read as an image, which leaves the
            // visible icon view empty.
            Bitmap bitmap = BitmapFactory.decodeStream(stream);
            image.setImageBitmap(bitmap);
        }
        else {
            ImageLoader.getInstance().displayImage(url, image);
        }
    }

    /**
     * Appends one borderless button to ndf_buttons_area, so buttons appear in call order and
     * repeated labels give duplicates; needs the view to exist.
     */
    public void addButton(final String label, String color, final String action) {
        if(getContext() == null)
            Log.d("NATIVE LIST FRAGMENT", "DEAD CONTEXT");

        Button button = new Button(getContext(), null, android.R.attr.borderlessButtonStyle);
        button.setFocusable(true);

        SpannableString spanString = new SpannableString(label.toUpperCase());
        spanString.setSpan(new StyleSpan(Typeface.BOLD), 0, spanString.length(), 0);
        button.setText(spanString);

        // Only a colour whose trimmed length is 7, as in "#ff8800", is taken. Otherwise the accent
        // applies, and with neither the style default stays. Color.parseColor throws
        // IllegalArgumentException on text it cannot parse.
        if(color != null && color.trim().length() == 7) {
            button.setTextColor(Color.parseColor(color));
        }
        else {
            if(accentColor != null)
                button.setTextColor(Color.parseColor(accentColor));
        }

        Log.d("NATIVE DIALOG", "ADDED "+label);

        // 2 dp converted to pixels, used for the right and bottom margins and for all padding; at
        // density 3 this is 6 px.
        int pixels = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics()));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, pixels, pixels);
        button.setLayoutParams(lp);
        button.setPadding(pixels, pixels, pixels, pixels);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener receives the action string, not the label; with no listener set, a
                // click does nothing.
                if(buttonListener != null)
                    buttonListener.onButtonClick(action);
            }
        });

        LinearLayout parent = (LinearLayout) getView().findViewById(R.id.ndf_buttons_area);
        parent.addView(button);
    }

    public void setButtonClickListener(ButtonClickListener listener) {
        buttonListener = listener;
    }

    public void setDismissListener(DismissListener listener) {
        dismissListener = listener;
    }

    public void setSliderListener(SliderListener listener) {
        sliderListener = listener;
    }

    public interface ButtonClickListener {
        void onButtonClick(String actionString);
    }

    public interface SliderListener {
        void onSliderChanged(int progress);
    }

    public interface DismissListener {
        void onDismiss();
    }
}
