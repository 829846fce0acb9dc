package com.bravimex.apps.library;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

/**
 * Lets the user write feedback and sends it as an e-mail to the studio naming the package, flavor
 * and user. The listener's onShow() fires once the view exists, so setMessage() can be called there.
 */
public class FeedbackDialog extends DialogFragment {

    public interface FeedbackListener {
        void onShow();
    }

    private FeedbackListener feedbackListener;

    public static FeedbackDialog create(String packageName, String flavor, String userName, boolean nightMode) {
        FeedbackDialog dialog = new FeedbackDialog();
        dialog.setStyle(STYLE_NO_TITLE, nightMode ? android.R.style.Theme_DeviceDefault_Dialog : android.R.style.Theme_DeviceDefault_Light_Dialog);
        Bundle args = new Bundle();
        args.putString("packageName", packageName);
        args.putString("flavor", flavor);
        args.putString("userName", userName);
        args.putBoolean("nightMode", nightMode);
        dialog.setArguments(args);
        return dialog;
    }

    public void setFeedbackListener(FeedbackListener listener) {
        feedbackListener = listener;
    }

    public void setMessage(String message) {
        ((TextView) getView().findViewById(R.id.fd_message)).setText(message);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.feedback_dialog, container, false);
        if (getArguments().getBoolean("nightMode")) {
            root.setBackgroundColor(Color.parseColor("#222222"));
            ((TextView) root.findViewById(R.id.fd_title)).setTextColor(Color.WHITE);
            ((TextView) root.findViewById(R.id.fd_message)).setTextColor(Color.WHITE);
            ((TextView) root.findViewById(R.id.fd_text)).setTextColor(Color.WHITE);
        }
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        final EditText text = view.findViewById(R.id.fd_text);
        view.findViewById(R.id.fd_cancel).setOnClickListener(v -> dismiss());
        view.findViewById(R.id.fd_send).setOnClickListener(v -> {
            String feedback = text.getText().toString().trim();
            if (feedback.isEmpty()) {
                text.setError("Please write your feedback first");
                return;
            }
            Bundle args = getArguments();
            String user = args.getString("userName") == null ? "Guest" : args.getString("userName");
            String subject = "Feedback: " + args.getString("packageName") + " (flavor " + args.getString("flavor") + ")";
            String body = feedback + "\n\n--\nPackage: " + args.getString("packageName")
                    + "\nFlavor: " + args.getString("flavor") + "\nUser: " + user;
            startActivity(ContactHelper.mailIntent("feedback@studio.example", subject, body));
            dismiss();
        });
        if (feedbackListener != null) {
            feedbackListener.onShow();
        }
    }
}
