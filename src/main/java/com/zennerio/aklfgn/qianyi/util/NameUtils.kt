/*
 * Gives a fresh random UUID string, for names unlikely to collide.
 */
package com.zennerio.aklfgn.qianyi.util

import java.util.UUID

object NameUtils {

    fun getRandomName() = UUID.randomUUID().toString()
}
