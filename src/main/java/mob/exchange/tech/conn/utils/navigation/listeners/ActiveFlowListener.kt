/*
 * Callback receiving the flow that has just become active.
 */
package mob.exchange.tech.conn.utils.navigation.listeners

import mob.exchange.tech.conn.utils.navigation.flow.FlowTag

interface ActiveFlowListener {

    fun activeFlowChanged(newActiveFlow: FlowTag)

}
