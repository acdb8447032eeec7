/*
 * A checked exception that carries only a message, for download manager failures.
 */
package com.obletec.utils.net;

public class DownloadManagerException extends Exception {

    public DownloadManagerException(String message) {
        super(message);
    }
}
