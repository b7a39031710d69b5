/*
 * Lists the seven selectable UI languages, each pairing a short code with a display name read from
 * a string-array resource. LanguageHelper matches its stored code against shortName, and getFull
 * returns the name as resolved for the given context's resources.
 */
package mob.exchange.tech.conn.utils.language

import android.content.Context

import mob.exchange.tech.conn.R

/**
 * shortName is the code LanguageHelper saves and passes to Locale. Each constant reads a fixed
 * index of R.array.languages, so the array must keep the same order and hold at least seven items,
 * or getFull returns the wrong name or throws.
 */
enum class Language(val shortName: String){
    ENGLISH("en"){
        override fun getFull(context: Context) = context.resources.getStringArray(R.array.languages)[0]
    },
    PORTUGUESE("pt"){
        override fun getFull(context: Context) = context.resources.getStringArray(R.array.languages)[1]
    },
    INDONESIAN("in"){
        override fun getFull(context: Context) = context.resources.getStringArray(R.array.languages)[2]
    },
    SPANISH("es"){
        override fun getFull(context: Context) = context.resources.getStringArray(R.array.languages)[3]
    },
    KOREAN("ko"){
        override fun getFull(context: Context) = context.resources.getStringArray(R.array.languages)[4]
    },
    CHINESE("zh"){
        override fun getFull(context: Context) = context.resources.getStringArray(R.array.languages)[5]
    },
    RUSSIAN("ru"){
        override fun getFull(context: Context) = context.resources.getStringArray(R.array.languages)[6]
    },
    ;

    /**
     * The name is read from resources on every call, so it follows whatever locale the context
     * currently has.
     */
    abstract fun getFull(context: Context): String
}
