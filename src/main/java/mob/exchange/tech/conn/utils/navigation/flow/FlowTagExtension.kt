/*
 * Saves and reads a fragment's flow in its arguments bundle, as the enum ordinal under one key.
 */
package mob.exchange.tech.conn.utils.navigation.flow

import android.os.Bundle
import mob.exchange.tech.conn.utils.navigation.NavigationFragment

private const val FLOW_TAG_EXTRA = "flowTagExtra"

fun NavigationFragment.setFlowTag(flowTag: FlowTag) {
    // Creates the bundle first so the put below is not skipped.
    if (arguments == null) arguments = Bundle()
    arguments?.putInt(FLOW_TAG_EXTRA, flowTag.ordinal)
}

/**
 * Null only when there are no arguments; a bundle without the key yields ordinal 0, HOME.
 */
fun NavigationFragment.getFlowTag(): FlowTag? {
    return if (arguments != null) {
        val i = arguments!!.getInt(FLOW_TAG_EXTRA)
        FlowTag.values()[i]
    } else null
}
