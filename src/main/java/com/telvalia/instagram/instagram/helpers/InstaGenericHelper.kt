/*
 * Offers static helpers that build a random UUID string, with or without dashes, and pause the
 * current thread.
 */
package com.telvalia.instagram.instagram.helpers

import java.util.UUID

class InstaGenericHelper {

    companion object {
        fun generateUuid(dash: Boolean): String {
            var uuid: String = UUID.randomUUID().toString()
            if (!dash)
                uuid = uuid.replace("-".toRegex(), "")

            return uuid
        }

        fun randomWait(waitTime: Long? = null) {
            // With no argument the pause is drawn from 200 up to under 450 milliseconds.
            Thread.sleep(waitTime ?: (200 + Math.random() * 250).toLong())
        }
    }

}
