/*
 * Tracks whether the device has a connected network and tells observers about changes. onCreate
 * registers a receiver for connectivity broadcasts and reads the current state. Each broadcast
 * then goes through refreshNetworkState to handleNetworkConnected or handleNetworkDisconnected,
 * which flip networkAvailable atomically so that observers hear only real transitions. A Wi-Fi
 * lock is held while the active network is Wi-Fi. waitForNetwork lets a caller sleep on a
 * condition that handleNetworkConnected signals, with a delay that doubles after each failed wait
 * and resets to 1 on connect or disconnect.
 */
package org.evroren.device.android.evroren.connectivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.jivesoftware.smack.Connection;
import org.evroren.device.android.evroren.AbstractService;
import org.evroren.device.android.evroren.BaseService;
import org.evroren.device.android.evroren.ConnectivityService;
import org.evroren.device.android.evroren.EvrorenImpl;

public class ConnectivityServiceImpl extends AbstractService implements ConnectivityService {

    /**
     * Looks up the name by the enum ordinal, so SERVICE_NAMES must follow the order of
     * BaseServiceId.
     */
    public static final String connectivityServiceName  = ConnectivityServiceImpl.SERVICE_NAMES[BaseService.BaseServiceId.CONNECTIVITY_SERVICE_ID.ordinal()];
    
    private ConnectivityManager     connectivityManager;
    private NetworkChangeReceiver   networkChangeReceiver;
    private WifiManager.WifiLock    wifiLock;
    /**
     * Changed only through compareAndSet in the two handle methods; other readers take it without
     * the lock.
     */
    private AtomicBoolean           networkAvailable;
    private ReentrantLock           lock;
    /**
     * Used only for waitForNetwork to sleep and handleNetworkConnected to wake it.
     */
    private Condition               lockCondition;
    /**
     * Seconds to wait in the next waitForNetwork call: 1, 2, 4 and so on up to 1024. It is
     * volatile because the connection callbacks and the waiting thread both touch it.
     */
    private volatile int            retryDelay = 1;

    //
    // Override AbstractService methods
    //
    
    public ConnectivityServiceImpl(EvrorenImpl evroren, Connection connection) {

        super(evroren, connection);
        
        setConfiguration(new ConnectivityService.ConnectivityServiceConfiguration());
        
        networkAvailable = new AtomicBoolean(false);
        
        lock = new ReentrantLock();
        lockCondition = lock.newCondition();
    }
    
    /**
     * Any ConnectivityServiceConfiguration turns the service on, but its contents are not copied;
     * a fresh default configuration is stored. Null or another type only disables the service.
     */
    public void configure(BaseService.ServiceConfiguration serviceConfiguration) {

        ConnectivityService.ConnectivityServiceConfiguration connectivityServiceConfiguration = new ConnectivityService.ConnectivityServiceConfiguration();
        
        if ((serviceConfiguration != null) && (serviceConfiguration instanceof ConnectivityService.ConnectivityServiceConfiguration)) {
            
            setConfiguration(connectivityServiceConfiguration);
            
            setServiceOn(true);
            setEnabled(true);
        } else {
            
            setEnabled(false);
        }
    }
    
    @Override
    public void onCreate() {

        super.onCreate();
        
        connectivityManager = (ConnectivityManager)evroren.getSystemService(Context.CONNECTIVITY_SERVICE);
        networkChangeReceiver = new NetworkChangeReceiver();
        wifiLock = ((WifiManager)evroren.getSystemService(Context.WIFI_SERVICE)).createWifiLock("Evroren");
        // With reference counting off, one release frees the lock however many times acquire ran,
        // which handleNetworkConnected relies on by acquiring on every Wi-Fi event.
        wifiLock.setReferenceCounted(false);
        
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        evroren.registerReceiver(networkChangeReceiver, intentFilter);
        
        // Reads the current state at once. A later broadcast for the same state changes nothing,
        // because the handlers act only on transitions.
        refreshNetworkState();
    }

    @Override
    public void destroy() {

        super.destroy();
        
        // Undoes the registration made in onCreate, so destroy must not run without onCreate
        // having run first.
        evroren.unregisterReceiver(networkChangeReceiver);
        
        if (wifiLock.isHeld()) {
            
            wifiLock.release();
        }
    }

    @Override
    public void onConnect() {

        super.onConnect();
        
        // A successful connection resets the backoff, so the next wait starts at 1 second.
        retryDelay = 1;
        
        // Observers run on the observer executor rather than the calling thread. The cast assumes
        // every observer implements ConnectivityService.ServiceObserver.
        for (final BaseService.ServiceObserver observer: getObservers()) {
            
            evroren.getObserverExecutor().execute(new Runnable() {
                @Override
                public void run() {

                    ((ConnectivityService.ServiceObserver)observer).onConnect();
                }
            });
        }
    }

