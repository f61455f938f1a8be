/*
 * Builds and holds the app-wide object graph for dependency injection. initialize turns the four
 * modules into providers, most wrapped in DoubleCheck so that each yields one shared instance. The
 * injectX methods hand those instances to activities, services, jobs and other targets through the
 * matching shared Injector setters. Each inject override only forwards to its injectX counterpart,
 * and a few accessors expose single cached objects. The constructor runs initialize, so the
 * provider fields are filled before any inject or accessor call. Builder supplies default modules
 * for all but the required AppModule.
 */
package com.elrero.android.pivd;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.solrator.identityGuard.mobilesc.sdk.SmartCredentialProvider;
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

import core.CredentialActivator;
import shared.ActivationHelperFactory;
import shared.ActivationScreenActivityInjector;
import shared.AppModule;
import app.core.BluetoothSyncManager;
import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;
import shared.ClientIdFactory;
import shared.ConfigCallbackInjector;
import shared.ConfigLoader;
import shared.ConfigLoaderFactory;
import shared.ConfigModule;
import shared.ConfigurationConsumer;
import shared.ConfigurationConsumerInjector;
import shared.ContextFactory;
import shared.CredentialFinderFactory;
import shared.CredentialInfoActivityInjector;
import shared.CredentialJob;
import shared.CredentialJobInjector;
import shared.CredentialListActivityInjector;
import app.core.CredentialsProvider;
import shared.CredentialRepositoryFactory;
import app.core.ResultNotifier;
import shared.CredentialResolverFactory;
import app.core.CertRetrievalManager;
import shared.CredentialStoreFactory;
import shared.DCEApplicationInjector;
import shared.DeviceNameFactory;
import shared.EnterPasswordActivityInjector;
import shared.EntrustActivationServiceInjector;
import shared.EntrustCredentialsProviderInjector;
import shared.ExecutorFactory;
import shared.GeneralSettingsFragmentInjector;
import shared.HandlerFactory;
import shared.Injector;
import javax.inject.Provider;
import shared.NotificationHelper;
import shared.PairedDevicesActivityInjector;
import shared.PreferencesFactory;
import shared.PushClient;
import shared.PushClientFactory;
import shared.PushJob;
import shared.PushJobInjector;
import shared.PushNotificationServiceInjector;
import shared.ScanQrActivityInjector;
import shared.ServiceModule;
import shared.SmartCredentialProviderFactory;
import shared.SplashScreenActivityInjector;
import shared.StorageModule;
import shared.SyncManagerFactory;
import shared.SyncManagerInjector;
import core.CredentialRepository;
import shared.TokenStoreFactory;

import java.util.concurrent.ExecutorService;

public final class AppComponent implements Injector {
    /**
     * Kept after construction because the injectX methods call its provideApplication and
     * provideMainHandler on every injection.
     */
    public final AppModule appModule;

    /**
     * Kept so that CredentialFinderFactory.provide can build a credential finder on each injection
     * that needs one.
     */
    public final ServiceModule serviceModule;

    /**
     * Not wrapped in DoubleCheck, so any reuse of the Handler depends on HandlerFactory. It is
     * only handed to ConfigLoaderFactory, never to an injection target.
     */
    public Provider<Handler> handler;

    /**
     * Not cached here. It is passed into most of the other factories in initialize and read
     * directly by getSecureAppsPackageName.
     */
    public Provider<Context> context;

    public Provider<ConfigLoader> configLoader;

    public Provider<SharedPreferences> preferences;

    public Provider<CredentialsProvider> credentialsProvider;

    public Provider<BluetoothSyncManager> syncManager;

    /**
     * Cached CertRetrievalManager shared by the credential list, info, splash and activation
     * screens, and returned by credentialStore().
     */
    public Provider<CertRetrievalManager> credentialStore;

    /**
     * Cached ResultNotifier, injected only into ActivationScreenActivity as its credential
     * resolver.
     */
    public Provider<ResultNotifier> credentialResolver;

    /**
     * Left unwrapped, so PushClientFactory and TokenStoreFactory receive the raw provider. Any
     * sharing of the SmartCredentialProvider depends on SmartCredentialProviderFactory.
     */
    public Provider<SmartCredentialProvider> smartCredentialProvider;

    public Provider<ExecutorService> executor;

    public Provider<PushClient> pushClient;

    /**
     * Cached CredentialRepository, injected as the token store of EntrustActivationService.
     */
    public Provider<CredentialRepository> tokenStore;

    public Provider<CredentialActivator> activationHelper;

    /**
     * Consumed only by ClientIdFactory when the client id is built; no target receives it
     * directly.
     */
    public Provider<String> deviceName;

