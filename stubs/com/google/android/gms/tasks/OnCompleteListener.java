// Stand-in for Google Play services' task listener: the services are not rebuilt here.
package com.google.android.gms.tasks;

/**
 * Told when a {@link Task} completes.
 */
public interface OnCompleteListener<TResult> {

    void onComplete(Task<TResult> task);
}
