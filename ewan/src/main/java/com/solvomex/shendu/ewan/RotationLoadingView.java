/*
 * An ImageView that spins its own image in place as a loading indicator.
 */
package com.solvomex.shendu.ewan;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

/**
 * 加载动画：布局给出的图片在 startRotationAnimation 与 stopRotationAnimation 之间旋转
 */
public class RotationLoadingView extends ImageView {

    public RotationLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startRotationAnimation() {
        // Both pivots are 0.5 relative to the view itself, so the image turns about its own
        // centre.
        RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(1000);
        rotate.setRepeatCount(Animation.INFINITE);
        // A linear interpolator with the 1000 ms duration gives one steady turn per second, with
        // no slowdown where one repeat meets the next.
        rotate.setInterpolator(new LinearInterpolator());
        startAnimation(rotate);
    }

    public void stopRotationAnimation() {
        clearAnimation();
    }
}
