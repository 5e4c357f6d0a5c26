package com.tcs.app;

import app.core.Device;
import app.core.Logger;
import app.core.TcsManager;
import app.core.TcsProtocol;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.ui.AppSettings;
import app.ui.AppState;
import app.ui.HelpPopup;
import app.ui.PermissionChecker;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.tcs.app.connection.ConnectionController;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * Main screen that lists the devices found. The adapter, the message handler, the selected device
 * and the current instance are static, so the static helpers and callbacks reach whichever
 * instance was created last.
 */
public class ActivityDevices extends AppCompatActivity {

    /**
     * Set in onCreate and cleared in onDestroy. The static helpers check it for null because
     * callbacks can arrive after the activity is gone.
     */
    private static Activity instance = null;                                    /* Instancja aktualnej karty */

    private static DeviceAdapter deviceAdapter = null;                          /* Adapter TcsDevice */

    private Handler retryHandler = null;                                        /* Handler do skanowania WiFi */

    /**
     * Set by selectDevice before any WiFi switch. The connection listener in onCreate reads it and
     * clears it once the switch succeeds or fails.
     */
    public static Device selectedDevice = null;                         /* Wybrane urzadzenie */

    private AppSettings config = null;                                        /* Zapamietane ustawienia */

    private WifiStateReceiver networkReceiver = null;                         /* Przechwytywanie zmiany stanu sieci WiFi */

    private UpdateChecker updateChecker = null;                                    /* Skaner nowych wersji */

    private WifiController wifiScanner = null;                                /* Skanowanie WiFi */

    /**
     * Holds the WiFi network the phone last joined, or null after a failed join. applyTcpState
     * passes it to device.setMode when TCP connects.
     */
    static TcsManager.NetworkNode joinedNetwork = null;                               /* Informacje o sieci WiFi */



    DiscoveryService discoveryService = null;                                   /* Rejestr urzadzen */

    /**
     * Created at the end of onCreate. connectDevice and onDeviceInitialized post through it, so
     * both depend on onCreate having run.
     */
    private static Handler messageHandler = null;                               /* Handler wiadomosci */


    /*
     *  Aktywuj wybrane urzadzenie
     */
    public static void connectDevice(Device device) {

        /* Blokuj podłączenie, gdy urządzenie jest już wybrane */
        if (TcsManager.getSelectedDevice() != null)
            return;

        /* Zapamiętaj wybrane urządzenie */
        TcsManager.getSession().setDevice(device);
        // connectDevice returns early while a selected device exists. The selection is cleared
        // only in applyTcpState on disconnect, so only one connection attempt runs at a time.
        TcsManager.setSelectedDevice(device);
        device.setReady(false);

        /* Jeśli aktualnie jesteśmy podłączeni do tego samego urządzenia TCS */
        if (device.isActive()) {
            Log.e("ActivityDevices", "TCS is connected yet");
        } else {
            /* Jeśli sprawdzanie wersji jest wyłączone, od razu przejdź do okna zarządzania */
            if (TcsManager.getSelectedDevice() != null && TcsManager.getSelectedDevice().isVersionCheckDisabled()) {
                // Key 0 opens the management window at once. A device with version checking
                // disabled, such as the demo entry, never opens a TCP connection.
                Message message = messageHandler.obtainMessage();
                Bundle bundle = new Bundle();
                bundle.putInt("message_key", 0);
                message.setData(bundle);
                messageHandler.sendMessage(message);
            } else {
                /* W innym przypadku zainicjuj połączenie TCP */
                ConnectionController connection = new ConnectionController(device.getAddress(), TcsManager.getTcpPort());
                AppState.setConnection(connection);
                attachConnectionListener(connection);
                connection.start(instance);
            }
        }
    }


    /*
     *  Nowy handler interfejsu
     */
    @SuppressLint("HandlerLeak")
    private Handler createMessageHandler() {
        // A Handler built this way posts to the looper of the thread that creates it. That is the
        // main thread in onCreate, so starting and finishing activities here always happens on the
        // UI thread.
        return new Handler() {

            @Override
            public void handleMessage(Message message) {
                Intent intent;
                int key = message.getData().getInt("message_key");

                /* Jeśli klucz to 0 */
                if (key == 0) {
                    /* W trybie 1 zapamiętaj urządzenie */
                    Device device = TcsManager.getSelectedDevice();
                    // The device is saved only in mode 1, which selectDevice sets before
                    // connecting. Entries with version checking disabled are never saved.
                    if (!device.isVersionCheckDisabled() && TcsManager.getMode() == 1) {
                        device.setConnected(true);
                        config.saveDevice(device);
                    }
                    ActivityPassword.closeInstance();
                    ActivityWait.reset();

                    /* Przejdź do okna zarządzania */
                    intent = new Intent(ActivityDevices.this, ActivityTabsFragment.class);
                    ActivityDevices.this.startActivity(intent);
                    ActivityWifiCfg.finishCurrent();
                    // This screen finishes after handing over to the management window. Pressing
                    // back there does not return to this list.
                    ActivityDevices.this.finish();
                }
            }
        };
    }


    /*
     *  Pobierz instancję bieżącej aktywności
     */
    public static ActivityDevices getInstance() {
        return (ActivityDevices) ActivityDevices.instance;
    }


    /*
     *  Aktywuj guzik pomocy
     */
    private void bindHelpButton() {
        /* Przypisz słuchacza do guzika pomocy */
        findViewById(R.id.btnHelp)
                .setOnClickListener(view -> {
                    showHelpPopup(view);
                });
    }


    /*
     *  Potwierdź ostrzeżenie o wersji protokołu
     */
    private static void onProtocolWarningOk(View view) {
        ActivityWait.reset();
    }


