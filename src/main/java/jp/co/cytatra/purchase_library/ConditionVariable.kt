package jp.co.cytatra.purchase_library

import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock

/**
 * A lock-based condition variable that lets one thread wait until another thread signals it.
 */
class ConditionVariable {
    private val mLock = ReentrantLock()
    private val mCond: Condition = mLock.newCondition()

    /**
     * Wakes up one waiting thread. Inside the signal listener you can change the state that the
     * waiter checks in its resume listener, for example to indicate that the resource the waiter
     * was waiting for has become available.
     *
     * @param listener Callback to be executed inside the lock while signaling and before resuming
     * the waiter thread.
     */
    fun signal(listener: SignalListener?) {
        // The listener runs under the same lock the waiter holds while checking its resume
        // condition, so a state change and the signal cannot slip between that check and the wait.
        mLock.lock()
        try {
            listener?.onSignal()
            // Wakes at most one waiter; if no thread is waiting yet the signal is lost, which is
            // why waiters should pass a ResumeListener that sees the changed state.
            mCond.signal()
        } finally {
            mLock.unlock()
        }
    }

    /**
     * Waits until the thread is signaled. If a ResumeListener is given, it is used to check the
     * state set by the signaler; the waiter keeps waiting until the listener reports that it may
     * resume. Without a listener, a single signal ends the wait.
     *
     * @param listener Callback to be executed inside the lock to check if the waiter can really
     * resume.
     */
    @Throws(InterruptedException::class)
    fun await(listener: ResumeListener?) {
        mLock.lock()
        try {
            if (listener != null) {
                // Rechecked in a loop because await can return spuriously or on a signal meant for
                // another condition; if the state is already set, the thread never blocks.
                while (!listener.onResume()) {
                    mCond.await()
                }
            } else {
                // A signal sent before this call is missed, so the thread can block until the next
                // signal.
                mCond.await()
            }
        } finally {
            mLock.unlock()
        }
    }

    interface SignalListener {
        fun onSignal()
    }

    interface ResumeListener {
        fun onResume(): Boolean
    }
}
