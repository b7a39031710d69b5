/*
 * Keeps one app-wide navigator over several separate back stacks, called flows, each held by a
 * NavigationRootFragment in one container of the attached activity. flowStack records the order in
 * which flows were activated, and its last entry is the current flow. setVisibleFlow shows the
 * current flow's root and hides the other roots. Every public navigation call returns early until
 * attach has run and sets isAttached. Calls switch the active flow when needed, pass the work to
 * the current root fragment, then log the state, while a lifecycle callback reports the active
 * flow again when one of its fragments resumes.
 */
package mob.exchange.tech.conn.utils.navigation

import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import java.util.EnumMap
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.utils.navigation.animation.Animation
import mob.exchange.tech.conn.utils.navigation.flow.FlowTag
import mob.exchange.tech.conn.utils.navigation.flow.getFlowTag
import mob.exchange.tech.conn.utils.navigation.listeners.ActiveFlowListener

/**
 * Time window in milliseconds in which a second exit press finishes the activity.
 */
private const val DOUBLE_TAP_EXIT_DELAY = 2000L

object Navigation {

    /**
     * Reused across attaches, so attach unregisters it before registering it again, which keeps
     * the callbacks from firing twice on the same manager.
     */
    private val fragmentLifeCycleListener = FragmentLifecycleListener()

    /**
     * One root per tag: a later root with the same tag overwrites the earlier entry.
     */
    private val flows = EnumMap<FlowTag, NavigationRootFragment>(FlowTag::class.java)
    /**
     * Holds no duplicates, and its last element is the current flow. When it is empty there is no
     * current flow and getCurrentRootFragment returns null.
     */
    private val flowStack = ArrayList<FlowTag>()

    var isAttached = false
        private set

    private var activity: AppCompatActivity? = null
    private var fragmentManager: FragmentManager? = null
    /**
     * Parent view id that initFlows uses when it adds the root fragments.
     */
    private var container: Int = 0

    /**
     * Time of the last exit press that did not finish the activity; 0 means no press is pending.
     */
    private var lastTimeExitTap = 0L

    private var flowListener: ActiveFlowListener? = null

    /**
     * Null when the stack is empty or when no root is registered for the top tag, for example
     * after attach rebuilt flows without that tag.
     */
    fun getCurrentRootFragment() = flowStack.lastOrNull()?.let { flow ->
        flows[flow]
    }

    fun getCurrentFragment() = getCurrentRootFragment()?.getCurrentFragment()

    /**
     * Falls back to 0 when there is no current root or its count is null.
     */
    fun getFragmentCount(): Int {
        return getCurrentRootFragment()?.fragmentsCount ?: 0
    }

    /**
     * A new Toast is built on each read, and the value is null while no activity is attached.
     */
    private val exitToast
        get() = activity?.let {
            Toast.makeText(it, R.string.exit_confirmation, Toast.LENGTH_LONG)
        }

    /**
     * Rebuilds the flow map from root fragments already in the manager, such as ones restored
     * after recreation, while flowStack is left unchanged. A pending doOnAttach action runs at the
     * end.
     */
    fun attach(activity: AppCompatActivity, container: Int) {
        this.activity = activity
        fragmentManager = activity.supportFragmentManager
        this.container = container
        fragmentManager?.unregisterFragmentLifecycleCallbacks(fragmentLifeCycleListener)
        // The true flag also sends callbacks for child fragments nested inside the roots.
        fragmentManager?.registerFragmentLifecycleCallbacks(fragmentLifeCycleListener, true)
        flows.clear()
        fragmentManager?.fragments?.forEach {
            if (it is NavigationRootFragment) {
                flows[it.flowTag] = it
            }
        }
        logCurrentFlowFragments()
        isAttached = true
        onAttach?.invoke()
    }

    /**
     * State is cleared only when the detaching activity is the attached one, but isAttached
     * becomes false in either case. flowStack is not cleared.
     */
    fun detach(detachedActivity: AppCompatActivity) {
        if (detachedActivity == activity) {
            activity = null
            fragmentManager?.unregisterFragmentLifecycleCallbacks(fragmentLifeCycleListener)
            fragmentManager = null
            flows.clear()
            unsubscribeFromFlowListener()
        }
        isAttached = false
    }


    /**
     * Holds at most one pending action, so a second doOnAttach before attach replaces the first.
     */
    private var onAttach: (() -> Unit)? = null

