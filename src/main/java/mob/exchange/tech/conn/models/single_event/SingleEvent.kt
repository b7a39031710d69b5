package mob.exchange.tech.conn.models.single_event

/**
 * Custom event that transfers data only once
 * @param value custom value of event
 */
@Deprecated("Use OneTimeData instead", ReplaceWith("OneTimeData()", "mob.exchange.tech.conn.models.single_event"))
open class SingleEvent<out T>(val value: T) {
    private var isHandled = false

    /**
     * getter for non handled event
     */
    val valueIfNotHandled: T? get() {
        // Same one-shot rule as OneTimeData: first call returns value, later calls return null.
        return when {
            isHandled -> null
            else -> {
                isHandled = true
                value
            }
        }
    }
}
