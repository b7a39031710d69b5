package mob.exchange.tech.conn.utils.condition

abstract class Condition {

    private var nextCondition: Condition? = null

    // Links the next condition and returns it, so further conditions are appended to the chain
    operator fun plus(condition: Condition): Condition {
        nextCondition = condition
        return condition
    }

    /**
     * The last condition in the chain has no successor, so it returns true.
     */
    open fun checkNext(): Boolean {
        return nextCondition?.check() ?: true
    }

    abstract fun check(): Boolean
}
