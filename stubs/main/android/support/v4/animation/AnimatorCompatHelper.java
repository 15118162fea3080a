// Stands in for support-compat 25's AnimatorCompatHelper (dropped in the served 26.1.0), which the served
// RecyclerView 25.3.1's DefaultItemAnimator calls: only the member it uses.
package android.support.v4.animation;

import android.animation.ValueAnimator;
import android.view.View;

public final class AnimatorCompatHelper {
    private AnimatorCompatHelper() {}

    /** Puts back the default interpolator of the view's animator. */
    public static void clearInterpolator(View view) {
        view.animate().setInterpolator(new ValueAnimator().getInterpolator());
    }
}
