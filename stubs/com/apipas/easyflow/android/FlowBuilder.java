// Stands for the flow library's builder: hands the state machine on to EasyFlow.
package com.apipas.easyflow.android;

/**
 * Makes states, events and flows:
 * {@code FlowBuilder.from(initial, name).transit(transitions...).build()}.
 */
public class FlowBuilder {

    private final State initial;
    private final String name;
    private TransitionBuilder[] transits = {};

    private FlowBuilder(State initial, String name) {
        this.initial = initial;
        this.name = name;
    }

    /**
     * @return a new state
     */
    public static State state(String name) {
        return new State(name);
    }

    /**
     * @return a new event
     */
    public static Event event() {
        return new Event();
    }

    /**
     * @return a builder of a flow that starts at the state; the name keys its saved state
     */
    public static FlowBuilder from(State initial, String name) {
        return new FlowBuilder(initial, name);
    }

    /**
     * Sets the transitions that leave the initial state.
     */
    public FlowBuilder transit(TransitionBuilder... transits) {
        this.transits = transits;
        return this;
    }

    /**
     * @return the flow
     */
    public EasyFlow build() {
        return new EasyFlow(name, initial, transits);
    }
}
