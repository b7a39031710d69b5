/*
 * Holds optional MA, EMA and bb values, each null by default.
 */
package mob.exchange.tech.conn.fragments.detail

data class TopBarDataModel(
    val MA: Float? = null,
    val EMA: Float? = null,
    val bb: List<Float>? = null
)
