package com.sydalia.db.dblayer;

/**
 * A failure of the database layer.
 */
public class DBLayerException extends Exception {
    public DBLayerException(Throwable cause) {
        super(cause);
    }

    public DBLayerException(String message) {
        super(message);
    }
}