    /*
     *  Posortuj listę i powiadom o niej adaptera
     */
    private static void sortAndNotifyAdapter() {
        if (deviceAdapter != null) {
            // The adapter is built on the same list returned by TcsManager.getDevices(), so the
            // list is sorted in place before the views are refreshed.
            Collections.sort(TcsManager.getDevices());
            deviceAdapter.refreshItems();
        }
    }


    /*
     *  Pokaż podręczne
     */
    private void showHelpPopup(View view) {
        new HelpPopup(instance, getString(R.string.help_findDevices), view, android.view.Gravity.START);
    }


    /*
     *  Otworz szuflade
     */
    private static void openDrawer(DrawerLayout drawer, View view) {
        drawer.openDrawer(Gravity.LEFT);
    }


    /*
     *  Zaktualizuj liste urzadzen
     */
    private void updateDeviceList() {

        /* Opcjonalnie dodaj przykładowe urządzenie */
        addDemoDevice();

        /* Posortuj listę */
        Collections.sort(TcsManager.getDevices());
        if (deviceAdapter != null) deviceAdapter.refreshItems();

        /* Podłącz się do urządzenia w siecie WiFi, do którego jesteśmy zalogowani */
        List<Device> devices = TcsManager.getDevices();
        // Auto-select applies only to initialized WiFi devices that have a WiFi address. It
        // happens only while the phone's SSID exactly equals the TCS network name.
        for (int i = 0; devices != null && i < devices.size(); i++) {
            Device device = devices.get(i);
            if (device.isWifi() && device.hasWifiAddress() && device.isInitialized()) {
                // This uses an exact match. The scan callback uses contains() instead, to pick out
                // device networks whose names include the TCS name.
                if (wifiScanner.getSsid().equals(TcsManager.wifiSsid)) {
                    selectDevice(device);
                }
            }
        }

        /* Podłącz guzik do wyświetlania pomocy */
        bindHelpButton();

        /* Posortuj po raz drugi */
        Collections.sort(TcsManager.getDevices());
        if (deviceAdapter != null) deviceAdapter.refreshItems();
    }


    /*
     *  Plan aktualizacji listy urzadzen
     */
    private void postUpdateDeviceList() {
        // Returns when the activity has been destroyed. Otherwise the list update is moved onto
        // the UI thread, because discovery reports from its own callback.
        if (instance == null) return;
        instance.runOnUiThread(() -> {
            updateDeviceList();
        });
    }


    /*
     *  Wypisz w logach
     */
    private static void logWithLevel(Logger.LogLevel level, String tag, String msg) {
        // Levels other than error, info and warning are dropped.
        switch (level) {
            case LOG_ERROR:
                Log.e(tag, msg);
                break;
            case LOG_INFO:
                Log.i(tag, msg);
                break;
            case LOG_WARNING:
                Log.w(tag, msg);
                break;
        }
    }


    /*
     *  Odswiez posortowana liste urzadzen
     */
    private static void refreshSortedDevices() {
        if (deviceAdapter != null) {
            Collections.sort(TcsManager.getDevices());
            deviceAdapter.refreshItems();
        }
    }


    /*
     *  Obsluga WiFi
     */
    private void onWifiStateChanged(WifiStateReceiver.WifiState state) {

        switch (state) {
            case TCS_WIFI_STATE_CONNECTED:
                // The multicast lock is taken before discovery restarts. Android WiFi filters
                // multicast packets unless such a lock is held. It is released only on disconnect,
                // not in the "other" state.
                if (wifiScanner != null) wifiScanner.acquireMulticastLock();
                if (AppState.getDiscoveryService() != null) {
                    AppState.getDiscoveryService().startDiscovery();
                    AppState.getDiscoveryService().restart();
                }
                if (updateChecker != null)
                    updateChecker.checkUpdates(instance, config.getVersionName());
                break;
            case TCS_WIFI_STATE_DISCONNECTED:
                if (AppState.getDiscoveryService() != null) AppState.getDiscoveryService().stopDiscovery();
                if (wifiScanner != null) wifiScanner.releaseMulticastLock();
                break;
            case TCS_WIFI_STATE_OTHER:
                if (AppState.getDiscoveryService() != null) AppState.getDiscoveryService().stopDiscovery();
                break;
        }
    }


    /*
     *  Zatrzymaj animację odświeżania
     */
    private void stopRefreshing() {
        /* Zatrzymaj animację odświeżania */
        SwipeRefreshLayout mCurrentSwipeRefreshLayout = findViewById(R.id.RelativeLayout1);
        mCurrentSwipeRefreshLayout.setRefreshing(false);
    }


    /*
     *  Po naciśnięciu na TCSa podłącz się do niego
     */
    private void onDeviceClick(AdapterView<?> parent, final View view, int position, long id) {
        // The position indexes straight into the shared device list. This works because the
        // adapter shows that same list in the same sorted order.
        selectDevice(TcsManager.getDevices().get(position));
    }


