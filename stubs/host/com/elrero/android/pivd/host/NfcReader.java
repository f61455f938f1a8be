// Stand-in for a contactless reader and the phone's NFC stack: binds the app's HostApduService found by its manifest entry and AID group, and exchanges APDUs through its Messenger.
package com.elrero.android.pivd.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.XmlResourceParser;
import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IMessenger;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.xmlpull.v1.XmlPullParser;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * As Android's NFC stack: a SELECT of an AID that no AID group holds is answered 6A82 by the stack;
 * every other APDU goes to the service as MSG_COMMAND_APDU with the bytes under "data" and the
 * reader's Messenger as replyTo, and the service answers MSG_RESPONSE_APDU to it. Services the app
 * starts or binds on this path are created as Android would (once, then onStartCommand/onBind), and
 * run on the calling thread's main looper; call from the main thread.
 */
public class NfcReader {
    private final Context context = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<String> aids = new ArrayList<>();
    private Messenger hostApduService;
    private byte[] response;
    private final Messenger reader = new Messenger(new IMessenger.Stub() {
        @Override
        public void send(Message msg) {
            if (msg.what == HostApduService.MSG_RESPONSE_APDU) {
                response = msg.getData().getByteArray("data");
            }
        }
    });

    /** The response to the APDU, or null when the service gives none within the time. */
    public byte[] transceive(byte[] apdu, long timeoutMillis) throws Exception {
        if (hostApduService == null) {
            bindHostApduService();
        }
        if (apdu.length > 5 && apdu[1] == (byte) 0xA4 && apdu[2] == 4
                && !aids.contains(hex(apdu, 5, Math.min(apdu.length, 5 + (apdu[4] & 0xff))))) {
            return new byte[] {0x6A, (byte) 0x82};
        }
        response = null;
        int started = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().size();
        Message msg = Message.obtain(null, HostApduService.MSG_COMMAND_APDU);
        Bundle data = new Bundle();
        data.putByteArray("data", apdu);
        msg.setData(data);
        msg.replyTo = reader;
        hostApduService.send(msg);
        for (long end = System.currentTimeMillis() + timeoutMillis; response == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            List<Intent> all = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices();
            for (; started < all.size(); started++) {
                service(all.get(started)).onStartCommand(all.get(started), 0, started + 1);
            }
            Thread.sleep(2);
        }
        return response;
    }

    /** Binds a service of the app: it is created if not running, and its onBind binder returned. */
    public IBinder bind(Intent intent) throws Exception {
        return service(intent).onBind(intent);
    }

    /** Destroys the services created here, as when the app's process ends. */
    public void close() {
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        services.clear();
    }

    private void bindHostApduService() throws Exception {
        Intent intent = new Intent(HostApduService.SERVICE_INTERFACE).setPackage(context.getPackageName());
        ServiceInfo info = context.getPackageManager().queryIntentServices(intent, PackageManager.GET_META_DATA).get(0).serviceInfo;
        if (!Manifest.permission.BIND_NFC_SERVICE.equals(info.permission)) {
            throw new IllegalStateException(info.name + " is not guarded by " + Manifest.permission.BIND_NFC_SERVICE);
        }
        XmlResourceParser xml = info.loadXmlMetaData(context.getPackageManager(), HostApduService.SERVICE_META_DATA);
        for (int event; (event = xml.next()) != XmlPullParser.END_DOCUMENT; ) {
            if (event == XmlPullParser.START_TAG && xml.getName().equals("aid-filter")) {
                aids.add(xml.getAttributeValue("http://schemas.android.com/apk/res/android", "name"));
            }
        }
        hostApduService = new Messenger(bind(intent.setComponent(new ComponentName(info.packageName, info.name))));
    }

    @SuppressWarnings("unchecked")
    private Service service(Intent intent) throws ClassNotFoundException {
        String name = intent.getComponent().getClassName();
        if (!services.containsKey(name)) {
            services.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create());
        }
        return services.get(name).get();
    }

    private static String hex(byte[] bytes, int from, int to) {
        StringBuilder s = new StringBuilder();
        for (int i = from; i < to; i++) {
            s.append(String.format("%02X", bytes[i]));
        }
        return s.toString();
    }
}
