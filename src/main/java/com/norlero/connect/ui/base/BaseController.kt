package com.norlero.connect.ui.base

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.support.annotation.CallSuper
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.ControllerChangeHandler
import com.bluelinelabs.conductor.ControllerChangeType
import com.bluelinelabs.conductor.RestoreViewOnCreateController
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.FadeChangeHandler
import com.bluelinelabs.conductor.changehandler.HorizontalChangeHandler
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import kotlinx.android.extensions.LayoutContainer

/**
 * Base Controller subclass that implements boilerplate there are common to all controllers such as:
 *  * Transparent support for RxJava 2 Disposables
 *  * Transparent support for Android Extensions for View Binding
 *  * Hide the keyboard when changing screens
 */
abstract class BaseController(bundle: Bundle? = null) : RestoreViewOnCreateController(bundle), LayoutContainer {

    //region Rx Subscriptions

    /**
     * Used to hold disposables from tasks that should be cancelled when the controller's view is destroyed.
     *
     * Automatically disposed when a controller has its view destroyed and recreated once a new view is created.
     */
    var viewDisposables = CompositeDisposable()
        /**
         * Only onViewCreated replaces the container. A disposed CompositeDisposable disposes
         * anything later added to it, so callers should read the current value rather than keep a
         * reference.
         */
        private set

    //endregion

    //region Lifecycle overrides

    init {
        // Forward view creation to onViewCreated
        addLifecycleListener(object : Controller.LifecycleListener() {
            // Fires for every new view, including ones recreated after onDestroyView, which is
            // what re-arms viewDisposables.
            override fun postCreateView(controller: Controller, view: View) {
                onViewCreated(view)
            }
        })
    }

    /**
     * Called after the View is created
     */
    @CallSuper
    open fun onViewCreated(view: View) {
        // postCreateView runs only after onCreateView returns, so anything added in onCreateView
        // after a view was destroyed lands in the old, already disposed container and is disposed
        // at once. Subscribe from onViewCreated instead.
        if (viewDisposables.isDisposed) {
            // Reuse is impossible once disposed, so each new view gets a fresh container.
            viewDisposables = CompositeDisposable()
        }
    }

    /**
     * Disposes [viewDisposables] whenever the view is destroyed
     */
    @CallSuper
    override fun onDestroyView(view: View) {
        super.onDestroyView(view)
        // This runs after super, so subscriptions are still live while the superclass tears down
        // the view.
        viewDisposables.dispose()
    }

    /**
     * Hides the keyboard when the controller's view is dismissed.
     */
    override fun onChangeStarted(handler: ControllerChangeHandler, type: ControllerChangeType) {
        super.onChangeStarted(handler, type)

        // Only exiting changes (this controller popped, or covered by a push) hide the keyboard.
        // An entering controller leaves it as is.
        if (!type.isEnter) {
            activity?.let { activity ->
                activity.currentFocus?.let { focusedView ->
                    val inputMethod = (activity.getSystemService(Context.INPUT_METHOD_SERVICE)) as InputMethodManager
                    // With no focused view there is no window token to hide from, so nothing is
                    // done.
                    inputMethod.hideSoftInputFromWindow(focusedView.windowToken, 0)
                }
            }
        }
    }

    //endregion

    //region RxJava Helpers

    /**
     * Convenience method to subscribe to an [io.reactivex.Observable] that will be disposed of when
     * this [BaseController] is torn down.
     */
    fun <T> Observable<T>.subscribeWithView(): Disposable {
        // With no onError, an error is routed to RxJavaPlugins.onError.
        val disposable = subscribe()

        // Between onDestroyView and the next onViewCreated the container is disposed, so a
        // subscription made then is disposed immediately.
        viewDisposables.add(disposable)

        return disposable
    }

    /**
     * Convenience method to subscribe to an [io.reactivex.Observable] that will be disposed of when
     * this [BaseController] is torn down.
     */
    fun <T> Observable<T>.subscribeWithView(onNext: ((T) -> Unit)): Disposable {
        val disposable = subscribe(onNext)

        viewDisposables.add(disposable)

        return disposable
    }

    /**
     * Convenience method to subscribe to an [io.reactivex.Observable] that will be disposed of when
     * this [BaseController] is torn down.
     */
    fun <T> Observable<T>.subscribeWithView(onNext: ((T) -> Unit), onError: (Throwable) -> Unit): Disposable {
        val disposable = subscribe(onNext, onError)

        viewDisposables.add(disposable)

        return disposable
    }

