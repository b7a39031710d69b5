package mob.exchange.tech.conn.models.single_event

/**
 * Custom event that transfers boolean value once
 */
class Action(val value: Boolean) {
    private var valueIsHandled = false
    /**
     * return once transferred value or false if value is transferred
     */
    val once: Boolean get() {
        // The first call returns value and marks it handled; every later call returns false, even
        // when value was true.
        return when {
            valueIsHandled -> false
            else -> {
                valueIsHandled = true
                value
            }
        }
    }
}
