/*
 * Builds GATT operations for MMBluetooth on the connection captured at construction.
 * withUUIDString must run first: it resolves the service, the characteristic and an optional
 * descriptor. Each read or write wraps its target in a Request and hands it to MMBluetooth's
 * queue, which calls run when its turn comes and done with the resulting status. Subscriptions
 * register a listener by UUID and queue a write to the client configuration descriptor. When the
 * target is missing, failure is reported synchronously and false is returned.
 */
package cn.jalvovio.core.lib.bluetooth.conn;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.text.TextUtils;

import cn.jalvovio.core.lib.bluetooth.MMBluetooth;
import cn.jalvovio.core.lib.bluetooth.exception.BleException;
import cn.jalvovio.core.lib.bluetooth.log.BleLog;

import java.util.UUID;

/**
 * 特征/描述器的读写与通知。Reads and writes go through MMBluetooth's request queue and report
 * once; notification and indication listeners report every onCharacteristicChanged.
 */
public class BleConnector {
    private static final String TAG = "BleConnector";
    /**
     * The standard Client Characteristic Configuration descriptor, which holds the notify/indicate
     * switch.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final MMBluetooth bluetooth;
    private final BluetoothGatt gatt;
    /**
     * Set by withUUIDString. Each operation copies them when it is called, so a later
     * withUUIDString does not affect requests already queued.
     */
    private BluetoothGattCharacteristic characteristic;
    private BluetoothGattDescriptor descriptor;

    public BleConnector(MMBluetooth bluetooth, BluetoothGatt gatt) {
        this.bluetooth = bluetooth;
        this.gatt = gatt;
    }

    /**
     * Anything not found (no gatt, empty descriptor UUID) stays null; the operation then reports
     * onFailure.
     */
    public BleConnector withUUIDString(String serviceUUID, String charactUUID, String descriptorUUID) {
        // Each lookup runs only when the one before it found something. A malformed UUID string
        // that does get parsed throws IllegalArgumentException.
        BluetoothGattService service = gatt == null ? null : gatt.getService(UUID.fromString(serviceUUID));
        characteristic = service == null ? null : service.getCharacteristic(UUID.fromString(charactUUID));
        descriptor = characteristic == null || TextUtils.isEmpty(descriptorUUID) ? null : characteristic.getDescriptor(UUID.fromString(descriptorUUID));
        return this;
    }

    public boolean writeCharacteristic(final byte[] data, BleCharactCallback callback) {
        // The final local pins the target for the queued Request. setValue happens in run, not at
        // submit, so two queued writes to the same characteristic don't overwrite each other's
        // value.
        final BluetoothGattCharacteristic c = characteristic;
        return submit(new Request(c, callback) {
            @Override
            public boolean run(BluetoothGatt gatt) {
                c.setValue(data);
                return gatt.writeCharacteristic(c);
            }
        });
    }

    public boolean readCharacteristic(BleCharactCallback callback) {
        final BluetoothGattCharacteristic c = characteristic;
        return submit(new Request(c, callback) {
            @Override
            public boolean run(BluetoothGatt gatt) {
                return gatt.readCharacteristic(c);
            }
        });
    }

    public boolean writeDescriptor(final byte[] data, BleDescriptorCallback callback) {
        final BluetoothGattDescriptor d = descriptor;
        return submit(new Request(d, callback) {
            @Override
            public boolean run(BluetoothGatt gatt) {
                d.setValue(data);
                return gatt.writeDescriptor(d);
            }
        });
    }

    public boolean readDescriptor(BleDescriptorCallback callback) {
        final BluetoothGattDescriptor d = descriptor;
        return submit(new Request(d, callback) {
            @Override
            public boolean run(BluetoothGatt gatt) {
                return gatt.readDescriptor(d);
            }
        });
    }

    /**
     * 开启描述器所属特征的通知，写入描述器；onSuccess 在写入完成时回调一次
     */
    public boolean enableDescriptorNotification(BleDescriptorCallback callback) {
        final BluetoothGattDescriptor d = descriptor;
        // Notification must be switched on locally before the descriptor is written, and a refusal
        // reports failure at once. When d is null this step is skipped, and submit reports the
        // missing target.
        if (d != null && !gatt.setCharacteristicNotification(d.getCharacteristic(), true)) {
            failure(callback, new BleException(BluetoothGatt.GATT_FAILURE, "setCharacteristicNotification refused"));
            return false;
        }
        return submit(new Request(d, callback) {
            @Override
            public boolean run(BluetoothGatt gatt) {
                d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                return gatt.writeDescriptor(d);
            }
        });
    }