    /**
     * Runs the action at once when attached. Otherwise it stores a wrapper that clears itself, so
     * the action runs on the next attach only.
     */
    fun doOnAttach(action: () -> Unit) {
        if (isAttached) {
            action.invoke()
        } else {
            onAttach = {
                action.invoke()
                onAttach = null
            }
        }
    }

    //Переприсоединяет корневые фрагменты потоков вместе с их верхними фрагментами
    fun reattachTopFragments() {
        if (!isAttached) return

        // Each root first reattaches its own top fragments, then is detached and attached in the
        // same transaction, which rebuilds its view. commit is asynchronous.
        fragmentManager?.beginTransaction()?.let { transaction ->
            fragmentManager?.fragments?.filterIsInstance<NavigationRootFragment>()
                ?.forEach { rootFragment ->
                    rootFragment.reattachTopFragments()
                    transaction.detach(rootFragment)
                    transaction.attach(rootFragment)
                }
            transaction.commit()
        }
    }

    /**
     * Counts every fragment in the manager, not only the roots, and returns null while detached.
     */
    fun addedFlowsCount() = fragmentManager?.fragments?.size

    /**
     * The listener is kept here for setVisibleFlow and on the lifecycle callback for resume
     * events.
     */
    fun subscribeToFlowListener(activeFlowListener: ActiveFlowListener) {
        this.flowListener = activeFlowListener
        fragmentLifeCycleListener.flowListener = activeFlowListener
    }

    fun unsubscribeFromFlowListener() {
        flowListener = null
        fragmentLifeCycleListener.flowListener = null
    }

    /**
     * Moves flow to the top of flowStack. For example, [A, B, C] with B becomes [A, C, B], and
     * with C it stays the same. Without firstFragment, an empty flow gets its initial screen. With
     * firstFragment, the flow is cleared and starts from that fragment.
     */
    fun setActiveFlow(flow: FlowTag, firstFragment: NavigationFragment? = null) {
        if (!isAttached) return

        if (flow !in flowStack) {
            flowStack.add(flow)
        } else if (flow in flowStack && flowStack.last() != flow) {
            // Removes the single existing entry so that add puts it at the end.
            flowStack.find { it == flow }?.let { flowStack.remove(it) }
            flowStack.add(flow)
        }

        if (firstFragment == null) {
            val count = getCurrentRootFragment()?.fragmentsCount
            // A null count does not start the first fragment.
            if (count != null && count == 0) {
                getCurrentRootFragment()?.initFirstFragment()
            }
        } else {
            getCurrentRootFragment()?.clear()
            getCurrentRootFragment()?.goForward(firstFragment)
        }
        setVisibleFlow(flow)
        logCurrentFlowFragments()
    }

    fun getActiveFlow() = getCurrentRootFragment()?.flowTag

    /**
     * Закрывает фрагменты текущего потока (первый экран — только если его можно удалить),
     * убирает текущий поток из стека потоков и активирует поток [flow].
     */
    fun replaceCurrentFlow(flow: FlowTag) {
        if (!isAttached) return

        // Loops once for each fragment counted at the start. The last remaining screen is popped
        // only if the root allows it. For example, with count 3 and a fixed first screen, there
        // are two pops and the third pass does nothing.
        getCurrentRootFragment()?.let { rootFragment ->
            val count = rootFragment.fragmentsCount ?: 0
            for (i in 0 until count) {
                if (rootFragment.fragmentsCount == 1) {
                    if (rootFragment.canRemoveFirstScreenOnGoBack()) {
                        rootFragment.goBack()
                    }
                } else {
                    rootFragment.goBack()
                }
            }
        }
        // Guards an empty stack. Dropping the current flow makes setActiveFlow append the new flow
        // after the previous one.
        if (flowStack.lastIndex != -1) {
            flowStack.removeAt(flowStack.lastIndex)
        }
        setActiveFlow(flow)
        logCurrentFlowFragments()
    }

    fun goForward(fragment: NavigationFragment, animation: Animation? = null) {
        if (!isAttached) return

        // Does nothing when there is no active flow.
        val flow = getActiveFlow() ?: return
        goForward(fragment, flow, animation)
    }

    fun goForward(fragment: NavigationFragment, flow: FlowTag, animation: Animation? = null) {
        if (!isAttached) return

        // Switching may first create the initial screen of an empty flow, and the fragment is then
        // pushed above it.
        if (getActiveFlow() != flow) setActiveFlow(flow)
        getCurrentRootFragment()?.goForward(fragment, animation)
        logCurrentFlowFragments()
    }

