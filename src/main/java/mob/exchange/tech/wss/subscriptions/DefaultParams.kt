/*
 * A single shared Params value that carries no fields.
 */
package mob.exchange.tech.wss.subscriptions

object DefaultParams : Params
