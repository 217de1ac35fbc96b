package com.syrirel.detection;

import a.h.l.v;
import a.h.l.z;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.Snackbar;

/**
 * Moves the attached view up while a Snackbar is shown, so the Snackbar does not cover it.
 */
public class MoveUpBehavior extends CoordinatorLayout.c_2<View> {

    public MoveUpBehavior() {
    }

    public MoveUpBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean a(CoordinatorLayout parent, View child, View dependency) {
        return dependency instanceof Snackbar.SnackbarLayout;
    }

    @Override
    public boolean b(CoordinatorLayout parent, View child, View dependency) {
        // The result is clamped to at most 0, so the child only ever moves up and never below its
        // resting place.
        float translationY = Math.min(0, v.s(dependency)
                - dependency.getHeight());
        v.b(child, translationY);
        return true;
    }

    @Override
    public void c(CoordinatorLayout parent, View child, View dependency) {
        z animator = v.a(child);
        // When the Snackbar goes away, the child animates back to translation 0.
        animator.b(0f);
        animator.c();
    }
}
