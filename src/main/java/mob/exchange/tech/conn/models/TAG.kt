/*
 * Code reads and writes with tag, not the constant name. Changing a tag string means values saved
 * under the old string are no longer found.
 */
package mob.exchange.tech.conn.models

/**
 * Keys shared by Hawk storage, fragment arguments and log tags; tag is the stored or passed key.
 */
enum class TAG(val tag: String) {
    UUID("uuid"),
    PUBLIC_KEY("public_key"),
    PRIVATE_KEY("private_key"),
    TOUCH_ID_KEY("touch_id"),
    TIME_API_KEY_CREATION("time_api_key_creation"),
    EMAIL("email"),
    PASSWORD("password"),
    TOKEN("token"),
    SESSION("session"),
    RESET_EMAIL("reset_email"),
    ERROR("error"),
    SYMBOL("symbol"),
    PERIOD("period"),
    PARENT("parent"),
    PIN_ENABLED("pin_enabled"),
    PIN_REQUEST("pin_request")
}
