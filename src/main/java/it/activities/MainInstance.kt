package it.activities

import android.content.Context

/**
 * Keeps the application context, which PrivodexApplication hands over at start, for the code
 * that has no context of its own (Constant).
 */
object MainInstance {
    private lateinit var context: Context

    fun setInstance(context: Context) {
        this.context = context
    }

    fun getInstance(): Context = context
}
