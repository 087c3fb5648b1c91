package io.element.android.libraries.androidutils.hash

import java.security.MessageDigest

/** The SHA-256 digest of this String's UTF-8 bytes, in lowercase hex. */
fun String.hash(): String = MessageDigest.getInstance("SHA-256")
    .digest(toByteArray())
    .joinToString("") { "%02x".format(it) }
