/*
 * A checked exception whose message is the folder name that failed.
 */
package storage;

/**
 * A folder could not be found or made on device storage.
 */
public class FolderCreateException extends Exception {
    public FolderCreateException(String message) {
        super(message);
    }
}
