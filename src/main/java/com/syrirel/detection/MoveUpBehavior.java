/*
 * Keeps the view it is attached to from being covered by a Snackbar in a CoordinatorLayout. While
 * a SnackbarLayout is present, the view is lifted by the part of the snackbar that is on screen;
 * when the snackbar is removed, it animates back to zero translation.
 */
package com.syrirel.detection;

import androidx.core.view.ViewCompat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.Snackbar;

public class MoveUpBehavior extends CoordinatorLayout.Behavior<View> {

    public MoveUpBehavior() {
    }

    public MoveUpBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        return dependency instanceof Snackbar.SnackbarLayout;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        // Example: a 48 px snackbar fully shown (translation 0) gives min(0, 0 - 48) = -48,
        // lifting the child 48 px; halfway in (translation 24) gives -24. Math.min keeps the child
        // from ever moving down.
        float translationY = Math.min(0, ViewCompat.getTranslationY(dependency)
                - dependency.getHeight());
        ViewCompat.setTranslationY(child, translationY);
        return true;
    }

    @Override
    public void onDependentViewRemoved(CoordinatorLayout parent, View child, View dependency) {
        ViewCompat.animate(child).translationY(0f).start();
    }
}
