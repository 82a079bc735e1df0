// Stands for the flow library's context: hands the state machine on to EasyFlow.
package com.apipas.easyflow.android;

import au.com.ds.ef.StatefulContext;

/**
 * One run of an {@link EasyFlow} flow; events are fired on it with {@link Event#trigger}.
 */
public class FlowContext extends StatefulContext {
}
