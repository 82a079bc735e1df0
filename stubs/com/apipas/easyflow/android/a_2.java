// Stands for the flow library's flow: hands the state machine on to EasyFlow.
package com.apipas.easyflow.android;

import android.os.Bundle;

import au.com.ds.ef.EasyFlow;
import au.com.ds.ef.FlowBuilder;
import au.com.ds.ef.StateEnum;
import au.com.ds.ef.SyncExecutor;

import java.util.HashMap;
import java.util.Map;

/**
 * A flow, built with {@link c_2}. It runs on the calling thread.
 */
public class a_2 {

    private final EasyFlow<FlowContext> flow;
    private final Map<String, e_2> states = new HashMap<>();
    private final String key;
    private FlowContext context = new FlowContext();
    private boolean restored;

    a_2(String name, e_2 initial, b_2.Transit[] transits) {
        key = "flow:" + name;
        states.put(initial.name(), initial);
        collect(transits);
        flow = FlowBuilder.<FlowContext>from(initial).<FlowContext>transit(b_2.Transit.unwrap(transits))
                .executor(new SyncExecutor());
        flow.whenEnter((StateEnum state, FlowContext c) -> ((e_2) state).enter(c));
    }

    private void collect(b_2.Transit[] transits) {
        for (b_2.Transit t : transits) {
            states.put(t.target.name(), t.target);
            collect(t.next);
        }
    }

    /**
     * Starts a new run at the initial state, running its handler. Right after {@link #k} it
     * resumes the restored state instead, without entering it again.
     */
    public void p() {
        if (!restored) {
            context = new FlowContext();
        }
        restored = false;
        flow.start(context);
    }

    /**
     * @return the current run
     */
    public FlowContext i() {
        return context;
    }

    /**
     * Saves the current state into the bundle.
     */
    public void l(Bundle bundle) {
        if (context.getState() != null) {
            bundle.putString(key, context.getState().name());
        }
    }

    /**
     * Restores the state saved by {@link #l}, for the next {@link #p} to resume.
     */
    public void k(Bundle bundle) {
        e_2 state = states.get(bundle.getString(key));
        if (state != null) {
            context = new FlowContext();
            context.setState(state);
            restored = true;
        }
    }
}
