/*
 * Runs one shared VPN controller for the whole process. It keeps the chosen protocol and
 * credentials, copies them into the shared profile and starts the strongSwan service for IKEv2. It
 * binds to VpnStateService and turns the service's state changes into StateListener callbacks. It
 * also wraps Parse calls for logout, cloud sync, remote config and user refresh. All callers share
 * state: one instance from getInstance plus static fields holding the bound service, its single
 * listener and per-protocol lists of weakly held contexts. setProto must come before
 * applyCredentials and bindVpnService, because both switch on the protocol; connectedAt comes from
 * service callbacks and lastUpdateAt from disconnectVpn, and their difference is the session
 * length.
 */
package com.velrolio.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import com.parse.Parse;
import com.parse.ParseCloud;
import com.parse.ParseConfig;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.velrolio.sdk.listeners.StateListener;
import com.velrolio.sdk.states.VPNState;

import java.lang.ref.WeakReference;
import java.security.Security;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.strongswan.android.logic.CharonVpnService;
import org.strongswan.android.logic.VpnStateService;
import org.strongswan.android.security.LocalCertificateKeyStoreProvider;

public class VpnManager {

    /**
     * Every switch in this class reads this field. Only the IKEv2 branches do anything, so for
     * OpenVPN those calls do nothing.
     */
    private Proto proto;
    private String originalIp;
    private Class serviceClass;
    private static Context appContext;
    /**
     * Epoch millis of the first CONNECTED callback in a session. It is reset to 0 on CONNECTING so
     * the next CONNECTED records a fresh time.
     */
    private long connectedAt;
    /**
     * Set to the current time by disconnectVpn and directly by setLastUpdateAt. getElapsedTime
     * subtracts connectedAt from it.
     */
    private long lastUpdateAt;
    private String username;
    private String password;

    public void setProto(Proto proto) {
        this.proto = proto;
    }

    public Proto getProto() {
        return proto;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }


    /*
        this is to store the strongSwan vpn service
     */
    private static VpnStateService vpnService = null;
    /**
     * Only one listener is kept at a time. A new service connection removes the old listener from
     * the old service before replacing both static fields.
     */
    private static VpnStateService.VpnStateListener vpnStateListener = null;
    /*
        this is to store registered contexts
     */
    private static HashMap<Proto, ArrayList<WeakReference<Context>>> protoContexts;
    private static VpnManager instance = null;
    private VpnManager(){
    }

    /**
     * The first call creates the instance and the protoContexts map with empty lists for OpenVPN
     * and IKEv2; later calls return the same instance. The context helpers call get(proto) on that
     * map, so getInstance must have run first and proto must be one of those two keys.
     */
    public static synchronized VpnManager getInstance(){
        if(instance==null){ // check one time to enter the block
            synchronized (VpnManager.class){ // check the second time for block
                if(instance==null){
                    instance = new VpnManager();

                    VpnManager.protoContexts = new HashMap<>();
                    VpnManager.protoContexts.put(Proto.OpenVPN, new ArrayList<WeakReference<Context>>());
                    VpnManager.protoContexts.put(Proto.IKEv2, new ArrayList<WeakReference<Context>>());
                }
            }
        }
        return instance;
    }

    //This method is used to update the credentials in the profile and based on the selected proto server will start accordingly
    public void applyCredentials(Context context){

        // Writes the stored credentials into the profile object returned by VpnProfileManager.
        // launchStrongSwan reads them from that profile, not from this class.
        VpnProfileManager.getInstance(context).getProfile().mUsername = this.getUsername();
        VpnProfileManager.getInstance(context).getProfile().mPassword = this.getPassword();
        // Switching on a null enum throws NullPointerException, so setProto must be called first.
        // Only IKEv2 starts a tunnel here.
        switch (this.getProto()) {
            case IKEv2: {
                launchStrongSwan(VpnProfileManager.getInstance(context).getProfile(), context);
                break;
            }
            default:
                // do nothing
        }
    }

