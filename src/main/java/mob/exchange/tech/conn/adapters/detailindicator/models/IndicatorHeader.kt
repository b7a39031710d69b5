package mob.exchange.tech.conn.adapters.detailindicator.models

/**
 * Indicator item used only to draw a section title, so it takes a single parameter.
 */
class IndicatorHeader(title: String) : Indicator(title)