    /**
     * Cached, so once it has been built from the device name, clientId() returns the same string
     * for the component's lifetime.
     */
    public Provider<String> clientId;

    /**
     * The config module parameter is used only during initialize and is not kept as a field.
     */
    public AppComponent(AppModule appModuleParam,
                        ConfigModule configModuleParam, ServiceModule serviceModuleParam, StorageModule storageModuleParam) {
        // Only appModule and serviceModule are stored, because these two are read again after
        // construction. The other modules live on only inside the providers that initialize builds
        // from them.
        this.appModule = appModuleParam;
        this.serviceModule = serviceModuleParam;
        // Runs after the two module fields are set. Every injectX method and accessor depends on
        // the fields that initialize assigns.
        initialize(appModuleParam, configModuleParam, serviceModuleParam, storageModuleParam);
    }

    public static Builder builder() {
        // The new Builder starts with all modules null; build fills in defaults for every module
        // except AppModule.
        return new Builder();
    }

    public final ConfigCallback injectConfigCallback(ConfigCallback instance) {
        // configLoader is a DoubleCheck provider, so every callback and the application receive
        // the same ConfigLoader instance.
        ConfigCallbackInjector.injectConfigLoader(instance, configLoader.get());
        return instance;
    }

    public final DCEApplication injectDCEApplication(DCEApplication instance) {
        // The application gets the same loader under the name profileLoader.
        // DCEApplication.onCreate relies on it being set before observeProfile adds a listener.
        DCEApplicationInjector.injectProfileLoader(instance, configLoader.get());
        return instance;
    }

    /**
     * The main-thread Handler and the application come straight from appModule, not through cached providers.
     */
    public final BluetoothSyncManager injectBluetoothSyncManager(BluetoothSyncManager instance) {
        SyncManagerInjector.injectHandler(instance, appModule.provideMainHandler());
        SyncManagerInjector.injectApplication(instance, appModule.provideApplication());
        // Preferences and the credentials provider come from cached providers, so the sync manager
        // shares them with the other injected targets.
        SyncManagerInjector.injectPreferences(instance, preferences.get());
        SyncManagerInjector.injectCredentialRepository(instance, credentialsProvider.get());
        return instance;
    }

    public final EntrustActivationService injectEntrustActivationService(
            EntrustActivationService instance) {
        // All three come from DoubleCheck providers, so every activation service shares one
        // executor, one token store and one activation helper.
        EntrustActivationServiceInjector.injectExecutor(instance, executor.get());
        EntrustActivationServiceInjector.injectTokenStore(instance, tokenStore.get());
        EntrustActivationServiceInjector.injectActivationHelper(instance, activationHelper.get());
        return instance;
    }

    public final CredentialListActivity injectCredentialListActivity(CredentialListActivity instance) {
        CredentialListActivityInjector.injectCredentialStore(instance, credentialStore.get());
        CredentialListActivityInjector.injectCredentialRepository(instance, credentialsProvider.get());
        return instance;
    }

    public final PairedDevicesActivity injectPairedDevicesActivity(PairedDevicesActivity instance) {
        PairedDevicesActivityInjector.injectSyncManager(instance, syncManager.get());
        PairedDevicesActivityInjector.injectCredentialRepository(instance, credentialsProvider.get());
        return instance;
    }

    public final ScanQrActivity injectScanQrActivity(ScanQrActivity instance) {
        ScanQrActivityInjector.injectCredentialRepository(instance, credentialsProvider.get());
        // CredentialFinderFactory.provide is called directly with the stored serviceModule and has
        // no provider around it, so each injection asks the factory again.
        ScanQrActivityInjector.injectCredentialFinder(instance, CredentialFinderFactory.provide(serviceModule));
        return instance;
    }

    public final EnterPasswordActivity injectEnterPasswordActivity(EnterPasswordActivity instance) {
        EnterPasswordActivityInjector.injectCredentialFinder(instance, CredentialFinderFactory.provide(serviceModule));
        EnterPasswordActivityInjector.injectCredentialRepository(instance, credentialsProvider.get());
        return instance;
    }

    public final PushNotificationService injectPushNotificationService(
            PushNotificationService instance) {
        // provideNotificationHelper constructs a new NotificationHelper for each injection, and
        // each one wraps the single cached PushClient.
        PushNotificationServiceInjector.injectNotificationHelper(instance, provideNotificationHelper());
        return instance;
    }

    public final CredentialInfoActivity injectCredentialInfoActivity(CredentialInfoActivity instance) {
        CredentialInfoActivityInjector.injectCredentialRepository(instance, credentialsProvider.get());
        CredentialInfoActivityInjector.injectCredentialStore(instance, credentialStore.get());
        return instance;
    }

