/*
 * Reads the ISO country list once from a bundled asset file and keeps it in memory for later
 * calls. The JSON is parsed with Gson on the IO dispatcher and sorted by codeV2. If the read
 * fails, the result is empty, so the cache stays empty and the next call reads the asset again.
 * Callers get the cached list itself.
 */
package mob.exchange.tech.conn.repository.kyc.iso_country

import android.content.Context

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.lang.reflect.Type

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import mob.exchange.tech.conn.models.kyc.IsoCountry

class KycIsoCountryRepository(
    private val context: Context
) : IKycIsoCountryRepository {

    /**
     * An empty list means the countries are not loaded yet, or the last load found nothing.
     */
    private val isoList = arrayListOf<IsoCountry>()

    override suspend fun getIsoCountries(): List<IsoCountry> {
        if (isoList.isEmpty()) {
            val result = withContext(Dispatchers.IO) {
                readIsoCountries()
            }
            isoList.addAll(result)
        }
        return isoList
    }

    private fun readIsoCountries(): List<IsoCountry> {
        var reader: BufferedReader? = null
        return try {
            reader = BufferedReader(
                InputStreamReader(context.resources.assets.open("iso_countries.txt"))
            )
            val json = reader.readText()
            val type: Type = object : TypeToken<ArrayList<IsoCountry>>() {}.type
            val arrayList: ArrayList<IsoCountry> = Gson().fromJson(json, type)

            arrayList.sortedBy { it.codeV2 }
        } catch (e: IOException) {
            e.printStackTrace()
            emptyList()
        } finally {
            try {
                // Closing the BufferedReader also closes the asset stream it wraps.
                reader?.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
