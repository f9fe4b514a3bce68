/*
 * Cycles the strings of an array resource through a TextView. The background loop publishes the
 * next index every 3000 ms until quit() is called. On the UI thread, onProgressUpdate fades the
 * text out, sets the string at that index when the fade-out ends, then fades it back in.
 */
package pelronor.bizcal;

import android.content.Context;
import android.os.AsyncTask;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

/**
 * Asynctask that animates a changing string in a text view.
 */
public class BannerAnimationTask extends AsyncTask<Void, Integer, Void> {

    private String[] features;
    private TextView textview;
    /**
     * Volatile so the background loop sees the write made by quit() on another thread.
     */
    private volatile boolean done = false ;
    private Animation fadeOut = new AlphaAnimation(1, 0);
    private Animation fadeIn  = new AlphaAnimation(0, 1);


    /**
     * strings is the resource id of a string array, read once here.
     */
    public BannerAnimationTask(Context context, TextView textview, int strings) {
        this.textview = textview;
        features = context.getResources().getStringArray(strings);
        fadeOut.setInterpolator(new DecelerateInterpolator());
        fadeOut.setDuration(500);

        fadeIn.setInterpolator(new DecelerateInterpolator());
        fadeIn.setDuration(1500);

    }
    public void quit(){
        done = true;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        int index = 0;
        while(!done) {
            if (features != null && textview != null){
                try {
                    publishProgress(index);
                    // Wraps around, e.g. with 4 strings the index goes 3 then 0.
                    index = (index + 1) % features.length;
                    // The 3000 ms gap leaves room for the 500 ms fade-out plus the 1500 ms
                    // fade-in.
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    // An interrupt is only printed; the loop keeps running until done is set.
                    e.printStackTrace();
                }
            }
        }
            return null;
    }

    @Override
    protected void onProgressUpdate(final Integer... params) {
            textview.startAnimation(fadeOut);
            fadeOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }
                @Override
                public void onAnimationEnd(Animation animation) {
                    // params[0] is the index published by the background loop for this update.
                    textview.setText(features[params[0]]);
                    textview.startAnimation(fadeIn);
                }
                @Override
                public void onAnimationRepeat(Animation animation) {}
            });
        }
}
