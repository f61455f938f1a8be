/*
 * Lists every class the graph can fill through an inject overload, plus the few objects it hands
 * out directly; AppInjector returns the instance that DCEApplication builds. Each inject call sets
 * the target's injectable fields, as the per-class injector helpers in this package do, so a
 * target must be injected before it reads those fields.
 */
package shared;

import app.core.BluetoothSyncManager;
import app.core.CertRetrievalManager;
import app.core.CredentialsProvider;

import com.elrero.android.pivd.DCEApplication;
import com.elrero.android.pivd.SplashScreenActivity;
import com.elrero.android.pivd.bluetooth.PairedDevicesActivity;
import com.elrero.android.pivd.certsretreival.ActivationScreenActivity;
import com.elrero.android.pivd.certsretreival.EnterPasswordActivity;
import com.elrero.android.pivd.config.ConfigCallback;
import com.elrero.android.pivd.credentialinfo.CredentialInfoActivity;
import com.elrero.android.pivd.credentialinfo.CredentialListActivity;
import com.elrero.android.pivd.entrust.EntrustActivationService;
import com.elrero.android.pivd.entrust.EntrustCredentialsProvider;
import com.elrero.android.pivd.pushnotification.PushNotificationService;
import com.elrero.android.pivd.qr.ScanQrActivity;
import com.elrero.android.pivd.ui.settings.GeneralSettingsFragment;

/**
 * The application's injection graph, as AppComponent implements it.
 */
public interface Injector {
    /**
     * Sets the application's profileLoader field to the graph's ConfigLoader.
     */
    void inject(DCEApplication application);

    void inject(ConfigCallback callback);

    void inject(BluetoothSyncManager service);

    void inject(EntrustActivationService service);

    void inject(CredentialListActivity activity);

    void inject(GeneralSettingsFragment fragment);

    void inject(PairedDevicesActivity activity);

    void inject(ScanQrActivity activity);

    void inject(EnterPasswordActivity activity);

    void inject(PushNotificationService service);

    void inject(CredentialInfoActivity activity);

    void inject(EntrustCredentialsProvider provider);

    void inject(CredentialJob target);

    /**
     * Unlike the inject overloads, this accessor and the others below return graph objects to code
     * that is not injected itself.
     */
    CertRetrievalManager credentialStore();

    void inject(SplashScreenActivity activity);

    void inject(PushJob target);

    void inject(ConfigurationConsumer target);

    void inject(ActivationScreenActivity activity);

    /**
     * The client id is built from the device name, which StorageModule builds from the context.
     */
    String clientId();

    CredentialsProvider credentialsProvider();

    String getSecureAppsPackageName();
}
