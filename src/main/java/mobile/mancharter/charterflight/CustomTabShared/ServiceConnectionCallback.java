package mobile.mancharter.charterflight.CustomTabShared;

import android.support.customtabs.CustomTabsClient;

public interface ServiceConnectionCallback {

    // called when customTabService is connected
    void onServiceConnected(CustomTabsClient customTabsClient);

    // called when customTabService is disconnected
    void onServiceDisconnected();
}
