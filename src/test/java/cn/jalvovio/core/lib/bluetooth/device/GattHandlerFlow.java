/*
 * Adds byte-level helpers to the shared VendorSdkFlow for GATT handler tests. Frames go in and
 * come out as space-separated hex. send and answerRead push frames into a FakeDevice and run the
 * main looper, so the handler's reaction can be seen before the test asserts. reading returns one
 * recorded data entry, cast to the type the caller expects.
 */
package cn.jalvovio.core.lib.bluetooth.device;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

import cn.jalvovio.stub.device.FakeDevice;

/** What the GATT handler tests add to the shared flow: frames as hex text, as the handlers' parse reads them. */
abstract class GattHandlerFlow extends VendorSdkFlow {

    /** A 16-bit UUID in the Bluetooth base UUID. */
    static String sig(String uuid16) {
        // For example, sig("fff4") gives 0000fff4-0000-1000-8000-00805f9b34fb.
        return "0000" + uuid16 + "-0000-1000-8000-00805f9b34fb";
    }

    static byte[] hex(String frame) {
        // Splits on single spaces, so a doubled space or an empty frame makes parseInt throw
        // NumberFormatException. Bytes above 7F wrap to negative in the cast, so FF becomes -1.
        String[] parts = frame.split(" ");
        byte[] out = new byte[parts.length];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return out;
    }

    static String text(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // %02X prints a byte unsigned, so -1 comes out as FF, the same text hex accepts.
            sb.append(sb.length() == 0 ? "" : " ").append(String.format("%02X", b));
        }
        return sb.toString();
    }

    /** The device notifies each frame on the characteristic, in order. */
    static void send(FakeDevice dev, String characteristic, String... frames) {
        for (String frame : frames) {
            dev.notify(characteristic, hex(frame));
            // Running the looper after every frame lets the handler react to each notification
            // before the next one arrives.
            idle(0);
        }
    }

    /**
     * The device answers the phone's read of the characteristic with the frame. Robolectric leaves a read of a
     * characteristic that has no value yet unanswered, so the read the handler made earlier is answered here.
     */
    static void answerRead(FakeDevice dev, String characteristic, String frame) {
        dev.answerReads(characteristic, hex(frame));
        BluetoothGatt gatt = dev.gatt();
        for (BluetoothGattService service : gatt.getServices()) {
            // Every service that holds the characteristic gets a successful read callback, with
            // the answer already registered by answerReads.
            BluetoothGattCharacteristic c = service.getCharacteristic(UUID.fromString(characteristic));
            if (c != null) {
                shadowOf(gatt).getGattCallback().onCharacteristicRead(gatt, c, BluetoothGatt.GATT_SUCCESS);
            }
        }
        idle(0);
    }

    @SuppressWarnings("unchecked")
    <T> T reading(int i) {
        // The cast is unchecked, so asking for the wrong type fails with ClassCastException where
        // the value is used.
        return (T) data.get(i);
    }
}