    public boolean disconnectVpn(){
        // With no protocol chosen, the call returns true without touching lastUpdateAt.
        if(this.getProto()==null){
            return true;
        }
        // The time is recorded before the disconnect, so getElapsedTime measures up to this
        // moment. For example, connectedAt 1000 and a disconnect at 61000 give 60000 ms.
        setLastUpdateAt(System.currentTimeMillis());
        switch (this.getProto()) {
            case IKEv2: {
                // vpnService stays null until a bindVpnService connection has completed; until
                // then no disconnect is sent.
                if(this.vpnService!=null){
                    this.vpnService.disconnect();
                }
                break;
            }
            default:
                // do nothing
        }
        return true;


    }

    /**
     * For IKEv2, returns a new ServiceConnection when this context is not yet registered. It
     * returns null for other protocols or for a context that is already registered. The caller
     * keeps the returned connection to pass to unbindVpnService. Registration happens only in
     * onServiceConnected, so a second call made before the first bind connects binds again.
     */
    public ServiceConnection bindVpnService(final Context context, final StateListener listener){
        Log.d("Safer SDK", "bindVpnService, proto: " + this.getProto() + ", " + context);
        switch (this.getProto()) {
            case IKEv2: {

                if (!this.isContextRegistered(context, Proto.IKEv2)) {
                    final ServiceConnection connection = new ServiceConnection() {

                        @Override
                        public void onServiceConnected(ComponentName name, IBinder service) {
                            // Removes the old listener from the old service before the static
                            // fields are overwritten, so only the newest listener receives
                            // callbacks.
                            if (vpnStateListener != null && vpnService != null) {
                                vpnService.unregisterListener(vpnStateListener);
                            }
                            vpnService = ((VpnStateService.LocalBinder) service).getService();
                            // Marks the context as bound. After this, bindVpnService returns null
                            // for it, and unbindVpnService knows to clean it up.
                            registerContext(context, Proto.IKEv2);
                            vpnStateListener = new VpnStateService.VpnStateListener() {

                                @Override
                                public void stateChanged() {
                                    // Reads state from the static field, which points to the most
                                    // recently connected service by the time callbacks run.
                                    VpnStateService.State state = vpnService.getState();

                                    switch (state) {
                                        // DISABLED and DISCONNECTING both report Disconnected. Any
                                        // state not listed in this switch produces no state
                                        // callback.
                                        case DISABLED:
                                        case DISCONNECTING: {
                                            listener.onStateChanged(VPNState.Disconnected);
                                            break;
                                        }

                                        case CONNECTING: {
                                            // Clears the start time so the CONNECTED branch can
                                            // record a fresh one.
                                            setConnectedAt(0);
                                            listener.onStateChanged(VPNState.Connecting);
                                            break;
                                        }
                                        case CONNECTED: {
                                            // Only the first CONNECTED after a reset sets the
                                            // time, so repeated CONNECTED callbacks keep the
                                            // original start.
                                            if (getConnectedAt() == 0) {
                                                setConnectedAt(System.currentTimeMillis());
                                            }
                                            listener.onStateChanged(VPNState.Connected);

                                            break;
                                        }
                                        default:
                                            break;
                                    }

                                    VpnStateService.ErrorState error = vpnService.getErrorState();
                                    // This check runs after the state switch, so one callback can
                                    // report a state and then ConnectionError. Any error other
                                    // than NO_ERROR also disconnects the tunnel.
                                    if (error != VpnStateService.ErrorState.NO_ERROR) {
                                        Log.e("Safer SDK", "Ikev2 error: " + error);
                                        vpnService.disconnect();
                                        listener.onStateChanged(VPNState.ConnectionError);

                                    }

                                }
                            };

                            vpnService.registerListener(vpnStateListener);
                            // Fires once right away so the listener learns the current state
                            // without waiting for a change.
                            vpnStateListener.stateChanged();
                        }

                        @Override
                        public void onServiceDisconnected(ComponentName name) {
                            // Android calls this when the connection to the service is lost
                            // unexpectedly. Only the context entry is removed; the listener stays
                            // registered on the service.
                            unregisterContext(context, Proto.IKEv2);
                        }
                    };

                    // BIND_AUTO_CREATE creates the service if it is not running.
                    // onServiceConnected arrives later on the main thread, not during this call.
                    context.bindService(new Intent(context, VpnStateService.class),
                            connection, Context.BIND_AUTO_CREATE);
                    Log.d("Safer SDK", "bound IKEv2");
                    return connection;
                }

                break;
            }
            default:
                // do nothing
        }
        return null;
    }