    /**
     * Convenience method to subscribe to an [io.reactivex.Observable] that will be disposed of when
     * this [BaseController] is torn down.
     */
    fun <T> Observable<T>.subscribeWithView(onNext: ((T) -> Unit), onError: (Throwable) -> Unit, onCompleted: () -> Unit): Disposable {
        val disposable = subscribe(onNext, onError, onCompleted)

        viewDisposables.add(disposable)

        return disposable
    }

    /**
     * Convenience method to subscribe to an [io.reactivex.Flowable] that will be disposed of when
     * this [BaseController] is torn down.
     */
    fun <T> Flowable<T>.subscribeWithView(): Disposable {
        val disposable = subscribe()

        viewDisposables.add(disposable)

        return disposable
    }

    /**
     * Convenience method to subscribe to an [io.reactivex.Flowable] that will be disposed of when
     * this [BaseController] is torn down.
     */
    fun <T> Flowable<T>.subscribeWithView(onNext: ((T) -> Unit)): Disposable {
        val disposable = subscribe(onNext)

        viewDisposables.add(disposable)

        return disposable
    }

    /**
     * Convenience method to subscribe to an [io.reactivex.Flowable] that will be disposed of when
     * this [BaseController] is torn down.
     */
    fun <T> Flowable<T>.subscribeWithView(onNext: ((T) -> Unit), onError: ((Throwable?) -> Unit)): Disposable {
        val disposable = subscribe(onNext, onError)

        viewDisposables.add(disposable)

        return disposable
    }

    /**
     * Convenience method to subscribe to an [io.reactivex.Flowable] that will be disposed of when
     * this [BaseController] is torn down.
     */
    fun <T> Flowable<T>.subscribeWithView(onNext: ((T) -> Unit), onError: ((Throwable?) -> Unit), onCompleted: (() -> Unit)): Disposable {
        val disposable = subscribe(onNext, onError, onCompleted)

        viewDisposables.add(disposable)

        return disposable
    }

    //endregion

    override val containerView: View
        get() = view!!

    //region Other Helper Methods

    /**
     * Shows the keyboard while this EditText has focus, hides it otherwise, and requests focus.
     */
    fun EditText.showKeyboardOnFocus() {
        // This Listener runs when the focus of the editText changes
        this.setOnFocusChangeListener { _: View, hasFocus: Boolean ->
            // If focused, show keyboard
            if (hasFocus) {
                activity?.let { activity ->
                    val imm: InputMethodManager = (activity.getSystemService(Context.INPUT_METHOD_SERVICE)) as InputMethodManager
                    // SHOW_IMPLICIT marks this as not an explicit user request, so the input
                    // method may decline to show.
                    imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
                }
            }
            // If not focused, hide keyboard
            else {
                activity?.let { activity ->
                    val imm: InputMethodManager = (activity.getSystemService(Context.INPUT_METHOD_SERVICE)) as InputMethodManager
                    // With no activity the keyboard is neither shown nor hidden.
                    imm.hideSoftInputFromWindow(windowToken, 0)
                }
            }
        }

        // Request focus once the current message has been handled
        android.os.Handler().post {
            // Handler() binds to the calling thread's Looper, so this must be called on a thread
            // that has one. Focusing after the listener is set lets the listener show the
            // keyboard.
            requestFocus()
        }
    }

    //endregion
}

/**
 * The same handler type is used for push and pop, so going back plays the mirror of the forward
 * animation.
 */
fun Controller.withHorizontalTransaction(): RouterTransaction {
    return RouterTransaction.with(this)
            .pushChangeHandler(HorizontalChangeHandler())
            .popChangeHandler(HorizontalChangeHandler())
}

fun Controller.withFadeTransaction(): RouterTransaction {
    return RouterTransaction.with(this)
            .pushChangeHandler(FadeChangeHandler())
            .popChangeHandler(FadeChangeHandler())
}

/**
 * Follows parentController up to the outermost controller and returns its router, not the child
 * router this controller may sit in.
 */
val Controller.rootRouter: Router
    get() {
        var targetController = this

        while (targetController.parentController != null) {
            // Re-reads parentController, which the loop condition just found non-null.
            targetController = targetController.parentController!!
        }
        return targetController.router
    }
