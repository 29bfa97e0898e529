package app.viewtarget

import android.view.View
import app.util.ViewUtils
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Tracks the request attached to a view and restarts or disposes it
 * when the view is attached to or detached from its window.
 */
internal class ViewTargetRequestManager(private val view: View) : View.OnAttachStateChangeListener {

    private var target: ViewTarget? = null
    private var job: Job? = null
    private var disposable: ViewRequestDisposable? = null
    private var attached: Boolean = false

    @Synchronized
    fun dispose() {
        job?.cancel()
        // Any earlier pending clear is cancelled so only one is queued. Main.immediate runs the
        // clear at once when already on the main thread.
        job = GlobalScope.launch(Dispatchers.Main.immediate) { setDisposable(null) }
        target = null
    }

    @Synchronized
    fun updateRequest(request: Deferred<ImageResult>): ViewTarget {
        val target = target
        // A target is reused only once per re-attach, because the flag is reset here. Otherwise a
        // new target replaces it.
        if (target != null && ViewUtils.isFrameworkAttachEnabled() && attached) {
            // Reuse the current target for a request restarted after the view was re-attached.
            attached = false
            target.updateRequest(request)
            return target
        }

        // Cancels a pending clear from dispose() so it cannot dispose the disposable set for this
        // new request.
        job?.cancel()
        job = null

        // Create a new target.
        val newTarget = ViewTarget(view, request)
        this.target = newTarget
        return newTarget
    }

    fun setDisposable(disposable: ViewRequestDisposable?) {
        // The previous disposable is always disposed. Passing null just disposes and clears it.
        this.disposable?.dispose()
        this.disposable = disposable
    }

    override fun onViewAttachedToWindow(v: View) {
        // With no disposable there is nothing to restart, and the attached flag stays unchanged.
        val disposable = disposable ?: return

        // Since the view is attached to a window, resume the request.
        attached = true
        disposable.restart()
    }

    override fun onViewDetachedFromWindow(v: View) {
        // Since the view has been detached from a window, cancel any in progress requests.
        disposable?.dispose()
    }
}
