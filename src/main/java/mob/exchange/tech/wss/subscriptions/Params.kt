/*
 * A marker interface with no members; any implementing type can serve as Subscription params.
 */
package mob.exchange.tech.wss.subscriptions

interface Params