    /**
     * Does nothing when no protocol is set.
     */
    public void unbindVpnService(Context context, ServiceConnection connection){

        if (this.getProto()==null){
            return;
        }
        Log.d("Safer SDK", "unbindVpnService, proto: " + this.getProto() + ", " + context);

        switch (this.getProto()) {
            case IKEv2: {

                // Unbinds before checking registration, so connection must be the one bound for
                // this context. The check below limits listener cleanup to contexts whose bind had
                // completed.
                context.unbindService(connection);
                if (this.isContextRegistered(context, Proto.IKEv2)) {

                    if(this.vpnService !=null){
                        // The listener is the single static one. Removing it stops state callbacks
                        // for every bound context, not only this one.
                        this.vpnService.unregisterListener(this.vpnStateListener);
                    }
                    unregisterContext(context, Proto.IKEv2);
                    Log.d("Safer SDK", "unbound IKEv2");
                }
                break;
            }
            default:
                // do nothing
        }

    }

    public void logOut(){
        if(ParseUser.getCurrentUser()!=null){
            ParseUser.logOut();
        }
    }
    /**
     * Sends the stored username and password to the Parse cloud function synchronously, on the
     * calling thread. Returns true when the call completes and false when it throws
     * ParseException; the exception only goes to the stack trace.
     */
    public boolean syncAccountDetails() {

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("username", getUsername());
        params.put("password", getPassword());
        boolean isAuthenticated = false;

        try {
            ParseCloud.callFunction("syncVPNAcccountDetails", params);
            isAuthenticated = true;
        } catch (ParseException e) {
            // authentication failed
            e.printStackTrace();
        }

        return isAuthenticated;
    }

    /**
     * Sets up the Parse SDK with the given server and application id. The other Parse calls in
     * this class depend on this having run first.
     */
    public void initParse(final Context context, final String server, final String appId){
        Parse.initialize(new Parse.Configuration.Builder(context)
                .applicationId(appId)
                .clientKey("")
                .server(server)
                .build()
        );
    }

    /**
     * Reads the key from the cached Parse config. It falls back to defaultValue when the key is
     * missing or when any Throwable is raised.
     */
    public String getConfigString(String key, String defaultValue) {
        String value = defaultValue;
        try {
            value = ParseConfig.getCurrentConfig().getString(key, defaultValue);
        } catch (Throwable e) {
            Log.w("Error config: " + key, e);
        }
        return value;
    }

    /**
     * Queues a save of the current user, to run when the network allows. getCurrentUser must be
     * non-null here, or the next line throws NullPointerException.
     */
    public void saveUserEventually() {
        ParseUser user = ParseUser.getCurrentUser();
        user.saveEventually();
    }

    public void setOriginalIp(String originalIp) {
        this.originalIp = originalIp;
    }

    public String getOriginalIp() {
        return this.originalIp;
    }

    public void setServiceClass(Class serviceClass) {
        this.serviceClass = serviceClass;
    }

    public Class getServiceClass() {
        return this.serviceClass;
    }

    public static void setAppContext(Context context){
        VpnManager.appContext = context;
    }

