// Stand-in for the vendor's scale SDK (com.torvavio.ble): a finished reading.
package com.torvavio.ble;

import java.util.List;

public class QNData {
    private final List<QNItemData> all;

    QNData(List<QNItemData> all) {
        this.all = all;
    }

    public List<QNItemData> getAll() {
        return all;
    }
}
