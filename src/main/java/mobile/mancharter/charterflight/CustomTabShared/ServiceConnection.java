package mobile.mancharter.charterflight.CustomTabShared;

import android.content.ComponentName;
import android.support.customtabs.CustomTabsClient;
import android.support.customtabs.CustomTabsServiceConnection;

import java.lang.ref.WeakReference;

public class ServiceConnection extends CustomTabsServiceConnection {
    // weak reference to the callback, so the connection does not keep it alive
    private WeakReference<ServiceConnectionCallback> mConnectionCallback;

    // instantiate the Service Connection with a connection call back
    public ServiceConnection(ServiceConnectionCallback connectionCallback) {
        mConnectionCallback = new WeakReference<>(connectionCallback);
    }

    @Override
    public void onCustomTabsServiceConnected(ComponentName componentName, CustomTabsClient customTabsClient) {
        // call the onServiceConnected method on the callback interface
        ServiceConnectionCallback connectionCallback = mConnectionCallback.get();
        if(connectionCallback!=null)connectionCallback.onServiceConnected(customTabsClient);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // call the onServiceDisconnected method on the callback interface
        ServiceConnectionCallback connectionCallback = mConnectionCallback.get();
        if(connectionCallback!=null)connectionCallback.onServiceDisconnected();
    }
}
