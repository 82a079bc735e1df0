/*
 * Lets shared code reach the PermissionHelper of the activity hosting it.
 */
package permission;

/**
 * An activity that requests runtime permissions through a PermissionHelper.
 */
public interface PermissionHelperHost {
    PermissionHelper getPermissionHelper();
}
