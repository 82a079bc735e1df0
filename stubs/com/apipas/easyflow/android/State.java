// Stands for the flow library's state: hands the state machine on to EasyFlow.
package com.apipas.easyflow.android;

import au.com.ds.ef.StateEnum;

import java.util.function.BiConsumer;

/**
 * A state, made with {@link FlowBuilder#state}.
 */
public class State implements StateEnum {

    private final String name;
    private BiConsumer<State, FlowContext> handler;

    State(String name) {
        this.name = name;
    }

    @Override
    public String name() {
        return name;
    }

    /**
     * Sets the handler run each time a flow enters this state.
     */
    public void whenEnter(BiConsumer<State, FlowContext> handler) {
        this.handler = handler;
    }

    void enter(FlowContext context) {
        if (handler != null) {
            handler.accept(this, context);
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