    @Override
    public void onDisconnect() {

        super.onDisconnect();
        
        retryDelay = 1;
        
        for (final BaseService.ServiceObserver observer: getObservers()) {
            
            evroren.getObserverExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    
                    ((ConnectivityService.ServiceObserver)observer).onDisconnect();
                }
            });
        }
    }
    
    @Override
    public boolean hasNetworkConnectivity() {
        
        // A service that is off reports no network, whatever the flag says.
        if (!isServiceOn()) {
            
            return false;
        }
        
        return networkAvailable.get();
    }
    
    @Override
    public boolean isConnected() {
        
        if (!isServiceOn()) {
            
            return false;
        }
        
        return evroren.isConnected();
    }
    
    /**
     * Returns whether the active network is connected. When no network is available, waits up to the
     * current retry delay, doubles that delay (up to 1024 seconds) if the network is still unavailable,
     * and returns false.
     */

    public boolean waitForNetwork() {

        // Fast path: even with the flag set, the active network is checked again, and a false
        // result here returns at once without waiting or changing the delay.
        if (networkAvailable.get()) {
            
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            
            if ((networkInfo != null) && (networkInfo.isConnected())) {
                
                return true;
            } else {
                
                return false;
            }
        }
        
        try {
            
            lock.lock();
            
            // signalAll in handleNetworkConnected ends the wait early; a network that came up
            // before the lock was taken is not waited for. An interrupt is treated like a
            // timeout, and the method still returns false afterward.
            if (!networkAvailable.get()) {
                
                lockCondition.await(retryDelay, TimeUnit.SECONDS);
            }
            
        } catch (InterruptedException e) {
            
        } finally {
            
            lock.unlock();
        }
        
        // Doubles only if still offline after the wait, up to 1024 seconds.
        if (!networkAvailable.get()) {
            
            // Synchronized because the read and doubling of a volatile field are not atomic
            // together. The value goes 512 to 1024, then stays at 1024, because the check fails.
            synchronized (this) {
                
                if (retryDelay < 1024) {
                    
                    retryDelay *= 2;
                }
            }
        }
        
        // Always false after a wait, even if the network arrived meanwhile; the caller must call
        // again to reach the fast path.
        return false;
    }
    
    //
    // Private Methods
    //
    
    private void refreshNetworkState() {
        
        // A null active network takes the disconnected path; handleNetworkDisconnected does not
        // read its argument.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        
        if ((networkInfo != null) && (networkInfo.isConnected())) {
            
            handleNetworkConnected(networkInfo);
        } else {
            
            handleNetworkDisconnected(networkInfo);
        }
    }
    
    private void handleNetworkConnected(NetworkInfo networkInfo) {

        // The Wi-Fi lock follows the type of every connected network, also on a change of type
        // while already available. Only the false-to-true transition proceeds further.
        if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            
            wifiLock.acquire();
        } else {
            
            if (wifiLock.isHeld()) {
                
                wifiLock.release();
            }
        }
        
        // Only the false-to-true change wakes waiters and notifies observers, so repeated
        // connected broadcasts are ignored.
        if (!networkAvailable.compareAndSet(false, true)) {
            
            return;
        }
        
        // Condition.signalAll must be called while holding its lock.
        lock.lock();
        lockCondition.signalAll();
        lock.unlock();
        
        for (final BaseService.ServiceObserver observer: getObservers()) {
            
            evroren.getObserverExecutor().execute(new Runnable() {
                @Override
                public void run() {

                    ((ConnectivityService.ServiceObserver)observer).onNetworkConnect();
                }
            });
        }
    }

    private void handleNetworkDisconnected(NetworkInfo networkInfo) {
    
        // Acts only on true-to-false. Since the flag starts false, a first refresh with no network
        // does nothing, including no disconnect.
        if (!networkAvailable.compareAndSet(true, false)) {
            
            return;
        }
        
        if (wifiLock.isHeld()) {
            
            wifiLock.release();
        }
        
        // Losing the network makes evroren disconnect before observers hear onNetworkDisconnect.
        evroren.disconnect();

        for (final BaseService.ServiceObserver observer: getObservers()) {
            
            evroren.getObserverExecutor().execute(new Runnable() {
                @Override
                public void run() {

                    ((ConnectivityService.ServiceObserver)observer).onNetworkDisconnect();
                }
            });
        }
    }
    
    private class NetworkChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            
            // The filter registers only this action; the check still ignores any other intent.
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                
                refreshNetworkState();
            }
        }
    }
}
