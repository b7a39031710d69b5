/*
 * LoginApiResult case pairing two required non-null strings, private_key and public_key, with
 * value equality.
 */
package mob.exchange.tech.conn.models.auth.login

data class LoginApiKeys(
    val private_key: String,
    val public_key: String,
) : LoginApiResult()
