/*
 * Binder plumbing for the three timer notifications, built the same way as the service interface.
 * Proxy writes the interface token and any long arguments, makes a blocking transaction and
 * rethrows a reported exception. The Stub's onTransact reads the longs in the same order and
 * dispatches to the implementation. None of the calls returns a value, so the reply carries only
 * the exception header.
 */
package com.syvano.hypervpn.base.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * What the VPN service tells OpenVPNTimerService about the free-time timer.
 */
public interface IOpenVPNTimerService extends IInterface {
    void sendRemainingTime(long totalElapsed, long total) throws RemoteException;

    void sendTimerFinished() throws RemoteException;

    void sendTimerStarted() throws RemoteException;

    abstract class Stub extends Binder implements IOpenVPNTimerService {
        private static final String DESCRIPTOR = "com.syvano.hypervpn.base.core.IOpenVPNTimerService";
        static final int REMAINING_TIME = FIRST_CALL_TRANSACTION;
        static final int TIMER_FINISHED = FIRST_CALL_TRANSACTION + 1;
        static final int TIMER_STARTED = FIRST_CALL_TRANSACTION + 2;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The service itself when it lives in this process, else a proxy that calls it.
         */
        public static IOpenVPNTimerService asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IOpenVPNTimerService ? (IOpenVPNTimerService) local : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // The range check relies on REMAINING_TIME and TIMER_STARTED being the lowest and
            // highest codes. The final else below assumes TIMER_STARTED is the only code left once
            // the other two are ruled out.
            if (code < REMAINING_TIME || code > TIMER_STARTED) return super.onTransact(code, data, reply, flags);
            data.enforceInterface(DESCRIPTOR);
            // Both longs are read in the order Proxy wrote them, totalElapsed then total. Since
            // both are longs, a mismatch in order would swap the values without any error.
            if (code == REMAINING_TIME) sendRemainingTime(data.readLong(), data.readLong());
            else if (code == TIMER_FINISHED) sendTimerFinished();
            else sendTimerStarted();
            // Nothing is written after the no-exception marker, so Proxy.call only checks for an
            // exception.
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements IOpenVPNTimerService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void sendRemainingTime(long totalElapsed, long total) throws RemoteException {
                call(REMAINING_TIME, totalElapsed, total);
            }

            @Override
            public void sendTimerFinished() throws RemoteException {
                call(TIMER_FINISHED);
            }

            @Override
            public void sendTimerStarted() throws RemoteException {
                call(TIMER_STARTED);
            }

            /**
             * Only long arguments are sent. The finished and started calls pass none, so their
             * parcels hold just the token.
             */
            private void call(int code, long... args) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    for (long arg : args) data.writeLong(arg);
                    // Flags 0 make this synchronous: the caller blocks until the implementation's
                    // method has returned.
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
