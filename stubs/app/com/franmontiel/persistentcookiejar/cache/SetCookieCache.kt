/* STAND-IN for PersistentCookieJar's in-memory cookie set: one cookie per name, domain and path. */
package com.franmontiel.persistentcookiejar.cache

import okhttp3.Cookie

class SetCookieCache {
    private val cookies = LinkedHashMap<String, Cookie>()

    private fun keyOf(cookie: Cookie) = "${cookie.name}|${cookie.domain}|${cookie.path}"

    fun addAll(newCookies: Collection<Cookie>) = newCookies.forEach { cookies[keyOf(it)] = it }

    fun removeAll(old: Collection<Cookie>) = old.forEach { cookies.remove(keyOf(it)) }

    fun all(): List<Cookie> = cookies.values.toList()
}