    public final GeneralSettingsFragment injectGeneralSettingsFragment(GeneralSettingsFragment instance) {
        GeneralSettingsFragmentInjector.injectSyncManager(instance, syncManager.get());
        return instance;
    }

    public final EntrustCredentialsProvider injectEntrustCredentialsProvider(
            EntrustCredentialsProvider instance) {
        // This target receives only appModule values, so it touches none of the providers built in
        // initialize.
        EntrustCredentialsProviderInjector.injectApplication(instance, appModule.provideApplication());
        EntrustCredentialsProviderInjector.injectHandler(instance, appModule.provideMainHandler());
        return instance;
    }

    public final CredentialJob injectCredentialJob(CredentialJob instance) {
        CredentialJobInjector.injectCredentialRepository(instance, credentialsProvider.get());
        CredentialJobInjector.injectApplication(instance, appModule.provideApplication());
        CredentialJobInjector.injectExecutor(instance, executor.get());
        return instance;
    }

    public final SplashScreenActivity injectSplashScreenActivity(SplashScreenActivity instance) {
        // Four dependencies: the cached credential store, credentials provider and config loader,
        // plus a finder made per injection from serviceModule.
        SplashScreenActivityInjector.injectCredentialStore(instance, credentialStore.get());
        SplashScreenActivityInjector.injectCredentialRepository(instance, credentialsProvider.get());
        SplashScreenActivityInjector.injectConfigLoader(instance, configLoader.get());
        SplashScreenActivityInjector.injectCredentialFinder(instance, CredentialFinderFactory.provide(serviceModule));
        return instance;
    }

    public final ActivationScreenActivity injectActivationScreenActivity(ActivationScreenActivity instance) {
        ActivationScreenActivityInjector.injectCredentialStore(instance, credentialStore.get());
        ActivationScreenActivityInjector.injectCredentialRepository(instance, credentialsProvider.get());
        ActivationScreenActivityInjector.injectCredentialResolver(instance, credentialResolver.get());
        return instance;
    }

    public final PushJob injectPushJob(PushJob instance) {
        PushJobInjector.injectApplication(instance, appModule.provideApplication());
        // This is the same cached PushClient that provideNotificationHelper wraps.
        PushJobInjector.injectPushClient(instance, pushClient.get());
        PushJobInjector.injectExecutor(instance, executor.get());
        return instance;
    }

    public final ConfigurationConsumer injectConfigurationConsumer(ConfigurationConsumer instance) {
        ConfigurationConsumerInjector.injectHandler(instance, appModule.provideMainHandler());
        return instance;
    }

    /**
     * Each inject override discards the instance returned by its injectX method, since the target
     * is filled in place.
     */
    @Override
    public void inject(DCEApplication application) {
        injectDCEApplication(application);
    }

    @Override
    public void inject(ConfigCallback callback) {
        injectConfigCallback(callback);
    }

    @Override
    public void inject(BluetoothSyncManager service) {
        injectBluetoothSyncManager(service);
    }

    @Override
    public void inject(EntrustActivationService service) {
        injectEntrustActivationService(service);
    }

    @Override
    public void inject(CredentialListActivity activity) {
        injectCredentialListActivity(activity);
    }

    @Override
    public void inject(GeneralSettingsFragment fragment) {
        injectGeneralSettingsFragment(fragment);
    }

    @Override
    public void inject(PairedDevicesActivity activity) {
        injectPairedDevicesActivity(activity);
    }

    @Override
    public void inject(ScanQrActivity activity) {
        injectScanQrActivity(activity);
    }

    @Override
    public void inject(EnterPasswordActivity activity) {
        injectEnterPasswordActivity(activity);
    }

    @Override
    public void inject(PushNotificationService service) {
        injectPushNotificationService(service);
    }

    @Override
    public void inject(CredentialInfoActivity activity) {
        injectCredentialInfoActivity(activity);
    }

    @Override
    public void inject(EntrustCredentialsProvider provider) {
        injectEntrustCredentialsProvider(provider);
    }

    @Override
    public void inject(CredentialJob target) {
        injectCredentialJob(target);
    }

    @Override
    public CertRetrievalManager credentialStore() {
        // Gives the cached CertRetrievalManager to callers that use the component directly rather
        // than through field injection.
        return credentialStore.get();
    }

    @Override
    public void inject(SplashScreenActivity activity) {
        injectSplashScreenActivity(activity);
    }

    @Override
    public void inject(PushJob target) {
        injectPushJob(target);
    }

    @Override
    public void inject(ConfigurationConsumer target) {
        injectConfigurationConsumer(target);
    }

