/*
 * Lists the kinds of setting; settings persist and compare the ordinal.
 */
package locale;

/**
 * The operations a setting can run. A setting stores its operation by ordinal under
 * com.zenrotro.drivetask.extra.OPERATION, so new constants go at the end.
 */
public enum Operation {
    FILE_CREATE,
    FILE_DOWNLOAD,
    FILE_LIST,
    EMPTY_TRASH,
    GET_FREE_SPACE,
    FILE_ACTIONS
}
