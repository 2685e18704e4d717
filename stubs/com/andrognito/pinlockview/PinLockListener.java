// Stand-in for the PinLockListener of the pinlockview library, which no registry serves here:
// the three callbacks the app implements.
package com.andrognito.pinlockview;

public interface PinLockListener {
    void onComplete(String pin);

    void onEmpty();

    void onPinChange(int pinLength, String intermediatePin);
}
