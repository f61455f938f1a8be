// Stand-in for the paired computer that uses the phone as its smart card over RFCOMM or BLE, driven through Robolectric's Bluetooth shadows.
package com.elrero.android.pivd.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The computer's side of the phone's Bluetooth reader protocol: messages are a two-byte length
 * (code and payload), a two-byte code and the payload. The computer asks for presence with the
 * first four bytes of the SHA-1 of its RSA modulus, gets the AES session key (IV then key) sealed
 * with that RSA key, and from then on APDUs, replies and the ATR run through one AES counter
 * stream shared by both directions. All socket traffic runs on one thread, as the shadow's pipes
 * need a living writer.
 */
public class PairedComputer {
    private final ExecutorService thread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "computer");
        t.setDaemon(true);
        return t;
    });
    private final KeyPair rsa;
    private BluetoothDevice device;
    private final Set<BluetoothSocket> served = new HashSet<>();
    private boolean ble;
    private volatile GattPeripheral gatt;
    private GattPeripheral servedGatt;
    private DataInputStream in;
    private OutputStream out;
    private Cipher aes;
    private byte[] counter;

    public PairedComputer() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        rsa = generator.generateKeyPair();
    }

    /** Runs one "computer ..." command of the device runner on the computer's thread. */
    public Future<String> submit(String command) {
        return thread.submit(() -> run(command.trim().split(" ")));
    }

    private String run(String[] w) throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        switch (w[0]) {
            case "pair": {
                // A bonded laptop offering the reader service.
                ShadowComputerLink.SOCKETS.clear();
                device = adapter.getRemoteDevice("00:11:22:33:44:" + String.format("%02X", w[1].hashCode() & 0xff));
                shadowOf(device).setName(w[1]);
                ble = w.length > 2 && w[2].equals("ble");
                shadowOf(device).setType(ble ? BluetoothDevice.DEVICE_TYPE_LE : BluetoothDevice.DEVICE_TYPE_CLASSIC);
                if (ble) {
                    // A phone with BLE; the computer is a GATT peripheral with the reader service.
                    shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager())
                            .setSystemFeature(android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE, true);
                    shadowOf(device).setGattConnectionInterceptor(gatt -> new GattPeripheral(gatt));
                }
                shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
                shadowOf(device).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                        ReflectionHelpers.ClassParameter.from(int.class, BluetoothClass.Device.COMPUTER_LAPTOP)));
                Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
                bonded.add(device);
                shadowOf(adapter).setBondedDevices(bonded);
                return "paired " + w[1] + " " + device.getAddress() + (ble ? " (BLE)" : "");
            }
            case "bluetooth":
                shadowOf(adapter).setEnabled(w[1].equals("on"));
                return "phone's Bluetooth " + w[1];
            case "session":
                return session(w.length > 1 && w[1].equals("forget"));
            case "apdu":
                return hex(apdu(w[1]));
            case "sign":
                return sign(w[1]);
            case "reset":
                return "reset -> code " + exchange(6, null).code;
            case "send": {
                if (out == null) {
                    attach();
                }
                Reply reply = exchange(Integer.parseInt(w[1]), w.length > 2 ? unhex(w[2]) : null);
                return "code " + w[1] + " -> code " + reply.code + " " + hex(reply.body);
            }
            case "close": {
                // The computer drops the link: the phone's reads end and the system tells of the
                // lost link.
                out.close();
                android.content.Intent lost = new android.content.Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED);
                lost.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
                org.robolectric.RuntimeEnvironment.getApplication().sendBroadcast(lost);
                return "link closed";
            }
            default:
                throw new IllegalArgumentException("computer: pair NAME [ble] | bluetooth on|off | session [forget] | apdu HEX | sign PIN | reset | send CODE [HEX] | close");
        }
    }

    /** Presence, session key (by public key or by the one the phone kept) and the ATR. */
    private String session(boolean forget) throws Exception {
        if (!attach()) {
            return "the phone has not connected";
        }
        return handshake(forget);
    }

    /** Takes the link the phone made. */
    private boolean attach() throws Exception {
        if (ble) {
            GattPeripheral link = gatt;
            for (int i = 0; i < 200 && (link == null || !link.ready); i++) {
                Thread.sleep(50);
                link = gatt;
            }
            if (link == null || !link.ready || link == servedGatt) {
                return false;
            }
            servedGatt = link;
            in = new DataInputStream(link.replies);
            out = link.commands;
            return true;
        }
        // Like a server that accepts one link: the newest connected socket of the phone not
        // served yet; others stay unanswered.
        BluetoothSocket socket = null;
        for (int i = 0; i < 200 && socket == null; i++) {
            for (BluetoothSocket s : ShadowComputerLink.SOCKETS) {
                if (s.isConnected() && !served.contains(s)) {
                    socket = s;
                }
            }
            Thread.sleep(socket == null ? 50 : 0);
        }
        if (socket == null) {
            return false;
        }
        served.add(socket);
        in = new DataInputStream(shadowOf(socket).getOutputStreamSink());
        out = shadowOf(socket).getInputStreamFeeder();
        return true;
    }

    private String handshake(boolean forget) throws Exception {
        StringBuilder log = new StringBuilder();
        // Over RFCOMM the key is its modulus; over BLE its DER RSAPublicKey (modulus, exponent).
        byte[] modulus = unsigned(((RSAPublicKey) rsa.getPublic()).getModulus());
        if (ble) {
            modulus = org.bouncycastle.asn1.x509.SubjectPublicKeyInfo.getInstance(rsa.getPublic().getEncoded())
                    .parsePublicKey().getEncoded();
        }
        byte[] presence = new byte[6];
        System.arraycopy(keyHash(forget ? new byte[] {1} : modulus), 0, presence, 2, 4);
        Reply known = exchange(1, presence);
        boolean phoneKnowsKey = known.body.length == 4 && known.body[3] == 2;
        log.append("presence -> ").append(phoneKnowsKey ? "key known" : "key unknown").append('\n');
        Reply sealed = phoneKnowsKey ? exchange(3, null) : exchange(2, modulus);
        if (sealed.body.length < 256) {
            return log.append("session key refused: code ").append(sealed.code).toString();
        }
        Cipher unwrap = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        unwrap.init(Cipher.DECRYPT_MODE, rsa.getPrivate());
        byte[] ivAndKey = unwrap.doFinal(sealed.body);
        counter = Arrays.copyOf(ivAndKey, 16);
        aes = Cipher.getInstance("AES/ECB/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOfRange(ivAndKey, 16, ivAndKey.length), "AES"));
        log.append("session key (code ").append(sealed.code).append(") -> AES-").append((ivAndKey.length - 16) * 8).append('\n');
        log.append("ATR ").append(hex(stream(exchange(4, null).body)));
        return log.toString();
    }

    /** Select PIV, verify the PIN, read the 9A certificate and have 9A sign; checks the signature. */
    private String sign(String pin) throws Exception {
        StringBuilder log = new StringBuilder();
        log.append("SELECT PIV -> ").append(status(apdu("00A4040009A00000030800001000"))).append('\n');
        byte[] pinBlock = Arrays.copyOf(pin.getBytes("US-ASCII"), 8);
        for (int i = pin.length(); i < 8; i++) {
            pinBlock[i] = (byte) 0xFF;
        }
        log.append("VERIFY PIN -> ").append(status(apdu("0020008008" + hex(pinBlock)))).append('\n');
        byte[] object = apdu("00CB3FFF055C035FC10500");
        log.append("GET DATA 5FC105 -> ").append(status(object)).append('\n');
        X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(value(value(object, 0x53), 0x70)));
        byte[] data = "signed by the phone".getBytes("UTF-8");
        byte[] digestInfo = concat(unhex("3031300D060960864801650304020105000420"), MessageDigest.getInstance("SHA-256").digest(data));
        byte[] block = new byte[256];
        Arrays.fill(block, (byte) 0xFF);
        block[0] = 0;
        block[1] = 1;
        block[255 - digestInfo.length] = 0;
        System.arraycopy(digestInfo, 0, block, 256 - digestInfo.length, digestInfo.length);
        byte[] template = concat(unhex("7C820106820081820100"), block);
        byte[] first = Arrays.copyOf(template, 255);
        apdu("1087079AFF" + hex(first));
        byte[] rest = Arrays.copyOfRange(template, 255, template.length);
        byte[] signed = apdu("0087079A" + String.format("%02X", rest.length) + hex(rest) + "00");
        log.append("GENERAL AUTHENTICATE 9A -> ").append(status(signed)).append('\n');
        Signature check = Signature.getInstance("SHA256withRSA");
        check.initVerify(certificate.getPublicKey());
        check.update(data);
        boolean valid = check.verify(value(value(signed, 0x7C), 0x82));
        log.append("signature by ").append(certificate.getSubjectX500Principal().getName())
                .append(valid ? " verifies" : " does NOT verify");
        return log.toString();
    }

    /** One APDU through the session; 61xx replies are collected with GET RESPONSE. */
    private byte[] apdu(String command) throws Exception {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] reply;
        do {
            byte[] sent = stream(unhex(command));
            Reply r = exchange(5, sent);
            reply = stream(r.body);
            data.write(reply, 0, reply.length - 2);
            command = "00C00000" + String.format("%02X", reply[reply.length - 1]);
        } while (reply.length >= 2 && reply[reply.length - 2] == 0x61);
        data.write(reply, reply.length - 2, 2);
        return data.toByteArray();
    }

    private Reply exchange(int code, byte[] payload) throws Exception {
        payload = payload == null ? new byte[0] : payload;
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        message.write((payload.length + 2) >> 8);
        message.write(payload.length + 2);
        message.write(code >> 8);
        message.write(code);
        message.write(payload);
        out.write(message.toByteArray());
        out.flush();
        int length = in.readUnsignedShort();
        Reply reply = new Reply();
        reply.code = in.readUnsignedShort();
        reply.body = new byte[length - 2];
        in.readFully(reply.body);
        return reply;
    }

    /** The AES counter stream: each 16-byte block is XORed with the encrypted counter, which then counts up. */
    private byte[] stream(byte[] data) throws Exception {
        byte[] result = new byte[data.length];
        for (int i = 0; i < data.length; i += 16) {
            byte[] pad = aes.doFinal(counter);
            for (int j = i; j < Math.min(data.length, i + 16); j++) {
                result[j] = (byte) (data[j] ^ pad[j - i]);
            }
            for (int k = 15; k >= 0 && ++counter[k] == 0; k--) {
            }
        }
        return result;
    }

    /** The first four bytes of the SHA-1 of the modulus with its zero bytes trimmed at both ends, as the phone computes it. */
    private static byte[] keyHash(byte[] modulus) throws Exception {
        int start = 0;
        int end = modulus.length;
        while (start < end && modulus[start] == 0) {
            start++;
        }
        while (end > start + 1 && modulus[end - 1] == 0) {
            end--;
        }
        return Arrays.copyOf(MessageDigest.getInstance("SHA-1").digest(Arrays.copyOfRange(modulus, start, end)), 4);
    }

    /** The value of the first BER-TLV with this one-byte tag found at the start of data. */
    private static byte[] value(byte[] data, int tag) {
        if ((data[0] & 0xff) != tag) {
            throw new IllegalStateException("no tag " + Integer.toHexString(tag) + " in " + hex(data));
        }
        int length = data[1] & 0xff;
        int offset = 2;
        if (length > 0x80) {
            int count = length - 0x80;
            length = new BigInteger(1, Arrays.copyOfRange(data, 2, 2 + count)).intValue();
            offset += count;
        }
        return Arrays.copyOfRange(data, offset, offset + length);
    }

    private static byte[] unsigned(BigInteger n) {
        byte[] bytes = n.toByteArray();
        return bytes[0] == 0 ? Arrays.copyOfRange(bytes, 1, bytes.length) : bytes;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    private static String status(byte[] response) {
        return hex(Arrays.copyOfRange(response, response.length - 2, response.length));
    }

    static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) {
            s.append(String.format("%02X", b));
        }
        return s.toString();
    }

    static byte[] unhex(String hex) {
        byte[] bytes = new BigInteger("10" + hex, 16).toByteArray();
        return Arrays.copyOfRange(bytes, 1, bytes.length);
    }

    /**
     * The computer's GATT side for the phone's connection: service FFF0 with the auth (FF00) and
     * open (FF01) characteristics. It connects, then indicates on the open characteristic; the
     * phone answers with its name and subscribes to auth. Commands go out as indications on auth
     * in pieces of the MTU; the phone's writes on auth are the replies.
     */
    private final class GattPeripheral extends android.bluetooth.BluetoothGattCallback {
        private final android.bluetooth.BluetoothGatt link;
        private final android.bluetooth.BluetoothGattCallback phone;
        private final android.bluetooth.BluetoothGattCharacteristic auth = characteristic("0000ff00-0000-1000-8000-00805f9b34fb");
        private final android.bluetooth.BluetoothGattCharacteristic open = characteristic("0000ff01-0000-1000-8000-00805f9b34fb");
        private final java.io.PipedOutputStream written = new java.io.PipedOutputStream();
        final java.io.PipedInputStream replies = new java.io.PipedInputStream(4096);
        volatile boolean ready;
        private int mtu = 23;
        final OutputStream commands = new ByteArrayOutputStream() {
            @Override
            public synchronized void flush() {
                byte[] message = toByteArray();
                reset();
                for (int i = 0; i < message.length; i += mtu - 3) {
                    auth.setValue(Arrays.copyOfRange(message, i, Math.min(message.length, i + mtu - 3)));
                    phone.onCharacteristicChanged(link, auth);
                }
            }
        };

        GattPeripheral(android.bluetooth.BluetoothGatt link) {
            this.link = link;
            phone = shadowOf(link).getGattCallback();
            try {
                replies.connect(written);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            android.bluetooth.BluetoothGattService service = new android.bluetooth.BluetoothGattService(
                    UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"), android.bluetooth.BluetoothGattService.SERVICE_TYPE_PRIMARY);
            service.addCharacteristic(auth);
            service.addCharacteristic(open);
            shadowOf(link).addDiscoverableService(service);
            shadowOf(link).allowCharacteristicNotification(auth);
            shadowOf(link).allowCharacteristicNotification(open);
            shadowOf(link).setGattCallback(this);
            gatt = this;
            // The link comes up once the phone holds its BluetoothGatt.
            new android.os.Handler(android.os.Looper.getMainLooper()).post(() ->
                    phone.onConnectionStateChange(link, android.bluetooth.BluetoothGatt.GATT_SUCCESS,
                            android.bluetooth.BluetoothProfile.STATE_CONNECTED));
        }

        private android.bluetooth.BluetoothGattCharacteristic characteristic(String uuid) {
            android.bluetooth.BluetoothGattCharacteristic c = new android.bluetooth.BluetoothGattCharacteristic(UUID.fromString(uuid),
                    android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE | android.bluetooth.BluetoothGattCharacteristic.PROPERTY_INDICATE,
                    android.bluetooth.BluetoothGattCharacteristic.PERMISSION_WRITE);
            c.addDescriptor(new android.bluetooth.BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                    android.bluetooth.BluetoothGattDescriptor.PERMISSION_WRITE));
            return c;
        }

        @Override
        public void onMtuChanged(android.bluetooth.BluetoothGatt g, int mtu, int status) {
            this.mtu = mtu;
            phone.onMtuChanged(g, mtu, status);
        }

        @Override
        public void onServicesDiscovered(android.bluetooth.BluetoothGatt g, int status) {
            phone.onServicesDiscovered(g, status);
        }

        @Override
        public void onConnectionStateChange(android.bluetooth.BluetoothGatt g, int status, int state) {
            phone.onConnectionStateChange(g, status, state);
        }

        @Override
        public void onDescriptorWrite(android.bluetooth.BluetoothGatt g, android.bluetooth.BluetoothGattDescriptor d, int status) {
            phone.onDescriptorWrite(g, d, status);
            if (d.getCharacteristic() == open) {
                // The computer's hello on the open characteristic.
                open.setValue(new byte[] {0, 2, 0, 100});
                phone.onCharacteristicChanged(g, open);
            } else {
                ready = true;
            }
        }

        @Override
        public void onCharacteristicWrite(android.bluetooth.BluetoothGatt g, android.bluetooth.BluetoothGattCharacteristic c, int status) {
            if (c == auth) {
                try {
                    written.write(c.getValue());
                    written.flush();
                } catch (java.io.IOException e) {
                    throw new IllegalStateException(e);
                }
            }
            phone.onCharacteristicWrite(g, c, status);
        }
    }

    private static final class Reply {
        int code;
        byte[] body;
    }
}
