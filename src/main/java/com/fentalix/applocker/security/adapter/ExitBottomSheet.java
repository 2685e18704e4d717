/*
 * Non-cancelable bottom sheet that asks the user to confirm leaving the app. onCreate applies the
 * bottomDialog style. onCreateView inflates the layout, records the host activity, fills the title
 * and message from string resources and wires both buttons to onClick. No only dismisses the
 * sheet. Yes dismisses it and then calls finishAffinity on the host activity.
 */
package com.fentalix.applocker.security.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.fentalix.applocker.security.R;

public class ExitBottomSheet extends BottomSheetDialogFragment implements View.OnClickListener {

    /**
     * Captured in onCreateView so onClick can still reach the activity after dismiss().
     */
    private Activity hostActivity;

    private Button noButton;
    private Button yesButton;
    private TextView titleView;
    private TextView messageView;

    public static ExitBottomSheet newInstance() {
        return new ExitBottomSheet();
    }

    /**
     * Must run after bindViews, since the button fields are null until then.
     */
    private void bindClickListeners() {
        noButton.setOnClickListener(this);
        yesButton.setOnClickListener(this);
    }

    private void bindViews(View view) {
        noButton = view.findViewById(R.id.btnNo);
        yesButton = view.findViewById(R.id.btnYes);
        titleView = view.findViewById(R.id.tv_title);
        messageView = view.findViewById(R.id.tv_message);

        // requireContext throws IllegalStateException if the fragment is not attached, which
        // cannot happen during onCreateView.
        titleView.setText(requireContext().getString(R.string.alert_title));
        messageView.setText(requireContext().getString(R.string.alert_message));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // setCancelable(false) blocks the back press and taps outside the sheet, so only the two
        // buttons close it.
        setCancelable(false);
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_exit_bottom_sheet, container, false);
        hostActivity = getActivity();
        bindViews(view);

        bindClickListeners();

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle must be applied before the dialog is created, so it belongs in onCreate rather
        // than onCreateView.
        setStyle(STYLE_NORMAL, R.style.bottomDialog);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnNo:
                dismiss();
                break;

            case R.id.btnYes:
                dismiss();
                // finishAffinity finishes this activity and those below it in the current task
                // that share its affinity.
                hostActivity.finishAffinity();
                break;
        }
    }
}
