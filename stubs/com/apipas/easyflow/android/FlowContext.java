// Stands for the flow library's context: hands the state machine on to EasyFlow.
package com.apipas.easyflow.android;

import au.com.ds.ef.StatefulContext;

/**
 * One run of an {@link a_2} flow; events are fired on it with {@link b_2#h}.
 */
public class FlowContext extends StatefulContext {
}
