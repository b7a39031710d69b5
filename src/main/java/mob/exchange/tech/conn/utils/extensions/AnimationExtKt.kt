/*
 * Registers an Animator listener built from up to four lambdas, each a no-op by default, and
 * returns it so it can be removed later; the inner addListener call resolves to Animator's own
 * method, not this extension.
 */
package mob.exchange.tech.conn.utils.extensions

import android.animation.Animator

/**
 * Allows to attach callbacks to an animator.
 */
fun Animator.addListener(
    onEnd: (Animator) -> Unit = {},
    onStart: (Animator) -> Unit = {},
    onCancel: (Animator) -> Unit = {},
    onRepeat: (Animator) -> Unit = {}
) = object : Animator.AnimatorListener {
    override fun onAnimationRepeat(animation: Animator) = onRepeat(animation)
    override fun onAnimationEnd(animation: Animator) = onEnd(animation)
    override fun onAnimationCancel(animation: Animator) = onCancel(animation)
    override fun onAnimationStart(animation: Animator) = onStart(animation)
}.also { listener -> addListener(listener) }
