/*
 * Subscribes a listener built on the scope to session-state changes, then hands the scope and a
 * SessionCallback to CoordinateUtils.awaitClose. Under the tracker's lock, the first listener
 * added reads the current state and starts tracking, and each listener added is sent the current
 * state at once.
 */
package app.session

import flow.CallbackScope
import java.util.Objects
import logging.Logger
import tracking.TrackerLogging
import util.CoordinateUtils

class ConnectionWaitCoroutine(private val store: SessionOwner) {
    suspend operator fun invoke(scope: CallbackScope) {
        val listener = SessionListener(store, scope)
        val tracker = store.tracker
        // Register the listener; the first listener starts the tracking
        synchronized(tracker.lock) {
            // When add reports that the listener was not added, tracking is not started and no
            // state is sent.
            if (tracker.listeners.add(listener)) {
                if (tracker.listeners.size == 1) {
                    tracker.currentState = tracker.readState()
                    val logger = Logger.get()
                    val tag = TrackerLogging.TAG
                    Objects.toString(tracker.currentState)
                    tracker.startTracking()
                }
                listener.onStateChanged(tracker.currentState)
            }
        }
        CoordinateUtils.awaitClose(scope, SessionCallback(0, store, listener))
    }
}
