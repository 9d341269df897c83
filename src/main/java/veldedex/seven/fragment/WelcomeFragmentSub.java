/*
 * Builds an onboarding screen in which six icons burst out from the logo's position into a ring
 * while the logo fades in and shrinks from double size. The logo's top margin is 20% of the
 * display height, and the ring radius is 30% of the display width. Each icon is added with the
 * logo's LayoutParams instance, so it starts on top of the logo and then translates outward to its
 * angle. All animators play together for 1000 ms, and the next-step button reports to the host
 * through FragmentCallback.
 */
package veldedex.seven.fragment;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import veldedex.seven.R;

import java.util.ArrayList;

public class WelcomeFragmentSub extends Fragment {
    /**
     * Together with ANGLE_OFFSET, this places icon i at 30 + 60·i degrees, giving 30, 90, 150,
     * 210, 270 and 330 degrees, evenly spaced around the full circle.
     */
    private static final float ANGLE_MULTIPLIER = 60f;
    private static final float ANGLE_OFFSET = 30f;

    private FragmentCallback fragmentCallback;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.fragmentCallback = (FragmentCallback) context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_welcome_sub, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        Point point = new Point();
        // Fills point with the display width (x) and height (y) in pixels.
        getActivity().getWindowManager().getDefaultDisplay().getSize(point);

        final float offSetY = point.y * 0.2f;
        RelativeLayout relativeLayout = (RelativeLayout) view.findViewById(R.id.fragment_welcome_sub_root);
        ImageView logo = (ImageView) view.findViewById(R.id.fragment_welcome_sub_logo);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) logo.getLayoutParams();
        // Changes the logo's own params object, which the loop below then shares with every icon.
        layoutParams.setMargins(0, (int) offSetY, 0, 0);
        TextView text = (TextView) view.findViewById(R.id.fragment_welcome_sub_text);

        ArrayList<Animator> animators = new ArrayList<>();
        animators.add(ObjectAnimator.ofFloat(logo, View.ALPHA, 0, 1));
        animators.add(ObjectAnimator.ofFloat(logo, View.SCALE_X, 2, 1));
        animators.add(ObjectAnimator.ofFloat(logo, View.SCALE_Y, 2, 1));
        // For a 1080-pixel-wide display, the radius is 324 pixels.
        final float radius = point.x * 0.3f;

        for (int i = 0; i < 6; i += 1) {
            ImageView imageView = new ImageView(getContext());
            // Adding with the logo's params makes each icon use the same margins and rules, so
            // every icon starts at the logo's place.
            relativeLayout.addView(imageView, layoutParams);

            // The case order decides which drawable lands at which angle; case 0 sits at 30
            // degrees.
            switch (i) {
                case 0:
                    imageView.setImageResource(R.drawable.img_icons_game_onboarding2);
                    break;
                case 1:
                    imageView.setImageResource(R.drawable.img_icons_cafe_onboarding2);
                    break;
                case 2:
                    imageView.setImageResource(R.drawable.img_icons_preorder_onboarding2);
                    break;
                case 3:
                    imageView.setImageResource(R.drawable.img_icons_promote_onboarding2);
                    break;
                case 4:
                    imageView.setImageResource(R.drawable.img_icons_my7_onboarding2);
                    break;
                case 5:
                    imageView.setImageResource(R.drawable.img_icons_store_onboarding2);
                    break;
            }

            final float angle = ANGLE_OFFSET + ANGLE_MULTIPLIER * i;
            animators.add(ObjectAnimator.ofFloat(imageView, View.ALPHA, 0, 1));
            // The Y value is negated because screen Y grows downward, so a positive sine moves the
            // icon up. For i = 0 with a radius of 324, the target is about (280.6, -162).
            animators.add(ObjectAnimator.ofFloat(imageView, View.TRANSLATION_X, 0, (float) Math.cos(Math.toRadians(angle)) * radius));
            animators.add(ObjectAnimator.ofFloat(imageView, View.TRANSLATION_Y, 0, -radius *(float) Math.sin(Math.toRadians(angle))));
        }

        // Moves the text up by a quarter of the display height.
        text.setTranslationY(-point.y * 0.25f);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(animators);
        // The set's duration applies to every child, so the logo and all six icons finish together
        // after 1000 ms.
        animatorSet.setDuration(1000);
        animatorSet.start();

        view.findViewById(R.id.fragment_welcome_sub_next_step).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragmentCallback.onThirdStep();
            }
        });
    }

    /**
     * The host activity must implement this, because onAttach casts the context to it.
     */
    public interface FragmentCallback {
        void onThirdStep();
    }
}
