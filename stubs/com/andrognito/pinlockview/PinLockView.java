// Stand-in for the PinLockView of the pinlockview library, which no registry serves here: a keypad
// of digit buttons 0-9 and a delete key that builds a 4-digit PIN and reports it to its listener.
package com.andrognito.pinlockview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Built from plain Buttons in LinearLayout rows, whereas the library's PinLockView is a
 * RecyclerView keypad.
 */
public class PinLockView extends LinearLayout {

    /**
     * The length is fixed at four here; the library also defaults to four but lets setPinLength
     * change it.
     */
    private static final int PIN_LENGTH = 4;
    private static final String[] KEYS = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "", "0", "DEL"};

    private PinLockListener listener;
    private String pin = "";

    public PinLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LinearLayout row = null;
        for (int i = 0; i < KEYS.length; i++) {
            if (i % 3 == 0) {
                row = new LinearLayout(context);
                addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
            }
            Button key = new Button(context);
            key.setText(KEYS[i]);
            key.setTextSize(24);
            key.setTextColor(Color.WHITE);
            key.setBackgroundColor(Color.TRANSPARENT);
            key.setGravity(Gravity.CENTER);
            final String value = KEYS[i];
            if (value.isEmpty()) {
                key.setEnabled(false);
            } else if (value.equals("DEL")) {
                key.setOnClickListener(v -> deleteDigit());
            } else {
                key.setOnClickListener(v -> addDigit(value));
            }
            row.addView(key, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
    }

    public void setPinLockListener(PinLockListener listener) {
        this.listener = listener;
    }

    public void resetPinLockView() {
        pin = "";
    }

    private void addDigit(String digit) {
        if (pin.length() >= PIN_LENGTH) {
            return;
        }
        pin += digit;
        if (listener != null) {
            listener.onPinChange(pin.length(), pin);
            if (pin.length() == PIN_LENGTH) {
                listener.onComplete(pin);
            }
        }
    }

    private void deleteDigit() {
        if (pin.isEmpty()) {
            return;
        }
        pin = pin.substring(0, pin.length() - 1);
        if (listener != null) {
            if (pin.isEmpty()) {
                listener.onEmpty();
            } else {
                listener.onPinChange(pin.length(), pin);
            }
        }
    }
}
