// Stands for the flow library's event: hands the state machine on to EasyFlow.
package com.apipas.easyflow.android;

import au.com.ds.ef.EventEnum;
import au.com.ds.ef.FlowBuilder;
import au.com.ds.ef.Transition;

/**
 * An event, made with {@link c_2#b}.
 */
public class b_2 implements EventEnum {

    @Override
    public String name() {
        return toString();
    }

    /**
     * @return a transition on this event to the state
     */
    public Transit g(e_2 state) {
        return new Transit(FlowBuilder.on(this).to(state), state);
    }

    /**
     * @return a transition on this event to the state, which ends the flow
     */
    public Transit d(e_2 state) {
        return new Transit(FlowBuilder.on(this).finish(state), state);
    }

    /**
     * Fires this event on the context. It is ignored when no transition on it leaves the current
     * state. Handlers run before this returns; an event a handler fires runs once that handler is
     * done.
     */
    public void h(FlowContext context) {
        context.safeTrigger(this);
    }

    /**
     * A transition and the transitions that leave its target state.
     */
    public static final class Transit {

        final Transition transition;
        final e_2 target;
        Transit[] next = {};

        Transit(Transition transition, e_2 target) {
            this.transition = transition;
            this.target = target;
        }

        /**
         * @return this transition, with the given ones leaving its target state
         */
        public Transit c(Transit... next) {
            this.next = next;
            transition.transit(unwrap(next));
            return this;
        }

        static Transition[] unwrap(Transit[] transits) {
            Transition[] transitions = new Transition[transits.length];
            for (int i = 0; i < transits.length; i++) {
                transitions[i] = transits[i].transition;
            }
            return transitions;
        }
    }
}
