/*
 * Holds three optional ways to animate a navigation step, all null by default.
 */
package mob.exchange.tech.conn.utils.navigation.animation

data class Animation(val transition: Int? = null,
                     val custom: ArrayList<Int>? = null,
                     val shared: SharedAnimation? = null)
