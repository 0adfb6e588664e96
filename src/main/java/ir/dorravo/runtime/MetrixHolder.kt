package ir.dorravo.runtime

import android.content.Context
import ir.dorravo.di.MetrixComponent

object MetrixHolder {
    internal var component: MetrixComponent? = null

    /** The SDK's start, called from the app's Application.onCreate. */
    @JvmStatic
    fun initialize(context: Context) {
        component = MetrixComponent(context.applicationContext).also { it.start() }
    }
}
