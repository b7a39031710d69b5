/*
 * Hosts one navigation flow as a stack of NavigationFragment screens in its child FragmentManager.
 * goForward shows a screen and records a back stack entry named after the screen class's simple
 * name. replaceWith and goBackTo later search for that name. goBack, goBackTo and clear only pop
 * entries, while replaceTop and replaceWith pop and then push through goForward. Every action does
 * nothing while the root is not added, because the manager getter then returns null.
 */
package mob.exchange.tech.conn.utils.navigation

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import mob.exchange.tech.conn.utils.navigation.animation.Animation
import mob.exchange.tech.conn.utils.navigation.flow.FlowTag
import mob.exchange.tech.conn.utils.navigation.flow.setFlowTag
import mob.exchange.tech.conn.utils.navigation.listeners.VisibilityListener

abstract class NavigationRootFragment : Fragment(), VisibilityListener {

    abstract val container: Int
    abstract val firstFragment: NavigationFragment?
    open fun canRemoveFirstScreenOnGoBack(): Boolean = false

    abstract val flowTag: FlowTag

    /**
     * Index 0 of the child fragment list, cast to NavigationFragment; null if the root is not
     * added or that fragment is another type.
     */
    fun getCurrentFragment(): NavigationFragment? =
        attachedFragmentManager?.fragments?.getOrNull(0) as? NavigationFragment

    /**
     * True when there is no current screen.
     */
    val canGoBack: Boolean
        get() = getCurrentFragment()?.canGoBack() ?: true

    val fragmentsCount: Int? get() = attachedFragmentManager?.backStackEntryCount

    private val attachedFragmentManager: FragmentManager?
        get() = if (isAdded) childFragmentManager else null

    /**
     * Does nothing when firstFragment is null; call it once the root is added, or the transaction
     * is skipped.
     */
    fun initFirstFragment() {
        firstFragment?.let { goForward(it) }
    }

    fun goForward(fragment: NavigationFragment, animation: Animation? = null) {
        navigationLog("GoForward").d("root: %s, fragment: %s", this::class.java.simpleName, fragment::class.java.simpleName)
        // Stamps the root's flowTag on the screen before it is shown.
        fragment.setFlowTag(flowTag)
        attachedFragmentManager?.beginTransaction()?.let { transaction ->
            animation?.transition?.let { transaction.setTransition(it) }
            when (val anim = animation?.custom) {
                null -> Unit
                else -> when (anim.size) {
                    2 -> transaction.setCustomAnimations(anim[0], anim[1])
                    4 -> transaction.setCustomAnimations(anim[0], anim[1], anim[2], anim[3])
                    else -> Unit
                }
            }
            animation?.shared?.let {
                transaction.setReorderingAllowed(it.reorder)
                // Views and names are paired by index, so names needs at least as many items as
                // views.
                it.views.forEachIndexed { idx, v -> transaction.addSharedElement(v, it.names[idx]) }
            }
            transaction
                .replace(container, fragment)
                .addToBackStack(fragment::class.java.simpleName)
                .commit()
        }
    }

    fun replaceTop(fragment: NavigationFragment) {
        navigationLog("ReplaceTop").d("root: %s, fragment: %s", this::class.java.simpleName, fragment::class.java.simpleName)
        attachedFragmentManager?.popBackStack()
        goForward(fragment)
    }

    fun replaceWith(fragment: NavigationFragment, targetClass: Class<*>) {
        navigationLog("ReplaceWith").d(
            "root: %s, fragment: %s, targetClass: %s",
            this::class.java.simpleName,
            fragment::class.java.simpleName,
            targetClass.simpleName
        )
        // Pops down to and including the newest entry with that class's name, then pushes the new
        // screen; if no entry matches, nothing is popped.
        attachedFragmentManager?.popBackStack(targetClass.simpleName, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        goForward(fragment)
    }

    fun goBack() {
        attachedFragmentManager?.popBackStack()
    }

    fun goBackTo(targetClass: Class<*>): Boolean {
        val target = targetClass.simpleName
        attachedFragmentManager?.let { fm ->
            val fromIdx = 0
            // Scans from the bottom of the stack. Flag 0 pops the entries above the match and
            // keeps the match itself, so it becomes the top. Returns false when no entry matches
            // or the root is not added.
            for (idx in fromIdx until fm.backStackEntryCount) {
                if (attachedFragmentManager?.getBackStackEntryAt(idx)?.name == target) {
                    attachedFragmentManager?.popBackStack(target, 0)
                    return true
                }
            }
        }
        return false
    }

    fun clear() {
        // The count is read once; each popBackStack call queues one pop, so n calls remove all n
        // entries.
        for (i in 0 until (attachedFragmentManager?.backStackEntryCount ?: 0)) {
            attachedFragmentManager?.popBackStack()
        }
    }

    /**
     * Пересоздаёт текущий фрагмент через detach/attach
     */
    fun reattachTopFragments() {
        // Detaching and attaching in one transaction destroys and recreates the current screen's
        // view while keeping the same fragment instance.
        attachedFragmentManager?.let { fm ->
            fm.beginTransaction()?.let { transaction ->
                getCurrentFragment()?.let { topFragment ->
                    transaction.detach(topFragment)
                    transaction.attach(topFragment)
                    transaction.commit()
                }
            }
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Hidden true becomes visible false for the current screen.
        onVisibilityChanged(!hidden)
    }

    override fun onVisibilityChanged(visible: Boolean) {
        // Skips the call when the screen already holds that state.
        if (getCurrentFragment()?.fragmentIsVisible != visible) {
            getCurrentFragment()?.onVisibilityChanged(visible)
        }
    }

}