    /*
     *  Po dłuższym przytrzymaniu wyświetl szczegóły dla tego urządzenia
     */
    private boolean onDeviceLongClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(getBaseContext(), ActivityDeviceInfo.class);
        // Only the index is passed. ActivityDeviceInfo therefore sees the right device only if the
        // list is not re-sorted before it reads it.
        intent.putExtra("TCS_position", position);
        ActivityDevices.this.startActivity(intent);
        return true;
    }


    /*
     *  Przejdz do aplikacji w Sklepie Google Play
     */
    private void openAppStore(View v) {

        /* Zapamietaj kontekst aplikacji */
        Activity context = this;

        /* Pobierz nazwę pakietu tej aplikacji */
        String appPackageName = context.getPackageName();
        try {
            /* Przejdź do okna Sklepu Play */
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (android.content.ActivityNotFoundException anfe) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }


    /*
     *  Wyświetl informację o nowej wersji aplikacji
     */
    private void showUpdateWindow(String date, String versionName) {
        /* Wyświetl okno */
        ActivityWait.showWaitWithButton(this.getString(R.string.waitNewAppUpdate), this.getString(R.string.waitNewAppUpdate_desc),
                ActivityWait.WaitType.TCS_WAIT_TYPE_BUTTON, v -> openAppStore(v),
                this.getString(R.string.waitNewAppUpdate_button), null);
    }


    /*
     *
     *  Anuluj proces rejestracji TCSa
     */
    private static void cancelDeviceInit() {
        // Nothing is reset when there is no connection, so the wait window stays open in that
        // case.
        if (AppState.getConnection() != null) {
            AppState.getConnection().stop(ActivityDevices.instance);
            ActivityWait.reset();
        }
    }


    /*
     *
     *  Sprawdź czy urządzenie jest gotowe do pracy
     */
    private void onDeviceInitialized(boolean pendingMode) {

        /* Jeśli inicjalizacja urządzenia jest w toku */
        if (pendingMode) {
            /* Wyświetl komunikat oczekiwania */
            Log.i("ActivityDevices", "Device initialization pending...");
            // While initialization is pending, a wait window shows the phone's local address.
            // Cancelling it stops the connection through cancelDeviceInit.
            ActivityWait.showWaitReturn(getString(R.string.waitDeviceInitPending),
                    getString(R.string.waitDeviceInitPending_desc, TcsManager.getPhoneName()), ActivityDevices::cancelDeviceInit);
        }
        /* Jeśli urządzenie jest zainicjowane */
        else {
            /* Wyślij komendy inicjujące */
            Log.i("ActivityDevices", "Device initialized: ");
            // The hardware version thresholds add up. For example, version 433 gets preferences,
            // date and time, logging off and config page 0, but not pages 1 to 7.
            if (TcsManager.getSelectedDevice().getHardwareVersion() > 300) {
                TcsManager.getSelectedDevice().requestPreferences();
            }
            if (TcsManager.getSelectedDevice().getHardwareVersion() > 400) {
                if (TcsManager.getSession() != null) TcsManager.getSession().sendDateTime(Calendar.getInstance());
            }
            if (TcsManager.getSelectedDevice().getHardwareVersion() > 427) {
                if (TcsManager.getSession() != null) TcsManager.getSession().sendLoggingOff();
            }
            if (TcsManager.getSelectedDevice().getHardwareVersion() > 432) {
                if (TcsManager.getSession() != null) TcsManager.getSession().sendGetConfig((byte) 0);
            }
            // At 10300 and above, every earlier request is also sent, since 10300 exceeds all the
            // lower thresholds. Config pages 1 to 7 follow page 0 in order.
            if (TcsManager.getSelectedDevice().getHardwareVersion() >= 10300) {
                if (TcsManager.getSession() != null) {
                    TcsManager.getSession().sendGetConfig((byte) 1);
                    TcsManager.getSession().sendGetConfig((byte) 2);
                    TcsManager.getSession().sendGetConfig((byte) 3);
                    TcsManager.getSession().sendGetConfig((byte) 4);
                    TcsManager.getSession().sendGetConfig((byte) 5);
                    TcsManager.getSession().sendGetConfig((byte) 6);
                    TcsManager.getSession().sendGetConfig((byte) 7);
                }
            }

            /* Przejdź do okna zarządzania */
            Message message = messageHandler.obtainMessage();
            Bundle bundle = new Bundle();
            bundle.putInt("message_key", 0);
            message.setData(bundle);
            messageHandler.sendMessage(message);
        }
    }


    /*
     *
     *  Zaktualizuj liste urządzeń
     */
    private static void sortAndNotifyAdapterOnUi() {
        Collections.sort(TcsManager.getDevices());
        if (deviceAdapter != null) deviceAdapter.refreshItems();
    }


    /*
     *
     *  Odśwież po przeciągnięciu ekranu
     */
    private void onSwipeRefresh() {
        if (AppState.getDiscoveryService() != null) AppState.getDiscoveryService().restart();
        instance.runOnUiThread(() -> sortAndNotifyAdapterOnUi());
        checkLocationPermissions();
    }


    /*
     *
     *  Wyczyść i odbuduj listę urządzeń
     */
    private static void resetDeviceList() {
        // The shared list and the adapter are both emptied. The demo entry is then re-added and
        // discovery is restarted to fill the list again.
        TcsManager.getDevices().clear();
        if (deviceAdapter != null) {
            deviceAdapter.clear();
            deviceAdapter.refreshItems();
        }

        /* Opcjonalnie dodaj przykładowe urządzenie */
        addDemoDevice();
        if (AppState.getDiscoveryService() != null) {
            AppState.getDiscoveryService().stopDiscovery();
            AppState.getDiscoveryService().startDiscovery();

        }
        if (deviceAdapter != null) {
            Collections.sort(TcsManager.getDevices());
            deviceAdapter.refreshItems();
        }
    }


    /*
     *
     *  Poproś o brakujące uprawnienia
     */
    private void requestLocationPermissions(List permissions, View view) {

        /* Zgromadz zbiór uprawnien do aplikacji */
        String[] permissionArray = new String[permissions.size()];
        for (int i = 0; i < permissions.size(); i++) {
            permissionArray[i] = (String)permissions.get(i);
        }
        // Request code 2 must match the case handled in onRequestPermissionsResult.
        requestPermissions(permissionArray, 2);
        ActivityWait.reset();
    }


    /*
     *
     *  Pomiń wymóg nadawania uprawnien
     */
    private static void skipPermissions(View view) {
        // Leaving the ready flag false makes checkLocationPermissions return early. The prompt is
        // not shown again and no WiFi scan is started until the flag is set back.
        AppState.setReady(false);
        ActivityWait.reset();
    }


    /*
     *
     *  Odpal odkrywanie TCSa po sieci
     */
    private void rescanDevices() {
        if (AppState.getDiscoveryService() != null) AppState.getDiscoveryService().restart();

        /* Sprawdź ponownie uprawnienia */
        checkLocationPermissions();
        // Clearing the handler lets scheduleRescan post again. This makes rescanDevices repeat
        // itself every 10 s.
        retryHandler = null;
        scheduleRescan(10000);
    }


    /*
     *
     *  Odśwież adapter
     */
    private static void notifyAdapter() {
        if (deviceAdapter != null) {
            deviceAdapter.refreshItems();
        }
    }


    /*
     *
     *  Implementacja interfejsu TCP
     */
    private static void onTcpStateChanged(boolean state) {
        Log.i("ActivityDevices", "stateTcpChanged: " + state);
        applyTcpState(state);
    }


    /*
     *
     *  Odśwież listę po rozłączeniu
     */
    private static void refreshAfterTcpChange() {
        if (deviceAdapter != null) {
            Collections.sort(TcsManager.getDevices());
            deviceAdapter.refreshItems();
        }
    }


    /*
     *
     *  Zainicjuj listę urządzeń
     */
    private DeviceAdapter setupDeviceList() {
        ListView deviceView = (ListView) findViewById(R.id.listTcs);

        /* Utwórz adapter listy urządzeń */
        DeviceAdapter adapter = new DeviceAdapter(this, R.layout.list_tcs, TcsManager.getDevices());
        deviceView.setAdapter(adapter);

        /* Dodaj listenera */
        adapter.setListener(() -> stopRefreshing());

        /* Po naciśnięciu na TCSa podłącz się do niego */
        deviceView.setOnItemClickListener((parent, view, position, id) -> onDeviceClick(parent, view, position, id));

        /* Po dłuższym przytrzymaniu wyświetl szczegóły dla tego urządzenia */
        deviceView.setOnItemLongClickListener((parent, view, position, id) -> onDeviceLongClick(parent, view, position, id));

        return adapter;
    }


    /*
     *
     *  Zainicjuj listenera aktualizacji
     */
    private void setupUpdateChecker() {
        updateChecker = new UpdateChecker();
        updateChecker.setUpdateListener((date, versionName) -> showUpdateWindow(date, versionName));
    }


    /*
     *
     *  Zarejestruj callbacki
     */
    private void setupTcpStateListener() {
        TcsManager.getSession().setInitListener(pendingMode -> onDeviceInitialized(pendingMode));
    }


    /*
     *
     *  Ustaw guzik odswiezania ekranu
     */
    private void setupSwipeRefresh() {
        /* Animacja dociągania ekranu */
        SwipeRefreshLayout mCurrentSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.RelativeLayout1);
        mCurrentSwipeRefreshLayout.setOnRefreshListener(() -> onSwipeRefresh());
    }


    /*
     *
     *  Posortuj i odśwież listę urządzeń po zmianie
     */
    static void refreshDeviceListOnUi() {
        if (instance == null) return;
        instance.runOnUiThread(() -> resetDeviceList());
    }


    /*
     *
     *  Sprawdź konieczność nadawania uprawnien do lokalizacji
     */
    private void checkLocationPermissions() {

        // The ready flag gates this check. It is set to false while the permission window is open,
        // so repeated calls do not stack windows.
        if (!AppState.isReady()) return;

        List permissions = PermissionChecker.missingPermissions(requiredPermissions, this);
        if (permissions.size() > 0) {
            AppState.setReady(false);
            ActivityWait.showWaitYesNo(getString(R.string.permissionsLocationWindow),
                    getString(R.string.permissionsLocationWindow_desc),
                    view -> requestLocationPermissions(permissions, view),
                    getString(R.string.permissionsLocationWindow_buttonYes),
                    view -> skipPermissions(view),
                    getString(R.string.permissionsLocationWindow_buttonNo), null);
        } else {
            // A WiFi scan starts only when every required permission is already granted.
            wifiScanner.startScan();
        }
    }


    /*
     *
     *  Zaplanuj skanowanie WiFi
     */
    private void scheduleRescan(int delay) {
        // At most one rescan is pending. Later calls are ignored until rescanDevices, or the cancel
        // before a network switch in selectDevice, clears retryHandler, so the 1000 ms delays from
        // onRestart and onResume have no effect while a 10 s rescan is queued.
        if (retryHandler == null) {
            retryHandler = new Handler();
            retryHandler.postDelayed(() -> rescanDevices(), delay);
        }
    }


    /*
     *
     *  Dodaj urządzenie demo
     */
    private static void addDemoDevice() {
        // The demo entry is added only when the demo is allowed and an activity exists. The
        // authKey lookup keeps repeated calls from adding duplicates.
        if (TcsManager.isDemoAllowed() && instance != null) {
            AppSettings appSettings = new AppSettings(instance);
            Device device = new Device();
            device.name = "DEMO";
            device.setType((byte) 7);
            // Loopback addresses are used. With version checking disabled, connectDevice never
            // opens a socket to them.
            device.setAddress("127.0.0.1", Device.IpKind.TCS_IPv4_ETH, false);
            device.setAddress("127.0.0.2", Device.IpKind.TCS_IPv4_WIFI, false);
            device.setVersionCheckDisabled(true);
            device.setInitialized(true);
            device.hardwareVersion = appSettings.getVersionBytes();
            device.setTimestamp(appSettings.currentTimeMillis());
            device.setFirmwareVersion(TcsProtocol.getVersionBytes());
            device.secretKey = "TCS-000000-000000".getBytes(StandardCharsets.UTF_8);
            if (TcsManager.findDevice(device.secretKey) == null)
                TcsManager.getDevices().add(device);
            Collections.sort(TcsManager.getDevices());
            if (instance != null) {
                instance.runOnUiThread(() -> notifyAdapter());
            }
        }
    }


    /*
     *
     *  Załaduj listener TCP
     */
    private static void attachConnectionListener(ConnectionController connection) {
        connection.setOnChangedStateListener(state -> onTcpStateChanged(state));
    }


    /*
     *
     *  Zastosuj zmianę stanu połączenia TCP
     */
    private static void applyTcpState(boolean state) {
        // With no selected device or no session, the state change is ignored.
        Device device = TcsManager.getSelectedDevice();
        if (device == null) return;
        if (TcsManager.getSession() == null) return;

        /* Po nawiazaniu polaczenia */
        if (state) {
            // On connect, the init command is sent and the device is marked active but not ready.
            // The network joined last is recorded as its mode.
            TcsManager.getSession().sendDeviceInit();
            device.setReady(false);
            device.setActive(true);
            device.setMode(joinedNetwork);
        }
        /* W razie rozlaczenia przywracaj czesc pol do stanu domyslnego */
        else {
            // On disconnect, the fields are reset, the selection is cleared, and the connection is
            // stopped and the windows of the connect step closed, as a cancel does. This lets
            // connectDevice accept a new device.
            device.setActive(false);
            device.setMode(null);
            device.setOnline(false);
            device.setReady(true);
            TcsManager.setSelectedDevice(null);

            ActivityPassword.closeInstance();
            cancelDeviceInit();

            if (instance != null) {
                instance.runOnUiThread(() -> refreshAfterTcpChange());
            }
        }
    }


    /*
     *
     *  Zaktualizuj stan urządzenia
     */
    private void selectDevice(Device device) {
        if (device == null) return;
        /* Sprawdz wersje protokołu */
        if (device.getFirmwareVersion() > TcsProtocol.getVersion()) {
            ActivityWait.showWaitWithButton(getString(R.string.warning), getString(R.string.warning_protocol_version),
                    ActivityWait.WaitType.TCS_WAIT_TYPE_BUTTON, view -> onProtocolWarningOk(view), getString(R.string.warning_ok), null);
            return;
        }
        /* Pobierz z listy zaznaczonego TCSa */
        selectedDevice = device;
        /* Jeśli urządzenie jest zainicjowane i ma adres */
        if (device.isInitialized() &&
                (!device.getAddress().isEmpty() || device.isWifi())) {
            /* Urządzenie jest online */
            device.setOnline(true);
            /* Aktualizuj wygląd listy */
            if (instance != null) {
                instance.runOnUiThread(() -> sortAndNotifyAdapter());
            }

            /* Dla urządzeń dostępnych przez WiFi... */
            if (device.isWifi() && device.getInfo() != null && !device.hasEthernetAddress()) {
                device.setReady(false);

                /* ... wyszukaj sieć, do której można przełączyć telefon */
                TcsManager.NetworkNode node = TcsManager.findNode(device.getLabel());
                /* Gdy sieć jest zapamiętana */
                if (node != null) {

                    /* Przed połączeniem z WiFi zatrzymaj odkrywanie */
                    if (discoveryService != null) {
                        // Discovery and any pending rescan are stopped before the network switch;
                        // the handler is dropped so that scheduleRescan posts again. The
                        // connection listener restarts discovery once the switch succeeds.
                        AppState.setReady(false);
                        if (retryHandler != null) retryHandler.removeCallbacksAndMessages(null);
                        retryHandler = null;
                        discoveryService.stopDiscovery();
                    }
                    /* Przełącz telefon do WiFi */
                    wifiScanner.connect(node);
                }
                /* W przeciwnym razie, jeśli urządzenie jest zabezpieczone, połącz z jego siecią */
                else if (device.isSecure()) {
                    AppState.setReady(false);
                    /* Przed połączeniem z WiFi zatrzymaj odkrywanie */
                    if (discoveryService != null) {
                        if (retryHandler != null) retryHandler.removeCallbacksAndMessages(null);
                        retryHandler = null;
                        discoveryService.stopDiscovery();
                    }
                    /* Wpisz SSID i spróbuj połączyć się */
                    node = new TcsManager.NetworkNode();
                    // For a secure device, the network name comes from the info field. The label
                    // and the stored WiFi password are also copied into the node.
                    node.name = device.getInfo();
                    node.address = device.getLabel();
                    node.description = TcsManager.wifiPassword;
                    wifiScanner.connect(node);
                }
                /* W innym razie wyświetl okno z hasłem do sieci WiFi */
                else if (!ActivityWifiPassword.isVisible()) {
                    /* Poprzez aktywność poinformuj, jaki TCS będzie nim zarządzał */
                    Intent intent = new Intent(ActivityDevices.instance.getBaseContext(), ActivityWifiPassword.class);
                    intent.putExtra("ssid", device.getInfo());
                    intent.putExtra("mac", device.getLabel());
                    ActivityDevices.instance.startActivity(intent);

                }
            }
            /* Zainicjuj operacje na urządzeniach podłączonych bezpośrednio lub bezpieczną komunikację WiFi */
            else {
                config.setTcsName(device.name);
                // Mode 1 is set before connecting. That makes the message handler remember the
                // device after a successful connection.
                TcsManager.setAdminMode();

                /* Jeśli mamy zapamiętane hasło zainicjuj komunikację */
                if (device.getAuthKey() != null) {
                    ActivityDevices.connectDevice(device);
                } else if (!ActivityPassword.isActive) {
                    /* W razie braku hasła, poproś o nie */
                    Intent intent = new Intent(getBaseContext(), ActivityPassword.class);
                    startActivity(intent);
                }
            }
        }
    }


    /*
     *
     * Ustaw orientację ekranu
     */
    public static void applyScreenRotation(Boolean autoRotation) {
        if (instance == null) return;

        if (autoRotation) {
            // The system auto-rotate setting is 1 when on; a missing setting counts as off.
            boolean autoRotationOn = Settings.System.getInt(instance.getContentResolver(),
                    Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
            instance.setRequestedOrientation(autoRotationOn ?
                    ActivityInfo.SCREEN_ORIENTATION_SENSOR : ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        } else {
            instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        }
    }


    /*
     *
     *  Zwraca referencję do obiektu wifiScanner
     */
    public WifiController getWifiScanner() {
        return wifiScanner;
    }


    /*
     *
     *  Sprawdź, czy lokalizacja jest włączona
     */
    public boolean isLocationEnabled() {

        // A location mode of 0 means location is off. A missing setting is reported and also
        // treated as off.
        int locationMode = 0;
        try {
            locationMode = Settings.Secure.getInt(getBaseContext().getContentResolver(), Settings.Secure.LOCATION_MODE);
        } catch (Settings.SettingNotFoundException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
            return false;
        }
        return locationMode != 0;
    }


    /*
     *
     *  Zatrzymaj połączenie i zamknij aplikację
     */
    @Override
    public void onBackPressed() {
        if (AppState.getConnection() != null)
            AppState.getConnection().stop(this);
        // The connection is stopped first, because System.exit ends the process without going
        // through the remaining lifecycle callbacks.
        System.exit(0);
    }


    /*
     *
     *  Sprawdz czy nie zmienila się orientacja ekranu
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig == null) return;
        if (ActivityDevices.instance != null) {
            // The activity is recreated, so onCreate rebuilds the layout for the new
            // configuration.
            ActivityDevices.instance.recreate();
        }
    }


    /*
     *
     *  Zainicjuj GUI
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /* Zainicjuj GUI i zapamiętaj kartę */
        setContentView(R.layout.activity_tcs);
        // The instance must be set before the code below, because addDemoDevice and the error and
        // wait windows read it.
        instance = this;

        /* Grupuj fragmenty razem */
        final DrawerLayout drawer = findViewById(R.id.drawer_layout);
        Toolbar toolbar = findViewById(R.id.AppToolbar);
        if (toolbar != null) {

            /* Ustaw belkę na widoku */
            setSupportActionBar(toolbar);

            /* Przypisz słuchacza do guzika szuflady */
            toolbar.setNavigationOnClickListener(v -> openDrawer(drawer, v));

            /* Pobierz kontener na fragment */
            FrameLayout container = findViewById(R.id.frame_container);

            /* Zainicjuj pasek boczny */
            getFragmentManager()
                    .beginTransaction()
                    .replace(R.id.frame_container, new AppPreferencesFragment())
                    .commit();

            /* Ustaw kontener na powierzchni karty */
            container.bringToFront();
        }

        /* Zapamiętaj bieżącą kartę w komunikatach błędów */
        ActivityError.setCurrentActivity(instance);
        ActivityWait.setCurrentActivity(instance);

        /* Pobierz z preferencji wersję aplikacji */
        config = new AppSettings(this);
        byte[] version = config.getVersionBytes();
        TextView versionText = (TextView) findViewById(R.id.textVersion);
        versionText.setText("v" + config.getVersionName());

        /* Zainicjuj skaner WiFi */
        wifiScanner = new WifiController(this);
        wifiScanner.enableWifi();
        wifiScanner.setScanListener(new WifiController.ScanListener() {

            private void rescanAfterScan() {
                scheduleRescan(10000);
            }

            private void rescanAfterError() {
                scheduleRescan(10000);
            }

            private static void sortDevices() {
                Collections.sort(TcsManager.getDevices());
                if (deviceAdapter != null) deviceAdapter.refreshItems();
            }

            @Override
            public void onScanComplete() {
                Log.i("WiFi", "Scanning WiFi done.");

                runOnUiThread(() -> rescanAfterScan());
            }

            @Override
            public void onScanResult(String ssid, String bssid, List<ScanResult.InformationElement> resultsIe) {
                /* Wyszukaj nasze wlasne urzadzenia w okolicy */
                String localSsid = wifiScanner.getSsid();

                /* Uwzględnij sieci urządzeń TCS, gdy telefon nie jest połączony z siecią TCS */
                if (ssid.contains(TcsManager.wifiSsid) && !localSsid.equals(TcsManager.wifiSsid)) {

                    /* Tworzymy nowy byt */
                    Device foundDevice = new Device();
                    foundDevice.name = ssid + " (AP)";
                    foundDevice.setInfo(ssid);
                    foundDevice.setLabel(bssid);
                    foundDevice.setAddress("0.0.0.0", Device.IpKind.TCS_IPv4_WIFI, true);
                    foundDevice.setInitialized(true);
                    foundDevice.setTimestamp(config.currentTimeMillis());
                    Arrays.fill(foundDevice.hardwareVersion, (byte) 0);
                    Arrays.fill(foundDevice.secretKey, (byte) 0);

                    /* Spisz ssid i przeczytaj nasze rozszerzenia */
                    if (resultsIe != null && resultsIe.size() > 0) {
                        for (int i = 0; i < resultsIe.size(); i++) {
                            ScanResult.InformationElement ie = resultsIe.get(i);
                            // Information elements are read only on Android R (API 30) and above.
                            // On older releases the entry keeps its placeholder fields.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                if (ie.getId() == ScanResult.InformationElement.EID_VSA) {
                                    ByteBuffer buffer = ie.getBytes();
                                    /* Sprawdz czy nasz unikalny prefix jest taki sam */
                                    if (buffer.limit() >= 29 && buffer.get(0) == 0 && buffer.get(1) == 0 &&
                                            buffer.get(2) == 0 && buffer.get(3) == 1) {
                                        /* Odczytaj wersje i typ urządzenia */
                                        foundDevice.hardwareVersion[0] = buffer.get(4);
                                        foundDevice.hardwareVersion[1] = buffer.get(5);
                                        foundDevice.hardwareVersion[2] = buffer.get(6);
                                        foundDevice.firmwareVersion[0] = buffer.get(7);
                                        foundDevice.firmwareVersion[1] = buffer.get(8);
                                        foundDevice.type = buffer.get(9);
                                        foundDevice.setSecure(buffer.get(10) == 1);
                                        // Fixed offsets: version at 4–6, firmware at 7–8, type at
                                        // 9, secure flag at 10, key at 11–27 and name length at
                                        // 28.
                                        int pos = 11;
                                        for (int j = 0; j < 17; j++) {
                                            foundDevice.secretKey[j] = buffer.get(pos++);
                                        }
                                        // The length byte is read unsigned and then clamped to the
                                        // bytes left. For example, with limit 35 and a length byte
                                        // of 10, pos is 29 and len becomes min(10, 6) = 6.
                                        int len = buffer.get(pos++) & 0xFF;
                                        len = Math.min(len, buffer.limit() - pos);
                                        byte[] name = new byte[len];
                                        for (int j = 0; j < len; j++) {
                                            name[j] = buffer.get(pos++);
                                        }
                                        // The name is decoded with the platform's default charset.
                                        foundDevice.name = new String(name, 0, len);
                                        foundDevice.setAddress("WiFi AP", Device.IpKind.TCS_IPv4_WIFI, true);
                                    }
                                }
                            }
                        }
                    }

                    /* Jesli urządzenie o podobnym ID istnieje */
                    Device device = TcsManager.findDevice(foundDevice.secretKey);
                    if (device == null)
                        TcsManager.getDevices().add(foundDevice);
                    else device.copyFrom(foundDevice);

                    /* Zaplanuj posortowanie i wyświetlenie listy */
                    instance.runOnUiThread(() -> sortDevices());
                }
            }

            @Override
            public void onScanError() {
                Log.w("WiFi", "Scanning WiFi error.");

                runOnUiThread(() -> rescanAfterError());
            }
        });

        /* Zainicjuj TCS Manager */
        TcsManager.start(version, config.getAndroidId());
        AppState.setController(new TcsController(this));

        /* Wczytaj konfigurację z preferencji */
        config.loadSettings();

        /* Zainicjuj mechanizm odkrywania bezprzewodowych urządzeń */
        discoveryService = new DiscoveryService(getBaseContext(), wifiScanner);
        AppState.setDiscoveryService(discoveryService);
        discoveryService.setListener(() -> postUpdateDeviceList());

        /* Uruchom monitorowanie połączeń WiFi */
        wifiScanner.setConnectionListener(new WifiController.ConnectionListener() {

            private static void sortDevices() {
                Collections.sort(TcsManager.getDevices());
                if (deviceAdapter != null) deviceAdapter.refreshItems();
            }

            @Override
            public void onConnectionFailed(TcsManager.NetworkNode node) {
                // On a failed join, the network is forgotten and saved, and the ready flag is
                // restored. The selected device returns to offline and ready.
                AppState.setReady(true);
                TcsManager.removeNode(node);
                config.saveWifiList(TcsManager.getNodes());
                joinedNetwork = null;
                /* Wybrane urządzenie przestaje być aktywne */
                if (ActivityDevices.selectedDevice != null) {
                    ActivityDevices.selectedDevice.setOnline(false);
                    ActivityDevices.selectedDevice.setReady(true);
                    ActivityDevices.selectedDevice = null;
                }
            }

            @Override
            public void onConnectionEstablished(TcsManager.NetworkNode node) {
                // As on a failed join, the ready flag is restored, so permission checks and WiFi
                // scans run again.
                AppState.setReady(true);
                TcsManager.addOrUpdateNode(node);
                config.saveWifiList(TcsManager.getNodes());
                joinedNetwork = node;
                /* Wybrane urządzenie przestaje być aktywne */
                if (ActivityDevices.selectedDevice != null) {
                    ActivityDevices.selectedDevice.setOnline(false);
                    // A selected entry whose first version and key bytes are both zero is removed
                    // from the list once the phone has joined its network.
                    if (selectedDevice.hardwareVersion[0] == 0 && selectedDevice.secretKey[0] == 0) {
                        TcsManager.getDevices().remove(selectedDevice);
                    }
                    ActivityDevices.selectedDevice = null;
                    if (instance != null) {
                        instance.runOnUiThread(() -> sortDevices());
                    }
                    /* Restartuj proces odkrywania urządzeń */
                    if (AppState.getDiscoveryService() != null) {
                        // After the network change, discovery is fully restarted so devices are
                        // found on the new network.
                        AppState.getDiscoveryService().stopDiscovery();
                        AppState.getDiscoveryService().startDiscovery();
                        AppState.getDiscoveryService().restart();
                    }
                }
            }
        });

        /* Początkowo ustaw stan gotowości */
        AppState.setReady(true);

        /* Zainicjuj sprawdzanie aktualizacji */
        setupUpdateChecker();

        /* Ustaw blokadę uśpienia ekranu zgodnie z ustawieniem */
        if (TcsManager.isKeepScreenOn()) {
            // The screen is kept on only while that is set in the loaded settings.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        /* Opcjonalnie dodaj przykładowe urządzenie */
        addDemoDevice();

        /* Zainicjuj przewijalną listę urządzeń */
        deviceAdapter = setupDeviceList();

        /* Dodaj guzik odświeżania ekranu */
        setupSwipeRefresh();

        /* Podłącz guzik do wyświetlania pomocy */
        bindHelpButton();

        /* Zarejestruj callbacki kontrolera */
        TcsController tcs = AppState.getController();
        if (tcs != null) {
            tcs.registerDiscoverySender();
            tcs.registerDeviceCallbacks();
            tcs.registerStatusCallback();
        }

        /* Przekieruj logi do Logcat */
        Logger logger = TcsManager.getLogger();
        logger.setListener((level, tag, msg) -> logWithLevel(level, tag, msg));

        /* Nasłuchuj inicjalizacji urządzenia */
        setupTcpStateListener();

        /* Handler wiadomości z wielu wątków */
        messageHandler = createMessageHandler();

        /* Ukryj okno ostrzeżenia o braku uprawnień do lokalizacji */
        List permissions = PermissionChecker.missingPermissions(requiredPermissions, this);
        // The permission warning stays visible while any required permission is missing.
        if (permissions.size() == 0) {
            LinearLayout warnings = findViewById(R.id.layoutPermissionWarning);
            warnings.setVisibility(View.GONE);
        }

        /* Dla telefonów z Android 10 ukryj okno SSID warning */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            LinearLayout warnings = findViewById(R.id.layoutAndroidWarning);
            warnings.setVisibility(View.GONE);
        }

        /* Ukryj okno PositionOff warning */
        if (isLocationEnabled()) {
            LinearLayout warnings = findViewById(R.id.layoutPositionOffWarning);
            warnings.setVisibility(View.GONE);
        }
    }


    /*
     *
     *  Lista wymaganych uprawnien dla aplikacji
     */
    private static final String[] requiredPermissions = {
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_NETWORK_STATE,
            Manifest.permission.CHANGE_WIFI_STATE
    };


    /*
     *
     *  Przy zniszczeniu
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        Log.i("ActivityDevices","onDestroy");

        // Pending rescans, the network receiver and discovery are stopped before the static
        // references are dropped.
        if (retryHandler != null) retryHandler.removeCallbacksAndMessages(null);
        if (networkReceiver != null) {
            unregisterReceiver(networkReceiver);
            networkReceiver = null;
        }
        if (discoveryService != null) discoveryService.stopDiscovery();

        /* Zwolnij obiekty */
        instance = null;
        deviceAdapter = null;
        discoveryService = null;
        wifiScanner = null;

    }


    /*
     *
     *  Ustawienia
     */
    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        return super.onOptionsItemSelected(item);
    }


    /*
     *
     *  Wstrzymaj komunikację TCP
     */
    @Override
    protected void onPause() {
        super.onPause();

        Log.i("ActivityDevices","onPause");
        // The connection stays bound and heard while the password, wait and error windows cover
        // this list: a refusal reaches applyTcpState and a cancel can stop it.
    }


    /*
     *
     *  Obsluga przyznawania uprawnien
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        boolean allAllowed;
        switch (requestCode) {
            case 2:
                allAllowed = true;
                // Every returned permission must be in the required list and granted. The first
                // failure stops the loop.
                for (int i = 0; i < permissions.length; i++) {
                    boolean found = false;
                    for (String required : requiredPermissions) {
                        if (permissions[i].equals(required)) {
                            if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
                                found = true;
                        }
                    }
                    if (!found) {
                        allAllowed = false;
                        break;
                    }
                }
                LinearLayout warnings = findViewById(R.id.layoutPermissionWarning);
                if (allAllowed) {
                    warnings.setVisibility(View.GONE);
                    AppState.setReady(true);
                    // With the ready flag restored, the check runs again and this time starts the
                    // WiFi scan.
                    checkLocationPermissions();
                }
                 else {
                    warnings.setVisibility(View.VISIBLE);
                }
                break;
        }
    }


    /*
     *
     *  Obsluga wznawiania
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        Log.i("ActivityDevices","onRestart");

        /* Odśwież listę urządzeń */
        scheduleRescan(1000);
    }


    /*
     *
     *  Wznów komunikację po skasowaniu okna z hasłem
     */
    @Override
    protected void onResume() {
        super.onResume();

        Log.i("ActivityDevices","onResume");

        if (AppState.getConnection() != null) {
            attachConnectionListener(AppState.getConnection());
        }

        /* Odśwież listę urządzeń */
        scheduleRescan(1000);

        /* Posortuj listę urządzeń */
        if (instance != null) {
            instance.runOnUiThread(() -> refreshSortedDevices());
        }
    }


    /*
     *
     *  Przy rozpoczęciu
     */
    @Override
    protected void onStart() {
        super.onStart();

        Log.i("ActivityDevices","onStart");

        /* Uniemożliwiaj obrót ekranu */
        if (!AppState.isLandscapeAllowed()) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

        if (AppState.getConnection() != null)
            attachConnectionListener(AppState.getConnection());

        /* Monitorowanie sieci i przeskoki pomiędzy Ethernet i WiFi */
        if (networkReceiver == null) {
            networkReceiver = new WifiStateReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            intentFilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
            registerReceiver(networkReceiver, intentFilter);

            networkReceiver.setStateListener(state -> onWifiStateChanged(state));

            /* Uruchom skanowanie WiFi */
            if (wifiScanner != null && wifiScanner.isWifiEnabled()) {
                if (wifiScanner.isOnWifi()) {
                    if (wifiScanner != null) wifiScanner.acquireMulticastLock();
                    if (AppState.getDiscoveryService() != null) AppState.getDiscoveryService().startDiscovery();
                    if (updateChecker != null)
                        updateChecker.checkUpdates(instance, config.getVersionName());
                }
            }
        }
        // Discovery is started on every start, paired with the stop in onStop.
        if (discoveryService != null) discoveryService.startDiscovery();

        /* Sprawdz rowniez uprawnienia */
        checkLocationPermissions();
    }


    /*
     *
     *  Przy zatrzymaniu aplikacji
     */
    @Override
    protected void onStop() {
        super.onStop();
        Log.i("ActivityDevices","onStop");

        /* Zatrzymaj skanowanie sieci UDP */
        if (discoveryService != null) discoveryService.stopDiscovery();
    }
}