    /**
     * 开启特征通知；a characteristic that cannot notify but can indicate gets indications.
     */
    public boolean enableCharacteristicNotification(BleCharactCallback callback) {
        BluetoothGattCharacteristic c = characteristic;
        if (c == null) {
            return subscribe(null, null, null, callback);
        }
        // Notify is chosen unless the characteristic can only indicate. Properties with only
        // PROPERTY_INDICATE pick ENABLE_INDICATION_VALUE; both flags, or neither, pick
        // notification.
        boolean notify = (c.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0
                || (c.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) == 0;
        return subscribe(c, c.getUuid(), notify ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                : BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, callback);
    }

    /**
     * 开启特征指示；charactUUID keys the listener
     */
    public boolean enableCharacteristicIndicate(BleCharactCallback callback, String charactUUID) {
        // Uses the characteristic from withUUIDString but keys the listener by the given string.
        // onCharacteristicChanged looks listeners up by the characteristic's own UUID, so the
        // listener is reached only when the two are equal.
        return subscribe(characteristic, UUID.fromString(charactUUID), BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, callback);
    }

    /**
     * Registers the persistent listener and writes the 0x2902 descriptor when the characteristic
     * has one. The listener hears only changes, never the subscription itself.
     */
    private boolean subscribe(BluetoothGattCharacteristic c, UUID key, final byte[] value, BleCharactCallback callback) {
        if (c == null || !gatt.setCharacteristicNotification(c, true)) {
            failure(callback, new BleException(BluetoothGatt.GATT_FAILURE, "characteristic not found or notification refused"));
            return false;
        }
        // The descriptor write is queued with a null callback, so its status is not reported.
        // Without a 0x2902 descriptor, only the local switch is set and true is still returned.
        bluetooth.putNotifyCallback(key, callback);
        final BluetoothGattDescriptor cccd = c.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (cccd != null) {
            bluetooth.addRequest(new Request(cccd, null) {
                @Override
                public boolean run(BluetoothGatt gatt) {
                    cccd.setValue(value);
                    return gatt.writeDescriptor(cccd);
                }
            });
        }
        return true;
    }

    private boolean submit(Request request) {
        // A null target means withUUIDString found nothing. failure goes to the caller's callback
        // synchronously, and nothing is queued.
        if (request.target == null) {
            failure(request.callback, new BleException(BluetoothGatt.GATT_FAILURE, "service, characteristic or descriptor not found"));
            return false;
        }
        bluetooth.addRequest(request);
        return true;
    }

    /**
     * Dispatches by runtime type because Request keeps the callback as Object. A null callback
     * gets no report.
     */
    private static void failure(Object callback, BleException exception) {
        BleLog.e(TAG, "failure " + exception);
        if (callback instanceof BleCharactCallback) {
            ((BleCharactCallback) callback).onFailure(exception);
        } else if (callback instanceof BleDescriptorCallback) {
            ((BleDescriptorCallback) callback).onFailure(exception);
        }
    }

    /**
     * 一个GATT请求：run starts it; MMBluetooth calls done with the status of its callback, or
     * GATT_FAILURE when it could not start.
     */
    public abstract static class Request {
        /**
         * finishRequest compares this by identity with the object each GATT callback passes back.
         */
        public final Object target;
        private final Object callback;

        Request(Object target, Object callback) {
            this.target = target;
            this.callback = callback;
        }

        public abstract boolean run(BluetoothGatt gatt);

        /**
         * Any non-success status goes to onFailure, including the GATT_FAILURE used when the
         * request could not start. On success the target is handed back, now holding the value
         * read or written.
         */
        public void done(int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                failure(callback, new BleException(status, "GATT request failed, status " + status));
            } else if (callback instanceof BleCharactCallback) {
                ((BleCharactCallback) callback).onSuccess((BluetoothGattCharacteristic) target);
            } else if (callback instanceof BleDescriptorCallback) {
                ((BleDescriptorCallback) callback).onSuccess((BluetoothGattDescriptor) target);
            }
        }
    }
}
