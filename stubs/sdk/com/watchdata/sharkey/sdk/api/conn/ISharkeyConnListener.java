// Stand-in for the Sharkey band SDK's connection listener (com.watchdata.sharkey.sdk).
package com.watchdata.sharkey.sdk.api.conn;

public interface ISharkeyConnListener {
    /** 0 = not connected, 1 = connected, 2 = waiting for the user to tap the band */
    void connStatus(int status);
}
