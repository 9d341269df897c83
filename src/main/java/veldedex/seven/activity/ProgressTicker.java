/*
 * Background loop that posts a CountdownUpdater to the countdown label every 500 ms and logs the
 * milliseconds left. It stops when the activity clears its running flag or playback reaches the
 * given duration.
 */
package veldedex.seven.activity;

import app.core2.AppLog;

class ProgressTicker implements Runnable
{
    final VideoPlayerActivity activity;
    final int duration;

    ProgressTicker(VideoPlayerActivity activity, int duration)
    {
        this.activity = activity;
        this.duration = duration;
    }

    @Override
    public void run()
    {
        // A do-while, so at least one update is posted even if playback has already ended.
        do{
            activity.countdownText.post(new CountdownUpdater(this));
            try
            {
                AppLog.logVerbose(VideoPlayerActivity.getTag(), duration - activity.videoView.getCurrentPosition());
            }
            catch (IllegalStateException e)
            {
                e.printStackTrace();
            }

            try
            {
                Thread.sleep(500);
            }
            catch (InterruptedException ex)
            {
                // An interrupted sleep is only logged; the loop keeps going until its condition
                // fails.
                ex.printStackTrace();
            }

        } while(activity.running && activity.videoView.getCurrentPosition() < duration);
    }
}
