/*
 * Static helpers that run property animations on views for click feedback, slot-machine effects,
 * error shakes and showing or hiding panes. Each call builds and starts its own animator, and
 * nothing is kept between calls. The hide helpers set a visibility from an end or cancel listener
 * and leave the animated property at its end value. The show helpers set VISIBLE first and animate
 * from scale, alpha or offset back to rest, so a view hidden by one must be shown through its
 * matching helper.
 */
package veldedex.seven.utils;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.AdapterViewFlipper;

import veldedex.seven.R;

import java.util.Random;

/**
 * 將所有畫面動畫效果集中
 * 於這邊編輯
 */
public class AnimationManager {

    /**
     * 當按下時, button縮放效果
     */
    public static void animateButtonClick(View view) {
        // X first dips to 0.9 while Y rises to 1.2; then they swap, both reach 1.1 and return to
        // 1, giving a squash-and-stretch bounce over the default duration.
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(ObjectAnimator.ofFloat(view, View.SCALE_X, 1f, 0.9f, 1.2f, 1.1f, 1f),
                ObjectAnimator.ofFloat(view, View.SCALE_Y, 1f, 1.2f, 1.0f, 1.1f, 1f)
        );
        animatorSet.start();
    }

    public static void animateSlotItems(AdapterViewFlipper slotItems, int flipInterval) {
        slotItems.setFlipInterval(flipInterval);
        // The incoming item slides from 178dp above into place and the outgoing one slides 178dp
        // down. Both take the whole flip interval, so the motion never pauses between flips.
        slotItems.setInAnimation(ObjectAnimator.ofFloat(
                slotItems,
                View.TRANSLATION_Y,
                -AppUtils.dpToPx(178), 0f)
                .setDuration(flipInterval)
        );

        slotItems.setOutAnimation(ObjectAnimator.ofFloat(
                slotItems,
                View.TRANSLATION_Y,
                0f, AppUtils.dpToPx(178))
                .setDuration(flipInterval)
        );
    }

    public static void animateSlotContainer(View mContainer, float room) {
        // room scales the screen height. With room 0.5 on a 2000px-tall screen, height is 1000,
        // the jolt first reaches ±200 and then ±100, and the duration is 150 × 0.5 = 75 ms.
        float height = room * GlobalApplication.getAppContext().getResources().getDisplayMetrics().heightPixels;
        float range = height * 0.2f;
        float swing = height * 0.1f;

        Random r = new Random();
        // A clock-seeded coin flip above 0.5 picks whether the first jolt goes down or up; both
        // paths end at 0, so the container returns to its place.
        r.setSeed(System.currentTimeMillis());
        Animator animator;
        if (r.nextDouble() > 0.5) {
            animator = ObjectAnimator.ofFloat(mContainer, View.TRANSLATION_Y,
                    0f, range, -range, swing, -swing, 0);
        } else {
            animator = ObjectAnimator.ofFloat(mContainer, View.TRANSLATION_Y,
                    0f, -range, range, -swing, swing, 0);
        }

        animator.setInterpolator(new BounceInterpolator());
        animator.setDuration((long) (150f * room)).start();
    }

    public static void animateAdapterChange(View view) {
        // Uses a view-animation resource, which moves only the drawing, not the view's layout
        // properties.
        Animation animation = AnimationUtils.loadAnimation(GlobalApplication.getAppContext(), R.anim.fragment_enter_transition);
        view.startAnimation(animation);
    }

