/*
 * Marker interface with no members, so implementers share a common type.
 */
package mob.exchange.tech.conn.models.rpc.params

interface ChartData
