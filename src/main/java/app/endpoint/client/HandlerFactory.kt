/*
 * Function object returning a new Android Handler on each call.
 */
package app.endpoint.client

import android.os.Handler

object HandlerFactory : () -> Handler {
    override fun invoke() = Handler()
}
