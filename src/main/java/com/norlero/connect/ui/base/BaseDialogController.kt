package com.norlero.connect.ui.base

import android.os.Bundle
import android.support.annotation.CallSuper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import io.reactivex.Flowable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

/**
 * Unlike BaseController, the container is refreshed in onCreateView before super, so subscriptions
 * made while the view is being created join the new container.
 */
abstract class BaseDialogController(bundle: Bundle? = null) : DialogController(bundle) {
    //region Rx Subscriptions

    /**
     * Used to hold disposables from tasks that should be cancelled when the controller's view is destroyed.
     *
     * Automatically disposed when a controller has its view destroyed and recreated once a new view is created.
     */
    var viewDisposables = CompositeDisposable()
        private set

    //endregion

    //region Lifecycle overrides

    /**
     * Recreates [viewDisposables] if needed before the View is created
     */
    @CallSuper
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View {
        // A container disposed by an earlier onDestroyView would dispose every later addition
        // immediately, so it is replaced here.
        if (viewDisposables.isDisposed) {
            viewDisposables = CompositeDisposable()
        }

        return super.onCreateView(inflater, container, savedViewState)
    }

    /**
     * Disposes [viewDisposables] whenever the view is destroyed
     */
    @CallSuper
    override fun onDestroyView(view: View) {
        super.onDestroyView(view)

        // This runs after super, so subscriptions are still live during the superclass teardown.
        viewDisposables.dispose()
    }

    //endregion

    //region RxJava Helpers

    /**
     * Convenience method to subscribe to an [io.reactivex.Flowable] that will be disposed of when
     * this [DialogController] is torn down.
     */
    fun <T> Flowable<T>.subscribeWithView(): Disposable {
        val disposable = subscribe()

        // After onDestroyView and before the next onCreateView the container is disposed, so this
        // subscription ends at once.
        viewDisposables.add(disposable)

        return disposable
    }

    /**
     * Convenience method to subscribe to an [io.reactivex.Flowable] that will be disposed of when
     * this [DialogController] is torn down.
     */
    fun <T> Flowable<T>.subscribeWithView(onNext: ((T) -> Unit)): Disposable {
        val disposable = subscribe(onNext)

        viewDisposables.add(disposable)

        return disposable
    }

    //endregion
}