    fun replaceTop(fragment: NavigationFragment) {
        if (!isAttached) return

        val flow = getActiveFlow() ?: return
        replaceTop(fragment, flow)
    }

    fun replaceTop(fragment: NavigationFragment, flow: FlowTag) {
        if (!isAttached) return

        // For an inactive flow that is empty, the fragment becomes its first screen, because there
        // is no top to replace.
        if (getActiveFlow() != flow) {
            val stackCount = flows[flow]?.fragmentsCount ?: 0
            if (stackCount == 0) {
                setActiveFlow(flow, fragment)
                return
            }
            setActiveFlow(flow)
        }
        getCurrentRootFragment()?.replaceTop(fragment)
        logCurrentFlowFragments()
    }


    fun replaceMyself(fragment: NavigationFragment) {
        if (!isAttached) return

        val flow = getActiveFlow() ?: return
        replaceMyself(fragment, flow)
    }

    fun replaceMyself(fragment: NavigationFragment, flow: FlowTag) {
        if (!isAttached) return

        // Uses the fragment's own class as the target class.
        replaceWith(fragment, fragment.javaClass, flow)
    }

    fun replaceWith(fragment: NavigationFragment, targetClass: Class<*>) {
        if (!isAttached) return

        val flow = getActiveFlow() ?: return
        replaceWith(fragment, targetClass, flow)
    }

    fun replaceWith(fragment: NavigationFragment, targetClass: Class<*>, flow: FlowTag) {
        if (!isAttached) return

        if (getActiveFlow() != flow) {
            val stackCount = flows[flow]?.fragmentsCount ?: 0
            if (stackCount == 0) {
                setActiveFlow(flow, fragment)
                return
            }
            setActiveFlow(flow)
        }
        getCurrentRootFragment()?.replaceWith(fragment, targetClass)
        logCurrentFlowFragments()
    }

    /**
     * If the root refuses, nothing happens. With more than one screen, one is popped. With one
     * screen and a single flow, exit needs confirmation. With one screen and other flows, the
     * current flow is dropped and the previous flow is shown, so stack [A, B] becomes [A] with A
     * visible.
     */
    fun goBack() {
        if (!isAttached) return

        getCurrentRootFragment()?.let { rootFragment ->
            if (rootFragment.canGoBack) {
                if (rootFragment.fragmentsCount == 1) {
                    if (flowStack.size == 1) {
                        exitWithConfirmation()
                    } else {
                        if (rootFragment.canRemoveFirstScreenOnGoBack()) {
                            rootFragment.goBack()
                        }
                        navigationLog("GoBack").d("goBack, count: ${rootFragment.fragmentsCount}")
                        flowStack.removeAt(flowStack.lastIndex)
                        flowStack.lastOrNull()?.let { flow ->
                            setVisibleFlow(flow)
                        }
                    }
                } else {
                    navigationLog("GoBack").d("goBack")
                    rootFragment.goBack()
                }
            }
        }
        logCurrentFlowFragments()
    }

    /**
     * Searches only the active flow. Returns false when detached, when there is no active flow, or
     * when the root finds no match.
     */
    fun goBackTo(targetClass: Class<*>): Boolean {
        if (!isAttached) return false

        var result = false
        getActiveFlow()?.let { flow ->
            result = flows[flow]?.goBackTo(targetClass) ?: false
        }
        return result
    }

    /**
     * Removes the old flows, then registers the new roots by tag. commitNow adds them at once, so
     * later reads of the manager's fragments see them. flowStack stays empty until setActiveFlow
     * is called.
     */
    fun <F : NavigationRootFragment> initFlows(newFlows: ArrayList<F>) {
        removeFlows()
        newFlows.forEach {
            flows[it.flowTag] = it
        }
        fragmentManager?.beginTransaction()?.let { transaction ->
            flows.forEach {
                // EnumMap iterates in enum declaration order, so roots are added in that order
                // whatever the list order.
                transaction.add(this.container, it.value)
            }
            transaction.commitNow()
        }
    }

    /**
     * Clears the flow order, each root's own stack and the map, then removes every root fragment
     * from the manager at once.
     */
    fun removeFlows() {
        if (!isAttached) return

        flowStack.clear()
        flows.forEach { it.value.clear() }
        flows.clear()
        fragmentManager?.beginTransaction()?.let { transaction ->
            fragmentManager?.fragments
                ?.filterIsInstance<NavigationRootFragment>()
                ?.forEach { transaction.remove(it) }
            transaction.commitNow()
        }
    }

