/*
 * Renders text, adding optional after a comma only when optional is non-empty.
 */
package mob.exchange.tech.conn.views

data class Hint(
    val text: String,
    val optional: String? = null
) {
    private fun hasOptional(): Boolean = !optional.isNullOrEmpty()

    override fun toString(): String = if (hasOptional()) "$text, $optional" else text
}
