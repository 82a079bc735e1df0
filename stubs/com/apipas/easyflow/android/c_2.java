// Stands for the flow library's builder: hands the state machine on to EasyFlow.
package com.apipas.easyflow.android;

/**
 * Makes states, events and flows: {@code c_2.c(initial, name).e(transitions...).a()}.
 */
public class c_2 {

    private final e_2 initial;
    private final String name;
    private b_2.Transit[] transits = {};

    private c_2(e_2 initial, String name) {
        this.initial = initial;
        this.name = name;
    }

    /**
     * @return a new state
     */
    public static e_2 d(String name) {
        return new e_2(name);
    }

    /**
     * @return a new event
     */
    public static b_2 b() {
        return new b_2();
    }

    /**
     * @return a builder of a flow that starts at the state; the name keys its saved state
     */
    public static c_2 c(e_2 initial, String name) {
        return new c_2(initial, name);
    }

    /**
     * Sets the transitions that leave the initial state.
     */
    public c_2 e(b_2.Transit... transits) {
        this.transits = transits;
        return this;
    }

    /**
     * @return the flow
     */
    public a_2 a() {
        return new a_2(name, initial, transits);
    }
}
