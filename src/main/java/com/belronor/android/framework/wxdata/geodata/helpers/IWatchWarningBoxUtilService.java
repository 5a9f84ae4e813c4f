/*
 * Defines a Binder interface for fetching watch/warning boxes, which works whether the service
 * runs in this process or another. A caller passes the service's IBinder to Stub.asInterface. In
 * the same process it gets the Stub itself and calls it directly. Otherwise it gets a Proxy that
 * writes the arguments into a Parcel and blocks on transact. On the service side, onTransact reads
 * them back in the same order, calls the implementation and writes the RemoteDownloadingResult.
 * Any change to the argument list must be made identically in Proxy and onTransact.
 */
package com.belronor.android.framework.wxdata.geodata.helpers;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * The interface of the service that downloads and parses watch/warning boxes, which may run in
 * another process. Written by hand in the form of a generated AIDL interface: Stub is the
 * service side, Stub.asInterface gives the caller the local Stub or a Proxy that transacts.
 */
public interface IWatchWarningBoxUtilService extends IInterface {

    /**
     * Both sides must use this exact string. The proxy writes it as the interface token,
     * enforceInterface checks it, and queryLocalInterface looks it up.
     */
    String DESCRIPTOR = "com.belronor.android.framework.wxdata.geodata.helpers.IWatchWarningBoxUtilService";

    /**
     * Gets the watch/warning boxes of the URL, marshalled into a file.
     * 
     * @param geoDataTypeId the id of the geo data type
     * @param featureId the feature (category) the boxes belong to
     * @param pollingIntervalMs how long stored boxes count as fresh
     * @param force true to download even when fresh boxes are stored
     * @return the result; its additional data is the path of the file
     */
    RemoteDownloadingResult getWatchWarningBoxCollection(String requestUrl, int geoDataTypeId, String featureId,
            long pollingIntervalMs, boolean force) throws RemoteException;

    abstract class Stub extends Binder implements IWatchWarningBoxUtilService {

        /**
         * The only call code defined here. Other codes fall through to Binder's default handling.
         */
        static final int TRANSACTION_getWatchWarningBoxCollection = IBinder.FIRST_CALL_TRANSACTION;

        /**
         * Registering the Stub under DESCRIPTOR is what lets queryLocalInterface return it to
         * callers in the same process.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * @return the binder's own interface when it lives in this process, else a proxy to it
         */
        public static IWatchWarningBoxUtilService asInterface(IBinder obj) {
            // A null binder, for example when the service is not bound, yields null rather than a
            // proxy.
            if (obj == null) {
                return null;
            }
            // A non-null result means the service lives in this process, so the caller talks to it
            // directly, without marshalling.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IWatchWarningBoxUtilService) {
                return (IWatchWarningBoxUtilService) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
            // Answers a remote query for the interface name with DESCRIPTOR.
            case INTERFACE_TRANSACTION:
                reply.writeString(DESCRIPTOR);
                return true;
            case TRANSACTION_getWatchWarningBoxCollection:
                // Rejects a parcel whose interface token does not match DESCRIPTOR before any
                // argument is read.
                data.enforceInterface(DESCRIPTOR);
                // The reads must follow the Proxy's writes exactly (string, int, string, long,
                // int), because a Parcel has no field names.
                String requestUrl = data.readString();
                int geoDataTypeId = data.readInt();
                String featureId = data.readString();
                long pollingIntervalMs = data.readLong();
                // The flag travels as an int, 1 or 0, because it is written with writeInt on the
                // other side.
                boolean force = data.readInt() != 0;
                RemoteDownloadingResult result = getWatchWarningBoxCollection(requestUrl, geoDataTypeId, featureId,
                        pollingIntervalMs, force);
                // The no-exception marker must come before the result, because the proxy calls
                // readException first.
                reply.writeNoException();
                // A leading 1 or 0 marks whether a result follows, which lets a null result cross
                // the boundary.
                if (result != null) {
                    reply.writeInt(1);
                    result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                } else {
                    reply.writeInt(0);
                }
                return true;
            default:
                return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IWatchWarningBoxUtilService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public RemoteDownloadingResult getWatchWarningBoxCollection(String requestUrl, int geoDataTypeId,
                    String featureId, long pollingIntervalMs, boolean force) throws RemoteException {
                // Both parcels are taken from Android's pool and handed back in the finally block,
                // even when transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(requestUrl);
                    data.writeInt(geoDataTypeId);
                    data.writeString(featureId);
                    data.writeLong(pollingIntervalMs);
                    data.writeInt(force ? 1 : 0);
                    // Flags 0 make a two-way call, so this blocks until the service has written
                    // its reply.
                    remote.transact(TRANSACTION_getWatchWarningBoxCollection, data, reply, 0);
                    // If the service side wrote an exception, readException rethrows it here in
                    // the caller.
                    reply.readException();
                    // This mirrors the 1/0 marker written by onTransact: 1 means CREATOR reads a
                    // result, 0 gives null.
                    return reply.readInt() != 0 ? RemoteDownloadingResult.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