    fun checkFragmentIsCurrent(fragment: NavigationFragment): Boolean {
        return getCurrentFragment() == fragment
    }

    /**
     * Example: a press at 10000 shows the toast and records 10000. A press at 11500 is within
     * 2000, so it finishes the activity. A press at 12500 would instead show the toast again.
     */
    fun exitWithConfirmation() {
        if (!isAttached) return

        activity?.let {
            // A second back press within DOUBLE_TAP_EXIT_DELAY ms finishes the activity; otherwise
            // the toast is shown and the time of this press is recorded.
            if (System.currentTimeMillis() - lastTimeExitTap < DOUBLE_TAP_EXIT_DELAY) {
                lastTimeExitTap = 0
                activity?.finish()
                exitToast?.cancel()
            } else {
                exitToast?.show()
                lastTimeExitTap = System.currentTimeMillis()
            }
        }
    }

    /**
     * Changes only roots whose hidden state is wrong, then notifies the listener. The commit is
     * asynchronous.
     */
    private fun setVisibleFlow(flow: FlowTag) {
        navigationLog("SetVisibleFlow").d(flow.name)
        fragmentManager?.beginTransaction()?.let { transaction ->
            fragmentManager?.fragments
                ?.filterIsInstance<NavigationRootFragment>()
                ?.forEach {
                    if (it.flowTag != flow) {
                        if (!it.isHidden) transaction.hide(it)
                    } else {
                        if (it.isHidden) transaction.show(it)
                    }
                }
            transaction.commit()
        }
        flowListener?.activeFlowChanged(flow)
        logCurrentFlowFragments()
    }

    private fun logCurrentFlowFragments() {
        // Logs only when both a current root and a current fragment exist.
        getCurrentRootFragment()?.let { rootFragment ->
            getCurrentFragment()?.let { fragment ->
                navigationLog().d(
                    "%s, root: %s, fragment: %s, count: %s",
                    flowStack.lastOrNull(),
                    rootFragment.javaClass.simpleName,
                    fragment.javaClass.simpleName,
                    getFragmentCount()
                )
                val flowsStackLog = StringBuilder()
                // Builds entries of the form "[tag, count]" joined by ", ", in stack order.
                flowStack.forEachIndexed { index, flowTag ->
                    flowsStackLog.append("[$flowTag, ${flows[flowTag]?.fragmentsCount}]")
                    if (index != flowStack.lastIndex) {
                        flowsStackLog.append(", ")
                    }
                }
                navigationLog().d("flowStack: %s", flowsStackLog)

                // Flows that are not in the stack are logged after the stack entries.
                val allFlows = flows
                    .filter { !flowStack.contains(it.key) }
                    .toMutableMap()

                val allFlowsLog = StringBuilder(flowsStackLog)
                allFlowsLog.append(", ")
                allFlows.forEach {
                    allFlowsLog.append("[${it.key}, ${it.value.fragmentsCount}], ")
                }
                // Removes the trailing ", ". For example, "[A, 2], " with no other flows becomes
                // "[A, 2]".
                allFlowsLog.delete(allFlowsLog.length-2, allFlowsLog.length)

                navigationLog().d("all flows: %s", allFlowsLog)
            }
        }
    }

    private class FragmentLifecycleListener(
        var flowListener: ActiveFlowListener? = null,
    ) : FragmentManager.FragmentLifecycleCallbacks() {

        /**
         * When a resumed fragment belongs to the current flow, the listener is told again, for
         * example when the activity comes back to the foreground.
         */
        override fun onFragmentResumed(fm: FragmentManager, f: Fragment) {
            super.onFragmentResumed(fm, f)
            navigationLog("Resume").d(f.javaClass.simpleName)
            logCurrentFlowFragments()
            (f as? NavigationFragment)?.getFlowTag()?.let { flow ->
                if (flow == flowStack.lastOrNull()) {
                    flowListener?.activeFlowChanged(flow)
                }
            }
        }

        /**
         * Only logs; pausing does not change navigation state.
         */
        override fun onFragmentPaused(fm: FragmentManager, f: Fragment) {
            super.onFragmentPaused(fm, f)
            navigationLog("Pause").d(f.javaClass.simpleName)
            logCurrentFlowFragments()
        }
    }
}
