// Stands for the flow library's flow: hands the state machine on to EasyFlow.
package com.apipas.easyflow.android;

import android.os.Bundle;

import au.com.ds.ef.StateEnum;
import au.com.ds.ef.SyncExecutor;

import java.util.HashMap;
import java.util.Map;

/**
 * A flow, built with {@link FlowBuilder}. It runs on the calling thread.
 */
public class EasyFlow {

    private final au.com.ds.ef.EasyFlow<FlowContext> flow;
    private final Map<String, State> states = new HashMap<>();
    private final String key;
    private FlowContext context = new FlowContext();
    private boolean restored;

    EasyFlow(String name, State initial, TransitionBuilder[] transits) {
        key = "flow:" + name;
        states.put(initial.name(), initial);
        collect(transits);
        flow = au.com.ds.ef.FlowBuilder.<FlowContext>from(initial)
                .<FlowContext>transit(TransitionBuilder.unwrap(transits))
                .executor(new SyncExecutor());
        flow.whenEnter((StateEnum state, FlowContext c) -> ((State) state).enter(c));
    }

    private void collect(TransitionBuilder[] transits) {
        for (TransitionBuilder t : transits) {
            states.put(t.target.name(), t.target);
            collect(t.next);
        }
    }

    /**
     * Starts a new run at the initial state, running its handler. Right after
     * {@link #onRestoreInstanceState} it resumes the restored state instead, without entering it
     * again.
     */
    public void start() {
        if (!restored) {
            context = new FlowContext();
        }
        restored = false;
        flow.start(context);
    }

    /**
     * @return the current run
     */
    public FlowContext getContext() {
        return context;
    }

    /**
     * Saves the current state into the bundle.
     */
    public void onSaveInstanceState(Bundle bundle) {
        if (context.getState() != null) {
            bundle.putString(key, context.getState().name());
        }
    }

    /**
     * Restores the state saved by {@link #onSaveInstanceState}, for the next {@link #start} to
     * resume.
     */
    public void onRestoreInstanceState(Bundle bundle) {
        State state = states.get(bundle.getString(key));
        if (state != null) {
            context = new FlowContext();
            context.setState(state);
            restored = true;
        }
    }
}
