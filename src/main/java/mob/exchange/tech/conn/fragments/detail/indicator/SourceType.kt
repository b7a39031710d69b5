/*
 * Maps each source choice to a localized title by position: the string array resource
 * indicators_source_items is read as index-aligned with the enum's declaration order. Both caches
 * in the companion fill lazily on first use. getType and getTitle convert between the two sides
 * through a shared index.
 */
package mob.exchange.tech.conn.fragments.detail.indicator

import android.content.Context

import mob.exchange.tech.conn.R

enum class SourceType {
    OPEN,
    HIGH,
    LOW,
    CLOSE,
    HL2,
    HLC3,
    OHLC4;

    companion object {

        private var sources: Array<String>? = null
        private var values: Array<SourceType>? = null

        /**
         * Reloads the resource on every call and overwrites the cache, so later lookups use the
         * array loaded last.
         */
        fun getSources(context: Context): Array<String> {
            sources = context.resources.getStringArray(R.array.indicators_source_items)

            return sources!!
        }

        fun getType(context: Context, title: String) : SourceType {

            if (values == null) {
                values = values()
            }

            if (sources == null) {
                sources = getSources(context)
            }

            // A title's position picks the constant, e.g. the fourth array entry (index 3) maps to
            // CLOSE; an unknown title gives -1.
            val index = sources?.indexOf(title) ?: 0

            if (index == -1) {
                return OPEN
            }

            return values?.get(index) ?: OPEN
        }

        fun getTitle(context: Context, type: SourceType): String {
            if (values == null) {
                values = values()
            }

            if (sources == null) {
                sources = getSources(context)
            }

            // Reverse lookup: HL2 sits at index 4, so its title is the fifth array entry.
            val index = values?.indexOf(type) ?: 0

            if (index == -1) {
                return ""
            }

            return sources?.get(index) ?: ""
        }

        fun getTypeIndex(type: SourceType): Int {


            if (values == null) {
                values = values()
            }

            // Equals the declaration position, e.g. OHLC4 gives 6.
            return values?.indexOf(type) ?: 0
        }
    }

}
