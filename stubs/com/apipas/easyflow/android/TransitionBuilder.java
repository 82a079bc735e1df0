// Stands for the flow library's transition: hands the state machine on to EasyFlow.
package com.apipas.easyflow.android;

import au.com.ds.ef.Transition;

/**
 * A transition and the transitions that leave its target state, made with {@link Event#to} or
 * {@link Event#finish}.
 */
public final class TransitionBuilder {

    final Transition transition;
    final State target;
    TransitionBuilder[] next = {};

    TransitionBuilder(Transition transition, State target) {
        this.transition = transition;
        this.target = target;
    }

    /**
     * @return this transition, with the given ones leaving its target state
     */
    public TransitionBuilder transit(TransitionBuilder... next) {
        this.next = next;
        transition.transit(unwrap(next));
        return this;
    }

    static Transition[] unwrap(TransitionBuilder[] transits) {
        Transition[] transitions = new Transition[transits.length];
        for (int i = 0; i < transits.length; i++) {
            transitions[i] = transits[i].transition;
        }
        return transitions;
    }
}
