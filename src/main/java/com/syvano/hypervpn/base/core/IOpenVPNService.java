/*
 * Declares the VPN service's binder API together with its own marshalling. Callers get an object
 * through Stub.asInterface, which returns the service itself when it lives in this process, or
 * wraps a remote binder in Proxy. Proxy turns each method into a transaction code with int and
 * string arguments, and the Stub's onTransact reads them back in the same order, calls the
 * implementation and writes any return value with writeValue. Both sides must agree on the codes
 * and the argument order, so a new method needs a new code, a new switch case and a new Proxy
 * method.
 */
package com.syvano.hypervpn.base.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The VPN service as its clients (the main screen) call it over its binder.
 */
public interface IOpenVPNService extends IInterface {
    boolean isRunning() throws RemoteException;

    boolean disconnectVpn(boolean killTimer, boolean restart) throws RemoteException;

    void ensureTimerConnected() throws RemoteException;

    String getLocation() throws RemoteException;

    String getDisplayLocation() throws RemoteException;

    String getFlagUrl() throws RemoteException;

    long getConnectedSince() throws RemoteException;

    /**
     * The ConnectionStatus ordinal.
     */
    int getStatusCode() throws RemoteException;

    void setPaused(boolean paused) throws RemoteException;

    void sendManagementCommand(String command) throws RemoteException;

    void handleAction(String action) throws RemoteException;

    boolean isAppAllowed(String packageName) throws RemoteException;

    void generateVpnConfig() throws RemoteException;

    boolean protect(int fd) throws RemoteException;

    void clearPreferences() throws RemoteException;

    abstract class Stub extends Binder implements IOpenVPNService {
        private static final String DESCRIPTOR = "com.syvano.hypervpn.base.core.IOpenVPNService";
        /**
         * The codes run consecutively, and onTransact uses IS_RUNNING and CLEAR_PREFERENCES as the
         * bounds of its range check, so a code added after CLEAR_PREFERENCES must also move that
         * bound.
         */
        static final int IS_RUNNING = FIRST_CALL_TRANSACTION;
        static final int DISCONNECT_VPN = FIRST_CALL_TRANSACTION + 1;
        static final int ENSURE_TIMER_CONNECTED = FIRST_CALL_TRANSACTION + 2;
        static final int GET_LOCATION = FIRST_CALL_TRANSACTION + 3;
        static final int GET_DISPLAY_LOCATION = FIRST_CALL_TRANSACTION + 4;
        static final int GET_FLAG_URL = FIRST_CALL_TRANSACTION + 5;
        static final int GET_CONNECTED_SINCE = FIRST_CALL_TRANSACTION + 6;
        static final int GET_STATUS_CODE = FIRST_CALL_TRANSACTION + 7;
        static final int SET_PAUSED = FIRST_CALL_TRANSACTION + 8;
        static final int SEND_MANAGEMENT_COMMAND = FIRST_CALL_TRANSACTION + 9;
        static final int HANDLE_ACTION = FIRST_CALL_TRANSACTION + 10;
        static final int IS_APP_ALLOWED = FIRST_CALL_TRANSACTION + 11;
        static final int GENERATE_VPN_CONFIG = FIRST_CALL_TRANSACTION + 12;
        static final int PROTECT = FIRST_CALL_TRANSACTION + 13;
        static final int CLEAR_PREFERENCES = FIRST_CALL_TRANSACTION + 14;

        public Stub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface in asInterface
            // find it for same-process callers, so their calls skip parceling altogether.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The service itself when it lives in this process, else a proxy that calls it.
         */
        public static IOpenVPNService asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            // A local binder registered under this descriptor but not implementing IOpenVPNService
            // still falls through to a Proxy.
            return local instanceof IOpenVPNService ? (IOpenVPNService) local : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // INTERFACE_TRANSACTION is the framework's descriptor query; answering it with
            // DESCRIPTOR lets a client check which interface a binder speaks.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside the range go to Binder's default handling. enforceInterface then
            // rejects a parcel whose leading token is not DESCRIPTOR, the token Proxy.call always
            // writes first.
            if (code < IS_RUNNING || code > CLEAR_PREFERENCES) return super.onTransact(code, data, reply, flags);
            data.enforceInterface(DESCRIPTOR);
            // result stays null for void methods. A primitive return is autoboxed to Boolean, Long
            // or Integer, and a String stays a String; writeValue tags it with its type so Proxy
            // can read it back and cast it.
            Object result = null;
            switch (code) {
                case IS_RUNNING:
                    result = isRunning();
                    break;
                case DISCONNECT_VPN:
                    // Booleans travel as ints, where nonzero means true. They are read in the
                    // order Proxy writes them: killTimer first, then restart.
                    result = disconnectVpn(data.readInt() != 0, data.readInt() != 0);
                    break;
                case ENSURE_TIMER_CONNECTED:
                    ensureTimerConnected();
                    break;
                case GET_LOCATION:
                    result = getLocation();
                    break;
                case GET_DISPLAY_LOCATION:
                    result = getDisplayLocation();
                    break;
                case GET_FLAG_URL:
                    result = getFlagUrl();
                    break;
                case GET_CONNECTED_SINCE:
                    result = getConnectedSince();
                    break;
                case GET_STATUS_CODE:
                    result = getStatusCode();
                    break;
                case SET_PAUSED:
                    setPaused(data.readInt() != 0);
                    break;
                case SEND_MANAGEMENT_COMMAND:
                    sendManagementCommand(data.readString());
                    break;
                case HANDLE_ACTION:
                    handleAction(data.readString());
                    break;
                case IS_APP_ALLOWED:
                    result = isAppAllowed(data.readString());
                    break;
                case GENERATE_VPN_CONFIG:
                    generateVpnConfig();
                    break;
                case PROTECT:
                    result = protect(data.readInt());
                    break;
                // Only CLEAR_PREFERENCES can reach default, because the range check above has
                // already turned away every other code.
                default:
                    clearPreferences();
            }
            reply.writeNoException();
            // A String method that returns null writes nothing after the header, so Proxy.call
            // returns null for it too.
            if (result != null) reply.writeValue(result);
            return true;
        }