    /**
     * Stores date as epoch millis under vpnConfigsUpdatedAt in a private preferences file. commit
     * writes synchronously, and its success result is ignored.
     */
    public static void saveConfigsUpdatedAt(Context context, Date date) {
        SharedPreferences preferences = context.getSharedPreferences("com.bravetro", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putLong("vpnConfigsUpdatedAt", date.getTime());

        editor.commit();
    }

    public long getConnectedAt() {
        return connectedAt;
    }

    private void setConnectedAt(long connectedAt) {
        this.connectedAt = connectedAt;
    }

    public long getLastUpdateAt() {
        return lastUpdateAt;
    }

    public void setLastUpdateAt(long lastUpdateAt) {
        this.lastUpdateAt = lastUpdateAt;
    }

    /*
        connected vpn time = lastUpdateAt - connectedAt
     */
    public long getElapsedTime(){
        // The result can be negative if lastUpdateAt comes from an earlier session. For example, a
        // disconnect at 5000 followed by a connect at 9000 gives -4000 until the next disconnect.
        return this.getLastUpdateAt() - this.getConnectedAt();
    }

    /*
        a context is registered for a proto type if it exists in that proto's array
     */
    public boolean isContextRegistered(Context context, Proto proto) {
        // Compares each weak reference to the context by identity. A reference whose context was
        // collected returns null and never matches a non-null context.
        for (int i = 0; i < VpnManager.protoContexts.get(proto).size(); i++) {
            if (VpnManager.protoContexts.get(proto).get(i).get() == context) {
                return true;
            }
        }
        return false;
    }

    /*
        register a context : this is to find out whether the callbacks are binded for a protocol type
     */
    private void registerContext(Context context, Proto proto) {
        if (!this.isContextRegistered(context, proto)) {
            // Holding weak references keeps registration from keeping the context alive.
            VpnManager.protoContexts.get(proto).add(new WeakReference<Context>(context));
        }

    }

    /*
        unregister a context : this is to find out whether the callbacks are unbinded for a protocol type
     */
    private void unregisterContext(Context context, Proto proto) {
        for (int i = 0; i < VpnManager.protoContexts.get(proto).size(); i++) {
            if (VpnManager.protoContexts.get(proto).get(i).get() == context) {
                // registerContext never adds the same context twice, so at most one entry matches
                // here.
                VpnManager.protoContexts.get(proto).remove(i);
            }
        }

    }

    public void refreshCurrentUser(){
        try {
            // become fetches the user for the session token from the server synchronously. A null
            // current user throws NullPointerException, which this catch does not handle.
            ParseUser.become(ParseUser.getCurrentUser().getSessionToken());
        } catch (ParseException e) {
            Log.e("Safer SDK", "Error updating current user, " + e.getMessage());
            e.printStackTrace();
        }

    }


    public static String getAndroidId(Context context) {
        // Returns the ANDROID_ID value from Settings.Secure.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /*
        This method is to start the strongSwan service
     */

    public static void launchStrongSwan(VpnProfile profile, Context context) {

        Log.e("VPNLaunchHelper", "Starting StrongSwan VPN");
        // Security.addProvider returns -1 and changes nothing if a provider with the same name is
        // already installed, so repeat launches add it only once.
        Security.addProvider(new LocalCertificateKeyStoreProvider());
        Bundle bundle = new Bundle();
        bundle.putString("username", profile.mUsername);
        // Uses mAlternateDns as the gateway when mUseAlternateDns is true and mAlternateDns is
        // non-null, otherwise mPrimaryDns. For example, mUseAlternateDns true with mAlternateDns
        // null falls back to the primary.
        bundle.putString("gateway", profile.mUseAlternateDns && profile.mAlternateDns != null ? profile.mAlternateDns : profile.mPrimaryDns);
        bundle.putString("password", profile.mPassword);
        Intent intent = new Intent(context, CharonVpnService.class);
        intent.putExtras(bundle);
        // The profile fields are copied into the extras at this point, so later edits to the
        // profile need another launch to take effect.
        context.startService(intent);
        Log.e("VPNLaunchHelper", "Started service");

    }


}
