/*
 * Counts down on the error sheet's retry button, showing the seconds left in its label and
 * enabling it when time runs out.
 */
package app.network;

import android.os.CountDownTimer;

import com.google.android.material.button.MaterialButton;

import web.id.isipulsa.appkita.R;

class RetryTimer extends CountDownTimer {
    final ApiRequester requester;
    final MaterialButton button;

    RetryTimer(final ApiRequester requester, final long timeout,
                      final long interval, final MaterialButton btn) {
        super(timeout, interval);
        this.requester = requester;
        this.button = btn;
    }

    @Override
    public void onFinish() {
        button.setText(R.string.try_again);
        button.setEnabled(true);
    }

    @Override
    public void onTick(final long millisUntilFinished) {
        // Integer division floors, so 10999 ms shows 10 and 999 ms gives 0.
        final long secondsLeft = millisUntilFinished / 1000L;
        // A tick with under one second left enables the button early; onFinish later sets the same
        // state again.
        if (secondsLeft == 0L) {
            button.setText(R.string.try_again);
            button.setEnabled(true);
            return;
        }
        // The countdown label is a fixed literal, while the final label comes from the try_again
        // resource.
        button.setText("Coba Lagi (" + secondsLeft + ")");
    }
}