    public static void animateTitleChange(View view) {
        AnimatorSet animatorSet = new AnimatorSet();
        // Both axes shrink to half and back together, so the aspect ratio is kept throughout.
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(view, View.SCALE_X, 1f, 0.5f, 1f),
                ObjectAnimator.ofFloat(view, View.SCALE_Y, 1f, 0.5f, 1f)
        );
        animatorSet.start();
    }

    public static void animateError(View mEnterCodeEditText) {
        // The shake size follows screen width, not view width: on a 1080px-wide screen the view
        // moves ±216px, then ±108px, before settling at 0. Math.random picks the starting side.
        float range = GlobalApplication.getAppContext().getResources().getDisplayMetrics().widthPixels;
        float shake = range * 0.2f;
        float cancel = range * 0.1f;

        Animator animator;
        if (Math.random() > 0.5) {
            animator = ObjectAnimator.ofFloat(mEnterCodeEditText, View.TRANSLATION_X,
                    0f, shake, -shake, cancel, -cancel, 0);

        } else {
            animator = ObjectAnimator.ofFloat(mEnterCodeEditText, View.TRANSLATION_X,
                    0f, -shake, shake, -cancel, cancel, 0);
        }

        animator.setInterpolator(new DecelerateInterpolator());
        animator.start();
    }

    public static void animateGone(final View view) {
        // Does nothing when the view is not shown, so the listener never runs on an already hidden
        // view.
        if (view.isShown()) {
            final boolean isClickable = view.isClickable();
            // Clicks are blocked while the view shrinks so a tap during the fade cannot fire. Only
            // views that were clickable are turned back on, on both end and cancel.
            if (isClickable) {
                view.setClickable(false);
            }

            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(
                    ObjectAnimator.ofFloat(view, View.SCALE_X, 1, 0),
                    ObjectAnimator.ofFloat(view, View.SCALE_Y, 1, 0),
                    ObjectAnimator.ofFloat(view, View.ALPHA, 1, 0)
            );
            animatorSet.setInterpolator(new DecelerateInterpolator());
            animatorSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (isClickable) {
                        view.setClickable(true);
                    }

                    // The view stays at scale 0 and alpha 0 after this, so showing it again needs
                    // animateVisible or animatePop, which animate those properties back from 0 to
                    // 1.
                    view.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    if (isClickable) {
                        view.setClickable(true);
                    }

                    view.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            animatorSet.start();
        }
    }

    public static void animateInvisible(final View mMessage) {
        if (mMessage.isShown()) {
            final boolean isClickable = mMessage.isClickable();
            if (isClickable) {
                mMessage.setClickable(false);
            }

            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(
                    ObjectAnimator.ofFloat(mMessage, View.SCALE_X, 1, 0),
                    ObjectAnimator.ofFloat(mMessage, View.SCALE_Y, 1, 0),
                    ObjectAnimator.ofFloat(mMessage, View.ALPHA, 1, 0)
            );
            animatorSet.setInterpolator(new DecelerateInterpolator());
            animatorSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (isClickable) {
                        mMessage.setClickable(true);
                    }

                    // INVISIBLE instead of GONE keeps the view's layout space, so surrounding
                    // views do not shift; scale and alpha stay at 0 as in animateGone.
                    mMessage.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    if (isClickable) {
                        mMessage.setClickable(true);
                    }

                    mMessage.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            animatorSet.start();
        }
    }

    public static void animateVisible(final View mMessage) {
        // Unlike the hide helpers this always runs, even on a view already shown, and restarts it
        // from scale and alpha 0.
        if (!mMessage.isShown()) {
            mMessage.setVisibility(View.VISIBLE);
        }

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(mMessage, View.SCALE_X, 0, 1),
                ObjectAnimator.ofFloat(mMessage, View.SCALE_Y, 0, 1),
                ObjectAnimator.ofFloat(mMessage, View.ALPHA, 0, 1)
        );
        animatorSet.setInterpolator(new DecelerateInterpolator());
        animatorSet.start();
    }

    public static void animateHorizontalProgressBarGone(final View progressBarHorizontal) {
        if (progressBarHorizontal.isShown()) {
            // Only the width collapses, about the view's pivot, which defaults to its center;
            // scaleX is left at 0 after the view is set to GONE.
            Animator animator = ObjectAnimator.ofFloat(progressBarHorizontal, View.SCALE_X, 1, 0);
            animator.setInterpolator(new DecelerateInterpolator());
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    progressBarHorizontal.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    progressBarHorizontal.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            animator.start();
        }
    }

    public static void animateTabPop(final View mTabContainer, float height ) {
        if (!mTabContainer.isShown()) {
            mTabContainer.setVisibility(View.VISIBLE);
        }
        // The view starts height pixels lower and slides up to its resting place in 150 ms; pair
        // it with animateTabUnPop using the same height.
        Animator animator = ObjectAnimator.ofFloat(mTabContainer, View.TRANSLATION_Y, height, 0)
                .setDuration(150);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.start();
    }

    public static void animateTabUnPop(final View mTabContainer, float height) {
        if (mTabContainer.isShown()) {
            Animator animator = ObjectAnimator.ofFloat(mTabContainer, View.TRANSLATION_Y, 0, height)
                    .setDuration(150);
            animator.addListener(new Animator.AnimatorListener() {
                                     @Override
                                     public void onAnimationStart(Animator animation) {
                                     }

                                     @Override
                                     public void onAnimationEnd(Animator animation) {
                                         // Rechecks isShown because the view's state can change
                                         // during the 150 ms slide; translationY stays at height,
                                         // which animateTabPop resets.
                                         if (mTabContainer.isShown()) {
                                             mTabContainer.setVisibility(View.GONE);
                                         }
                                     }

                                     @Override
                                     public void onAnimationCancel(Animator animation) {
                                         if (mTabContainer.isShown()) {
                                             mTabContainer.setVisibility(View.GONE);
                                         }
                                     }

                                     @Override
                                     public void onAnimationRepeat(Animator animation) {

                                     }
                                 }
            );
            animator.setInterpolator(new DecelerateInterpolator());
            animator.start();
        }
    }

    public static void animatePop(final View mTabContainer) {
        if (!mTabContainer.isShown()) {
            mTabContainer.setVisibility(View.VISIBLE);
        }

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(mTabContainer, View.SCALE_X, 0f, 1f),
                ObjectAnimator.ofFloat(mTabContainer, View.SCALE_Y, 0f, 1f),
                ObjectAnimator.ofFloat(mTabContainer, View.ALPHA, 0f, 1f)
        );
        // The overshoot interpolator carries the scale slightly past 1 before settling at 1, which
        // gives the pop.
        animatorSet.setInterpolator(new OvershootInterpolator());

        animatorSet.start();
    }

    public static void animateTranslation(View mPane) {
        // The pane starts one full screen height below its resting place and slides up over the
        // default duration.
        int height = GlobalApplication.getAppContext().getResources().getDisplayMetrics().heightPixels;
        if (!mPane.isShown()) {
            mPane.setVisibility(View.VISIBLE);
        }

        Animator animator = ObjectAnimator.ofFloat(mPane, View.TRANSLATION_Y, height, 0);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.start();
    }

    public static void animateSlotResult(View mSlotResult) {
        // getHeight() / 4 is integer division before conversion: a 130px view gives 32, not 32.5,
        // and before layout the height is 0, so nothing moves.
        float dist = mSlotResult.getHeight() / 4;
        ObjectAnimator.ofFloat(mSlotResult, View.TRANSLATION_Y,
                0f, dist, -dist, 0f).start();
    }

    public static void animateTabCheck(View tab) {
        // Uses the same integer division: a 90px tab dips 45px, returns, then bounces 15px (dist /
        // 3 in float) before resting at 0.
        float dist = tab.getHeight() / 2;
        Animator animator = ObjectAnimator.ofFloat(tab, View.TRANSLATION_Y,
                0f, dist, 0f, dist / 3, 0f);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.start();
    }
}