    @Override
    public void inject(ActivationScreenActivity activity) {
        injectActivationScreenActivity(activity);
    }

    @Override
    public String clientId() {
        // The first call builds the id through ClientIdFactory from the device-name provider;
        // later calls reuse that value.
        return clientId.get();
    }

    @Override
    public CredentialsProvider credentialsProvider() {
        return credentialsProvider.get();
    }

    /**
     * The package whose process the app runs in: another app's when it is wrapped into it (see
     * DCEApplication.isSecondaryProcess), its own otherwise.
     */
    @Override
    public String getSecureAppsPackageName() {
        final String processName = context.get().getApplicationInfo().processName;
        final int separator = processName.indexOf(':');
        // Strips a ":suffix" process name. Example: "pkg.name:worker" gives separator 8 and
        // returns "pkg.name"; a name without ':' gives -1 and is returned whole.
        return separator < 0 ? processName : processName.substring(0, separator);
    }

    public final void initialize(final AppModule appModuleParam, final ConfigModule configModuleParam,
                                 final ServiceModule serviceModuleParam, final StorageModule storageModuleParam) {
        // Order matters because each provider field is passed to later factories as its current
        // value, so it must be assigned above its first use. So handler precedes configLoader,
        // context precedes the factories that take it, smartCredentialProvider and executor
        // precede pushClient, and deviceName precedes clientId.
        this.handler =
                HandlerFactory.create(appModuleParam);
        this.configLoader =
                DoubleCheck.provider(
                        ConfigLoaderFactory.create(configModuleParam, handler));
        this.context =
                ContextFactory.create(appModuleParam);
        // DoubleCheck.provider makes the first get() create the object and every later get()
        // return that same object. The unwrapped handler, context and smartCredentialProvider have
        // no such caching.
        this.preferences =
                DoubleCheck.provider(PreferencesFactory.create(appModuleParam, context));
        // This instance is the one most widely shared: most screens, the sync manager and
        // CredentialJob all receive it.
        this.credentialsProvider =
                DoubleCheck.provider(CredentialRepositoryFactory.create(serviceModuleParam));
        this.syncManager =
                DoubleCheck.provider(SyncManagerFactory.create(serviceModuleParam));
        this.credentialStore =
                DoubleCheck.provider(CredentialStoreFactory.create(appModuleParam, context));
        this.credentialResolver =
                DoubleCheck.provider(CredentialResolverFactory.create(appModuleParam, context));
        this.smartCredentialProvider = SmartCredentialProviderFactory.create(serviceModuleParam,
                context);
        this.executor =
                DoubleCheck.provider(
                        ExecutorFactory.create(serviceModuleParam));
        this.pushClient = DoubleCheck.provider(PushClientFactory.create(context,
                smartCredentialProvider, executor));
        this.tokenStore = DoubleCheck.provider(
                TokenStoreFactory.create(serviceModuleParam, smartCredentialProvider));
        this.activationHelper =
                DoubleCheck.provider(ActivationHelperFactory.create(serviceModuleParam,
                        context));
        this.deviceName =
                DoubleCheck.provider(DeviceNameFactory.create(storageModuleParam,
                        context));
        this.clientId =
                DoubleCheck.provider(ClientIdFactory.create(storageModuleParam,
                        deviceName));
    }

    /**
     * Not cached: each call returns a new helper around the shared PushClient.
     */
    public final NotificationHelper provideNotificationHelper() {
        return new NotificationHelper(pushClient.get());
    }

    /**
     * The fields are public and can be set directly; only AppModule has a setter.
     */
    public static final class Builder {
        public AppModule appModule;

        public ConfigModule configModule;

        public ServiceModule serviceModule;

        public StorageModule storageModule;

        public Builder() {
        }

        public Injector build() {
            // appModule is the only required module. Dagger's checkBuilderRequirement throws
            // IllegalStateException when it is null, for example when setAppModule was never
            // called.
            Preconditions.checkBuilderRequirement(appModule, AppModule.class);
            // The other three modules are default-constructed when absent, so a builder given only
            // an AppModule still builds a full component.
            if (configModule == null) {
                configModule = new ConfigModule();
            }
            if (serviceModule == null) {
                serviceModule = new ServiceModule();
            }
            if (storageModule == null) {
                storageModule = new StorageModule();
            }
            return new AppComponent(appModule, configModule, serviceModule, storageModule);
        }

        public Builder setAppModule(AppModule appModule) {
            // checkNotNull rejects null here at once instead of leaving the failure to build.
            this.appModule = Preconditions.checkNotNull(appModule);
            return this;
        }
    }
}
