// Stands in for support-v4's AnimatorCompatHelper (dropped in 26.1.0), which RecyclerView 25.3.1's DefaultItemAnimator calls.
package android.support.v4.animation;

import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.view.View;

public final class AnimatorCompatHelper {
    private static TimeInterpolator defaultInterpolator;

    /** Puts the view's animator back on the default interpolator. */
    public static void clearInterpolator(View view) {
        if (defaultInterpolator == null) defaultInterpolator = new ValueAnimator().getInterpolator();
        view.animate().setInterpolator(defaultInterpolator);
    }
}
