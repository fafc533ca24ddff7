/*
 * Base node bound to a job through a lateinit field, whose a() detaches the node from that job's
 * state. If the state is this node, a compare-and-set replaces it with u_2.j_2; if it is an M_2
 * with non-null e(), the node unlinks itself from its neighbours instead.
 */
package k4

import kotlinx.coroutines.internal.LockFreeLinkedListNode
import p4.r_2

public abstract class Y_2 : LockFreeLinkedListNode(), P_2, C_2, M_2 {
    /**
     * Must be set before a, parent or toString runs; reading it earlier throws.
     */
    public lateinit var job: c0_2

    final override fun e(): e0_2? = null

    public open val parent: T_2 get() = job

    final override fun a() {
        // remove from parent list
        val parentJob = job
        // Each pass rereads the state, so a change by another thread is re-examined.
        while (true) {
            val state = parentJob.C()
            if (state !is Y_2) {
                if (state is M_2 && state.e() != null) {
                    // unlink this node by swapping its next pointer for a removed marker
                    while (true) {
                        val next = h()
                        // A next that is already an r_2 or points back to this node leaves nothing
                        // to unlink.
                        if (next is r_2) return
                        if (next === this) return
                        val nextNode = next as LockFreeLinkedListNode
                        val removedRef = LockFreeLinkedListNode.f
                        // One r_2 is cached on nextNode and reused across attempts.
                        var removed = removedRef.get(nextNode) as r_2?
                        if (removed == null) {
                            removed = r_2(nextNode)
                            removedRef.set(nextNode, removed)
                        }
                        do {
                            val nextRef = LockFreeLinkedListNode.d
                            if (nextRef.compareAndSet(this, next, removed)) {
                                nextNode.f()
                                return
                            }
                        } while (nextRef.get(this) === next)
                    }
                }
                return
            }
            // Another node holds the state, so nothing is cleared.
            if (state !== this) return
            val emptyState = u_2.j_2
            do {
                val stateRef = c0_2.d
                if (stateRef.compareAndSet(parentJob, state, emptyState)) return
            } while (stateRef.get(parentJob) === state)
        }
    }

    final override fun b(): Boolean = true

    final override fun toString(): String = "${javaClass.simpleName}@${u_2.g(this)}[job@${u_2.g(job)}]"
}
