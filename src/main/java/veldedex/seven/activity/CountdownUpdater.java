/*
 * Turns the time left in the video into an mm:ss label on the UI thread, where ProgressTicker
 * posts it every half second. Once five seconds or fewer remain, it also marks the player
 * activity's result as OK.
 */
package veldedex.seven.activity;

import android.app.Activity;

class CountdownUpdater implements Runnable {
    @Override
    public void run() {
        try {
            // Milliseconds left, then integer-divided to whole seconds; e.g. 125400 ms left gives
            // 125 s, shown as "02:05".
            int d = (ticker.duration - ticker.activity.videoView.getCurrentPosition());

            d = d / 1000;

            int minutes = (int) d / 60;
            int seconds = (int) d % 60;

            String timer = String.format("%02d:%02d", minutes, seconds);
            ticker.activity.countdownText.setText(timer);

            // Matching the text just set against "00:00" through "00:05" is true when 0 to 5 whole
            // seconds remain.
            if ((ticker.activity.countdownText.getText().toString().equals("00:00")) ||
                    (ticker.activity.countdownText.getText().toString().equals("00:01")) ||
                    (ticker.activity.countdownText.getText().toString().equals("00:02")) ||
                    (ticker.activity.countdownText.getText().toString().equals("00:03")) ||
                    (ticker.activity.countdownText.getText().toString().equals("00:04")) ||
                    (ticker.activity.countdownText.getText().toString().equals("00:05"))) {
                ticker.activity.setResult(Activity.RESULT_OK);
            }
        } catch (IllegalStateException ex) {
            // If reading the position throws IllegalStateException, the label falls back to 00:00
            // instead.
            ex.printStackTrace();
            ticker.activity.countdownText.setText("00:00");
        }
    }

    final ProgressTicker ticker;

    CountdownUpdater(ProgressTicker ticker) {
        this.ticker = ticker;
    }
}
