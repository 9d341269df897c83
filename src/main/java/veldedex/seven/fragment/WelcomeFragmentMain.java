/*
 * Plays a three-stage entrance animation once the view is created. The background slides up from
 * one screen height below, then the midground does the same. Last, the foreground slides up while
 * the title and subtitle fade in and shrink from double size. Each stage is started from the
 * previous stage's onAnimationEnd, so the order comes from chained listeners. screenHeight is
 * measured in onViewCreated before the first stage and serves as the shared start offset. The
 * next-step button reports to the host through FragmentCallback, which the host activity must
 * implement.
 */
package veldedex.seven.fragment;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import veldedex.seven.R;

import java.util.ArrayList;

public class WelcomeFragmentMain extends Fragment {
    private FragmentCallback fragmentCallback;
    /**
     * Display height in pixels, used as the starting translationY so each layer begins one full
     * screen below its laid-out position.
     */
    private float screenHeight;
    private TextView title;
    private TextView subtitle;
    private ImageView background;
    private ImageView midground;
    private ImageView foreground;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        fragmentCallback = (FragmentCallback) context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_welcome_main, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Must be set before startFirstSection runs, because every stage reads it as its start
        // offset.
        screenHeight = getResources().getDisplayMetrics().heightPixels;

        title = (TextView) view.findViewById(R.id.fragment_welcome_main_title);
        subtitle = (TextView) view.findViewById(R.id.fragment_welcome_main_subtitle);
        background = (ImageView) view.findViewById(R.id.fragment_welcome_main_background);
        midground = (ImageView) view.findViewById(R.id.fragment_welcome_main_midground);
        foreground = (ImageView) view.findViewById(R.id.fragment_welcome_main_foreground);

        view.findViewById(R.id.fragment_welcome_main_next_step).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragmentCallback.onSecondStep();
            }
        });

        startFirstSection();
    }

    private void startFirstSection() {
        // Each stage lasts 750 ms, so the full sequence takes about 2250 ms when nothing
        // interrupts it.
        Animator animator = ObjectAnimator.ofFloat(background, View.TRANSLATION_Y, screenHeight, 0);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.setDuration(750);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The layer is made visible only when its own slide begins.
                background.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Starts the midground stage; the chain advances only through this end callback.
                startSecondSection();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        animator.start();
    }

    private void startSecondSection() {
        Animator animator = ObjectAnimator.ofFloat(midground, View.TRANSLATION_Y, screenHeight, 0);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.setDuration(750);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                midground.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Starts the final stage after the midground has landed.
                startThirdSection();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.start();
    }

    /**
     * Runs the foreground slide and the title and subtitle effects together as one AnimatorSet.
     */
    private void startThirdSection() {
        ArrayList<Animator> animators = new ArrayList<>();

        Animator animator = ObjectAnimator.ofFloat(foreground, View.TRANSLATION_Y, screenHeight, 0);
        animator.setInterpolator(new DecelerateInterpolator());
        animators.add(animator);

        animators.add(ObjectAnimator.ofFloat(title, View.ALPHA, 0, 1));
        // Scaling from 2 to 1 makes the text shrink into place while it fades in.
        animators.add(ObjectAnimator.ofFloat(title, View.SCALE_X, 2, 1));
        animators.add(ObjectAnimator.ofFloat(title, View.SCALE_Y, 2, 1));
        animators.add(ObjectAnimator.ofFloat(subtitle, View.ALPHA, 0, 1));
        animators.add(ObjectAnimator.ofFloat(subtitle, View.SCALE_X, 2, 1));
        animators.add(ObjectAnimator.ofFloat(subtitle, View.SCALE_Y, 2, 1));

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(animators);
        // The set's duration applies to every child animator, so all seven finish together after
        // 750 ms.
        animatorSet.setDuration(750);
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The three views become visible together at the start of the final stage.
                foreground.setVisibility(View.VISIBLE);
                title.setVisibility(View.VISIBLE);
                subtitle.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animatorSet.start();
    }

    /**
     * The host activity must implement this, because onAttach casts the context to it.
     */
    public interface FragmentCallback {
        void onSecondStep();
    }
}
