// Stand-in for an outside library (w2.u_2) that no registry serves. It has only the two calls the
// SDK makes, at construction, whose failures the SDK swallows; it does nothing.
package w2

import android.content.Context

class u_2 private constructor(private val context: Context) {
    fun a() {}

    fun f() {}

    companion object {
        @JvmStatic
        fun d(context: Context): u_2 = u_2(context)
    }
}
