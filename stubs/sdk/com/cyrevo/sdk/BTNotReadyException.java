// Stand-in for the vendor's scale SDK (com.cyrevo.sdk): thrown when a command needs a connected scale.
package com.cyrevo.sdk;

public class BTNotReadyException extends Exception {
    public BTNotReadyException(String message) {
        super(message);
    }
}
