package mob.exchange.tech.conn.utils

/**
 *  Model to handle server/client response errors
 */
data class Error(val code: Int, val description: String, val message: String)
