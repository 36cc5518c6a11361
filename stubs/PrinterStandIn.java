// Stand-in for Bluetooth thermal printers, which are devices and can't be had here. It gives each
// RFCOMM socket the app opens its own shadow socket and drains what the app writes, so writes
// don't block; the bytes each printer received are appended to <printers dir>/<ADDRESS>.bin
// (system property "printers", default target/printers) and their count is printed when the
// socket closes. It is not a printer: it reads no command.
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

@Implements(BluetoothDevice.class)
public class PrinterStandIn extends ShadowBluetoothDevice {
    @RealObject BluetoothDevice device;

    public static Path file(String address) {
        return Paths.get(System.getProperty("printers", "target/printers"), address + ".bin");
    }

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        ShadowBluetoothSocket shadow = Shadow.extract(socket);
        InputStream sink = shadow.getOutputStreamSink();
        Path file = file(device.getAddress());
        Thread drain = new Thread(() -> {
            long count = 0;
            boolean opened = false;
            byte[] buffer = new byte[4096];
            try {
                Files.createDirectories(file.getParent());
                try (OutputStream out = new FileOutputStream(file.toFile(), true)) {
                    while (true) {
                        int n = sink.available();
                        if (n > 0) {
                            n = sink.read(buffer, 0, Math.min(n, buffer.length));
                            out.write(buffer, 0, n);
                            count += n;
                        } else if (socket.isConnected()) {
                            opened = true;
                            Thread.sleep(5);
                        } else if (opened) {
                            break;
                        } else {
                            Thread.sleep(5);
                        }
                    }
                }
                System.out.println("{\"printer\":\"" + device.getAddress() + "\",\"bytes\":" + count + ",\"file\":\"" + file + "\"}");
            } catch (Exception e) {
                System.out.println("{\"printer\":\"" + device.getAddress() + "\",\"error\":\"" + e + "\"}");
            }
        });
        drain.setDaemon(true);
        drain.start();
        return socket;
    }
}
