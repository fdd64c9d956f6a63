// Stand-in for the FastBle 1.x library (com.clj.fastble, not on Maven Central): its exception type.
package com.clj.fastble.exception;

/**
 * A Bluetooth failure with a description.
 */
public class BleException extends Exception {

    public BleException(String description) {
        super(description);
    }

    @Override
    public String toString() {
        return "BleException{" + getMessage() + "}";
    }
}
