/*
 * Runs GATT commands strictly one after another. enqueue pushes onto a processor that start
 * creates, and concatMap subscribes to the next command's Flowable only after the previous one
 * terminates. start must run before enqueue because the processor is lateinit, and a later start
 * after stop builds a fresh processor.
 */
package com.norlero.connect.common.ble

import io.reactivex.Flowable
import io.reactivex.disposables.Disposable
import io.reactivex.processors.PublishProcessor

import timber.log.Timber

class BLEGattCommandQueue {

  private lateinit var commandQueueProcessor: PublishProcessor<BLEGattCommand>
  private var commandQueueSubscription: Disposable? = null
  private var isExecuting: Boolean = false

  fun start() {
    if (isExecuting)
      return

    commandQueueProcessor = PublishProcessor.create()
    // The onErrorResumeNext is important since otherwise all commands after a failing one are ignored
    commandQueueSubscription = commandQueueProcessor.onBackpressureBuffer().concatMap {
      // A failed command turns into an empty completion here, so the next command still runs. A
      // command whose Flowable never terminates holds back every later one.
      command -> command.execute().onErrorResumeNext(Flowable.empty()) }
      .subscribe(
          { /*do nothing*/ },
          {
            throwable ->
            Timber.e(throwable)
          }
      )

    isExecuting = true
  }

  fun stop() {
    if (!isExecuting)
      return

    commandQueueSubscription?.dispose()
    commandQueueSubscription = null
    isExecuting = false
  }

  fun enqueue(gattCommand: BLEGattCommand) {
    commandQueueProcessor.offer(gattCommand)
  }
}
