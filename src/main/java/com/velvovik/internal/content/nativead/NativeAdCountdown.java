/*
 * Counts down five seconds on a text view at one-second steps, then hides the text, shows the
 * placeholder image and clears the holder's countdown reference.
 */
package com.velvovik.internal.content.nativead;

import android.os.CountDownTimer;
import android.widget.ImageView;
import android.widget.TextView;

public final class NativeAdCountdown extends CountDownTimer {

    public final TextView countdownText;
    public final ImageView placeholder;
    public final NativeAdHolder holder;

    public NativeAdCountdown(TextView countdownText, ImageView placeholder, NativeAdHolder holder) {
        super(5000L, 1000L);
        this.countdownText = countdownText;
        this.placeholder = placeholder;
        this.holder = holder;
    }

    @Override
    public void onFinish() {
        countdownText.setVisibility(android.view.View.GONE);
        placeholder.setVisibility(android.view.View.VISIBLE);
        // Drops the holder's reference to this finished timer.
        holder.countdown = null;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // Adding one rounds the shown number up: 4999 ms left gives 4 + 1 = 5, and 900 ms gives 0
        // + 1 = 1, so zero is never shown before onFinish.
        int seconds = (int) (millisUntilFinished / 1000) + 1;
        countdownText.setText(String.valueOf(seconds));
    }
}
