/*
 * Answers the host for work that outlived the fire broadcast. The fire intent carries a completion
 * intent as a URI string, which is parsed back, given the code and variables, and broadcast.
 */
package results;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.net.URISyntaxException;

/**
 * Results of actions that finish after the fire broadcast has returned (result code 3).
 */
public class PluginResults {

    public static final String EXTRA_COMPLETION_INTENT = "net.dinglisch.android.tasker.extras.COMPLETION_INTENT";
    public static final String EXTRA_RESULT_CODE = "net.dinglisch.android.tasker.extras.RESULT_CODE";
    public static final String EXTRA_VARIABLES = "net.dinglisch.android.tasker.extras.VARIABLES";

    public static class Result {

        /**
         * Sends the completion intent that the host put in its fire intent back to the host, with
         * the result code (-1 ok, 2 failed) and the %variables, which may be null.
         * @return false when the fire intent has no usable completion intent
         */
        public static boolean send(Context context, Intent host, int code, Bundle variables) {
            // A null fire intent, or one without the extra, returns false without sending
            // anything.
            String uri = host == null ? null : host.getStringExtra(EXTRA_COMPLETION_INTENT);
            if (uri == null)
                return false;
            Intent completion;
            try {
                // Parsing with the intent scheme rebuilds the target the host encoded in the
                // string; a malformed string returns false.
                completion = Intent.parseUri(uri, Intent.URI_INTENT_SCHEME);
            } catch (URISyntaxException e) {
                return false;
            }
            completion.putExtra(EXTRA_RESULT_CODE, code);
            if (variables != null)
                completion.putExtra(EXTRA_VARIABLES, variables);
            context.sendBroadcast(completion);
            return true;
        }
    }
}
