/*
 * Shows NativeListItems in a themed dialog with a title and a dismiss button, and reports the
 * outcome through one ItemSelectListener. newInstance stores the title, dismiss label, dark and
 * docked flags, and an accent adjusted for contrast; onCreateView applies them and keeps the
 * ListView. Items may arrive before or after the view exists: setItems stores them and builds an
 * adapter at once if the list is ready, and otherwise onCreateView builds it. A picked row reports
 * its item, while the dismiss button reports null.
 */
package com.bravimex.apps.library;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class NativeListFragment extends androidx.fragment.app.DialogFragment {
    private Boolean isDocked = false;
    private Boolean isDark = false;
    /**
     * Set in onCreateView; the click handler uses it, and setItems checks it for null.
     */
    private ListView listView;
    private ArrayList<NativeListItem> items;

    public static NativeListFragment newInstance(String title, String dismiss, Boolean isDark, String accentColor, Boolean isDocked) {
        NativeListFragment nativeListFragment = new NativeListFragment();

        // A null accent becomes "#000000" before the contrast check, so the stored accent is never
        // null.
        if(accentColor == null)
            accentColor = "#000000";

        // On a dark dialog, a colour that ThemeHelper.isLight rejects becomes white; on a light
        // dialog, one it accepts becomes black.
        boolean isAccentLight = ThemeHelper.isLight(accentColor);

        // Keep the accent only when it contrasts with the dialog background
        if(isDark) {
            nativeListFragment.setStyle(STYLE_NO_FRAME, android.R.style.Theme_DeviceDefault_Dialog);

            if(!isAccentLight)
                accentColor = "#ffffff";
        }
        else {
            nativeListFragment.setStyle(STYLE_NO_FRAME, android.R.style.Theme_DeviceDefault_Light_Dialog);

            if(isAccentLight)
                accentColor = "#000000";
        }

        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("dismiss", dismiss);
        args.putString("accent", accentColor);
        args.putBoolean("isDark", isDark);
        args.putBoolean("isDocked", isDocked);
        nativeListFragment.setArguments(args);

        return nativeListFragment;
    }

    private ItemSelectListener itemSelectListener = null;

    /**
     * The listener is notified only when it is set, and the dialog is closed through dismiss() before
     * the callback runs. With no listener set, a click does nothing.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
            // The item comes from the adapter by position, so it is the same object the caller
            // passed in the list.
            NativeListItem newItem = (NativeListItem) listView.getAdapter().getItem(position);

            if(itemSelectListener != null) {
                dismiss();
                itemSelectListener.onItemSelected(newItem);
            }
        }
    };

    public NativeListFragment() {
        // Required empty public constructor
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.native_list_fragment, container, false);
        Bundle args = getArguments();

        LinearLayout bgHolder = (LinearLayout) root.findViewById(R.id.nlv_background_holder);
        Button dismiss = (Button) root.findViewById(R.id.nlv_dismiss_button);
        TextView title = (TextView) root.findViewById(R.id.nlv_title);
        listView = (ListView) root.findViewById(R.id.nlv_list);

        isDocked = args.getBoolean("isDocked");

        if(args.getBoolean("isDark")) {
            isDark = true;
            bgHolder.setBackgroundColor(Color.parseColor("#222222"));
            title.setTextColor(Color.parseColor("#ffffff"));
            // Only the dark theme replaces the row selector; the light theme keeps the list
            // default.
            listView.setSelector(R.drawable.list_highlight_white);
        }
        else {
            bgHolder.setBackgroundColor(Color.parseColor("#ffffff"));
            title.setTextColor(Color.parseColor("#000000"));
        }

        if(args.getString("accent") != null && args.getString("accent").startsWith("#")) {
            dismiss.setTextColor(Color.parseColor(args.getString("accent")));
        }

        title.setText(args.getString("title"));
        dismiss.setText(args.getString("dismiss"));
        dismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If dismiss() throws, the stack trace is printed and the listener is not told.
                // Otherwise the listener receives null, meaning the dialog was closed without a
                // choice.
                try {
                    dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }

                if(itemSelectListener != null) {
                    itemSelectListener.onItemSelected(null);
                }
            }
        });

        listView.setOnItemClickListener(itemClickListener);

        // Items given through setItems before the view existed get their adapter here.
        if(items != null) {
            listView.setAdapter(new NativeListAdapter(getActivity(), items, isDark));
        }

        return root;
    }

    public void setItemSelectListener(ItemSelectListener listener) {
        this.itemSelectListener = listener;
    }

    public void setItems(ArrayList<NativeListItem> items) {
        this.items = items;

        // Before onCreateView the items are only stored; afterwards a new adapter replaces the old
        // one and uses the current isDark.
        if(listView != null) {
            listView.setAdapter(new NativeListAdapter(getActivity(), items, isDark));
        }
    }

    public interface ItemSelectListener {
        void onItemSelected(NativeListItem newItem);
    }
}
