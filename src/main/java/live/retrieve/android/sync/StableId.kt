/*
 * Builds repeatable ids by SHA-1 hashing the parts joined with "|".
 */
package live.retrieve.android.sync

import java.security.MessageDigest

/** Стабильный id факта — одинаковые части дают одинаковый id. */
object StableId {
    fun of(prefix: String, vararg parts: Any): String {
        val md = MessageDigest.getInstance("SHA-1")
        val raw = md.digest(parts.joinToString("|").toByteArray(Charsets.UTF_8))
        // Ten digest bytes give 20 lowercase hex characters, so prefix "x" yields "x_" followed by
        // 20 characters.
        val hex = raw.take(10).joinToString("") { "%02x".format(it) }
        return "${prefix}_$hex"
    }
}
