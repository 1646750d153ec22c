/*
 * A Consumer that stops or starts each ObjectAnimator passed to it.
 */
package app.ui;

import android.animation.ObjectAnimator;

import java.util.function.Consumer;

/**
 * Kind 0 cancels the animator and any other kind starts it; input that is not an animator fails
 * the cast.
 */
@SuppressWarnings("all") public final class AnimatorConsumer implements Consumer { public final int kind; public AnimatorConsumer(int k) { kind = k; } @Override public final void accept(Object v) { switch(kind){ case 0: ((ObjectAnimator) v).cancel(); break; default: ((ObjectAnimator) v).start();}} }
