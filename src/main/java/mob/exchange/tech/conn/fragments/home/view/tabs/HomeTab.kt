/*
 * Defines the four home screen market list tabs; each supplies its own title, read from string
 * resources except FAVS, which returns a fixed literal.
 */
package mob.exchange.tech.conn.fragments.home.view.tabs

import android.content.Context
import mob.exchange.tech.conn.R

enum class HomeTab {
    VOL_24H {
        override fun getTitle(context: Context): String {
            return context.getString(R.string.top_vol24)
        }
    },
    GAINERS {
        override fun getTitle(context: Context): String {
            return context.getString(R.string.gainers)
        }
    },
    LOSERS {
        override fun getTitle(context: Context): String {
            return context.getString(R.string.losers)
        }
    },
    FAVS {
        override fun getTitle(context: Context): String {
            return "FAVS"
        }
    };

    /**
     * The enum constant's name, not this title, is what HomeTabFragment stores in its arguments to
     * identify a tab.
     */
    abstract fun getTitle(context: Context): String
}