        private static class Proxy implements IOpenVPNService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public boolean isRunning() throws RemoteException {
                return (Boolean) call(IS_RUNNING);
            }

            @Override
            public boolean disconnectVpn(boolean killTimer, boolean restart) throws RemoteException {
                // Each boolean goes as 1 or 0, which matches the stub's readInt() != 0.
                return (Boolean) call(DISCONNECT_VPN, killTimer ? 1 : 0, restart ? 1 : 0);
            }

            @Override
            public void ensureTimerConnected() throws RemoteException {
                call(ENSURE_TIMER_CONNECTED);
            }

            @Override
            public String getLocation() throws RemoteException {
                return (String) call(GET_LOCATION);
            }

            @Override
            public String getDisplayLocation() throws RemoteException {
                return (String) call(GET_DISPLAY_LOCATION);
            }

            @Override
            public String getFlagUrl() throws RemoteException {
                return (String) call(GET_FLAG_URL);
            }

            @Override
            public long getConnectedSince() throws RemoteException {
                // The stub boxed a long, so readValue yields a Long and this cast then unboxes it;
                // the cast must match the boxed type exactly.
                return (Long) call(GET_CONNECTED_SINCE);
            }

            @Override
            public int getStatusCode() throws RemoteException {
                return (Integer) call(GET_STATUS_CODE);
            }

            @Override
            public void setPaused(boolean paused) throws RemoteException {
                call(SET_PAUSED, paused ? 1 : 0);
            }

            @Override
            public void sendManagementCommand(String command) throws RemoteException {
                // A null command also passes through call: null is not an Integer, so it takes the
                // string branch, where writeString accepts null.
                call(SEND_MANAGEMENT_COMMAND, command);
            }

            @Override
            public void handleAction(String action) throws RemoteException {
                call(HANDLE_ACTION, action);
            }

            @Override
            public boolean isAppAllowed(String packageName) throws RemoteException {
                return (Boolean) call(IS_APP_ALLOWED, packageName);
            }

            @Override
            public void generateVpnConfig() throws RemoteException {
                call(GENERATE_VPN_CONFIG);
            }

            @Override
            public boolean protect(int fd) throws RemoteException {
                return (Boolean) call(PROTECT, fd);
            }

            @Override
            public void clearPreferences() throws RemoteException {
                call(CLEAR_PREFERENCES);
            }

            /**
             * Sends the arguments (ints and strings) and returns the value the stub wrote back, or
             * null for a void call.
             */
            private Object call(int code, Object... args) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The token must come first so that enforceInterface in the stub accepts the
                    // parcel.
                    data.writeInterfaceToken(DESCRIPTOR);
                    for (Object arg : args) {
                        // Only Integer and String arguments are handled; any other argument type
                        // would fail the String cast with a ClassCastException.
                        if (arg instanceof Integer) data.writeInt((Integer) arg);
                        else data.writeString((String) arg);
                    }
                    // Flags 0 make this a blocking two-way call, so reply is filled in when
                    // transact returns.
                    remote.transact(code, data, reply, 0);
                    // readException rethrows any exception the stub reported and moves past the
                    // header that writeNoException wrote.
                    reply.readException();
                    // When no data follows the header, the method was void or its result was null.
                    return reply.dataAvail() > 0 ? reply.readValue(getClass().getClassLoader()) : null;
                } finally {
                    // The parcels are recycled in finally, even when transact or readException
                    // throws. The return value has already been read out by then.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
