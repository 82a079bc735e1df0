// Stands for the flow library's event: hands the state machine on to EasyFlow.
package com.apipas.easyflow.android;

import au.com.ds.ef.EventEnum;

/**
 * An event, made with {@link FlowBuilder#event}.
 */
public class Event implements EventEnum {

    @Override
    public String name() {
        return toString();
    }

    /**
     * @return a transition on this event to the state
     */
    public TransitionBuilder to(State state) {
        return new TransitionBuilder(au.com.ds.ef.FlowBuilder.on(this).to(state), state);
    }

    /**
     * @return a transition on this event to the state, which ends the flow
     */
    public TransitionBuilder finish(State state) {
        return new TransitionBuilder(au.com.ds.ef.FlowBuilder.on(this).finish(state), state);
    }

    /**
     * Fires this event on the context. It is ignored when no transition on it leaves the current
     * state. Handlers run before this returns; an event a handler fires runs once that handler is
     * done.
     */
    public void trigger(FlowContext context) {
        context.safeTrigger(this);
    }
}
