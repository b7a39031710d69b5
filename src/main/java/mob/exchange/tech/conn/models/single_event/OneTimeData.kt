package mob.exchange.tech.conn.models.single_event

/**
 * Custom event that transfers data only once
 */
class OneTimeData<out T>(val value: T) {
    private var valueIsHandled = false

    /**
     * getter for non handled event
     */
    val once: T?
        get() {
            // Yields value on the first read only and null afterwards, so a null T cannot be told
            // apart from an already handled event.
            return when {
                valueIsHandled -> null
                else -> {
                    valueIsHandled = true
                    value
                }
            }
        }

    /**
     * executor of action
     */
    fun doOnce(action:(T)->Unit){
        // Reading once marks the event handled, so action runs at most once and never when value
        // is null.
        once?.let { action.invoke(it) }
    }


}
