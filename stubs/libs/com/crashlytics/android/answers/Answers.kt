// Stand-in for Crashlytics Answers (not served here): events and their attributes only go to
// the log.
package com.crashlytics.android.answers

import android.util.Log

/** An event with attributes; put... calls chain and return the event's own type. */
abstract class AnswersEvent<T : AnswersEvent<T>>(private val eventName: String) {
    private val attributes = LinkedHashMap<String, Any>()

    fun putCustomAttribute(key: String, value: String): T = put(key, value)

    protected fun put(key: String, value: Any): T {
        attributes[key] = value
        @Suppress("UNCHECKED_CAST")
        return this as T
    }

    override fun toString() = "$eventName $attributes"
}

class LoginEvent : AnswersEvent<LoginEvent>("Login") {
    fun putMethod(method: String) = put("method", method)

    fun putSuccess(success: Boolean) = put("success", success)
}

class PurchaseEvent : AnswersEvent<PurchaseEvent>("Purchase") {
    fun putItemId(itemId: String) = put("itemId", itemId)

    fun putSuccess(success: Boolean) = put("success", success)
}

class CustomEvent(name: String) : AnswersEvent<CustomEvent>(name)

class Answers private constructor() {
    fun logLogin(event: LoginEvent) = log(event)

    fun logPurchase(event: PurchaseEvent) = log(event)

    fun logCustom(event: CustomEvent) = log(event)

    private fun log(event: AnswersEvent<*>) {
        Log.i("Answers", event.toString())
    }

    companion object {
        private val instance = Answers()

        @JvmStatic
        fun getInstance() = instance
    }
}
