/*
 * Builds the chain of checks that decides whether the rate-us prompt may appear: login, then
 * elapsed time, then session count, run from the returned head. The first showing uses two days
 * and five sessions; later showings use five days and fifteen.
 */
package mob.exchange.tech.conn.utils.condition

import mob.exchange.tech.conn.models.prefs.PreferencesManager

class RateUsConditionFactory {

    companion object {
        fun createRateUsConditions(prefs: PreferencesManager): Condition {
            return if (prefs.firstRateUsShow) {
                createFirstTimeConditionChain(prefs)
            } else {
                createRepeatedConditionChain(prefs)
            }
        }

        private fun createFirstTimeConditionChain(prefs: PreferencesManager): Condition {
            val condition: Condition = CheckAuthorized()
            // plus returns its argument, so the second plus links the session check after the time
            // check rather than replacing it; the head is returned, not plus's result.
            condition.plus(CheckTimeLimitExceeded(
                    prefs, CheckTimeLimitExceeded.SHORT_TIME_PERIOD))
                    .plus(CheckLimitSessionExceeded(prefs, CheckLimitSessionExceeded.SHORT_SESSION))
            return condition
        }

        private fun createRepeatedConditionChain(prefs: PreferencesManager): Condition {
            val condition: Condition = CheckAuthorized()
            condition.plus(CheckTimeLimitExceeded(
                    prefs, CheckTimeLimitExceeded.LONG_TIME_PERIOD))
                .plus(CheckLimitSessionExceeded(prefs, CheckLimitSessionExceeded.LONG_SESSION))
            return condition
        }
    }
}
