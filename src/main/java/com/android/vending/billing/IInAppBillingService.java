/*
 * Carries the five billing calls across a binder, in both directions. The Stub side unpacks an
 * incoming transaction and calls the implementation. Proxy packs each call into a parcel and sends
 * it to a remote binder. Both sides use one wire layout: the interface token, the API version and
 * the package name, then the call's own arguments in declaration order. Every reply starts with an
 * exception header, followed by either an int or a Bundle behind a presence flag. asInterface
 * decides which side a caller gets, so a caller in the same process skips parceling entirely.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The store's in-app billing service (billing API version 3), which no library serves: a
 * hand-written AIDL-style interface (Stub and Proxy over Binder) with only the calls the billing
 * helper (IabHelper) makes, one transaction each.
 */
public interface IInAppBillingService extends IInterface {

	/**
	 * Returns the store's response code; IabHelper treats 0 as supported and any other value as
	 * unsupported.
	 */
	int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

	Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

	int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

	abstract class Stub extends Binder implements IInAppBillingService {

		/**
		 * The interface token: Proxy.header writes it and onTransact checks it with
		 * enforceInterface, so the two sides must use the same string or every call is rejected.
		 */
		private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

		/**
		 * The five codes are consecutive and in this order. onTransact relies on that: its range
		 * check uses the first and last, and its default branch assumes consumePurchase is the
		 * only code left.
		 */
		static final int TRANSACTION_isBillingSupported = IBinder.FIRST_CALL_TRANSACTION;
		static final int TRANSACTION_getSkuDetails = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_getBuyIntent = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_getPurchases = IBinder.FIRST_CALL_TRANSACTION + 3;
		static final int TRANSACTION_consumePurchase = IBinder.FIRST_CALL_TRANSACTION + 4;

		public Stub() {
			// Registers this object under DESCRIPTOR, so that queryLocalInterface in asInterface
			// finds it and a caller in the same process gets it directly, not a Proxy.
			attachInterface(this, DESCRIPTOR);
		}

		/** The service behind a binder: the local object in the same process, else a proxy. */
		public static IInAppBillingService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface local = obj.queryLocalInterface(DESCRIPTOR);
			if (local instanceof IInAppBillingService) {
				return (IInAppBillingService) local;
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			// Answers the framework's descriptor query before enforceInterface runs, because that
			// query carries no interface token.
			if (code == INTERFACE_TRANSACTION) {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			// Codes outside the billing range fall back to Binder's own handling.
			if (code < TRANSACTION_isBillingSupported || code > TRANSACTION_consumePurchase) {
				return super.onTransact(code, data, reply, flags);
			}
			// Every billing call begins with the same three header fields, so they are read once
			// here, in the order Proxy.header wrote them.
			data.enforceInterface(DESCRIPTOR);
			int apiVersion = data.readInt();
			String packageName = data.readString();
			switch (code) {
			case TRANSACTION_isBillingSupported: {
				int result = isBillingSupported(apiVersion, packageName, data.readString());
				reply.writeNoException();
				reply.writeInt(result);
				return true;
			}
			case TRANSACTION_getSkuDetails: {
				String type = data.readString();
				Bundle result = getSkuDetails(apiVersion, packageName, type, readBundle(data));
				reply.writeNoException();
				writeBundle(reply, result);
				return true;
			}
			case TRANSACTION_getBuyIntent: {
				// Java evaluates arguments left to right, so the three reads take sku, type and
				// developerPayload in the order Proxy wrote them.
				Bundle result = getBuyIntent(apiVersion, packageName, data.readString(), data.readString(), data.readString());
				reply.writeNoException();
				writeBundle(reply, result);
				return true;
			}
			case TRANSACTION_getPurchases: {
				Bundle result = getPurchases(apiVersion, packageName, data.readString(), data.readString());
				reply.writeNoException();
				writeBundle(reply, result);
				return true;
			}
			// After the range check, the only code that reaches here is
			// TRANSACTION_consumePurchase.
			default: {
				int result = consumePurchase(apiVersion, packageName, data.readString());
				reply.writeNoException();
				reply.writeInt(result);
				return true;
			}
			}
		}

		/**
		 * Writes a presence flag of 1 or 0 before the bundle, and readBundle reads that flag
		 * first, so a null bundle comes back as null.
		 */
		static void writeBundle(Parcel parcel, Bundle bundle) {
			if (bundle != null) {
				parcel.writeInt(1);
				bundle.writeToParcel(parcel, 0);
			} else {
				parcel.writeInt(0);
			}
		}

		static Bundle readBundle(Parcel parcel) {
			return parcel.readInt() != 0 ? Bundle.CREATOR.createFromParcel(parcel) : null;
		}

		private static class Proxy implements IInAppBillingService {

			private final IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			/** Sends one call (its arguments already written after the header) and returns the reply. */
			private Parcel call(int code, Parcel data) throws RemoteException {
				// On success the caller owns the returned reply and must recycle it after reading.
				// On failure it is recycled here before rethrowing. The finally block always
				// recycles data, so callers must not use data after this call.
				Parcel reply = Parcel.obtain();
				try {
					remote.transact(code, data, reply, 0);
					// Rethrows any exception the server side wrote in place of writeNoException;
					// it also consumes the header, so later reads start at the result.
					reply.readException();
					return reply;
				} catch (RemoteException | RuntimeException e) {
					reply.recycle();
					throw e;
				} finally {
					data.recycle();
				}
			}

			/**
			 * The write order must match the reads at the top of onTransact.
			 */
			private static Parcel header(int apiVersion, String packageName) {
				Parcel data = Parcel.obtain();
				data.writeInterfaceToken(DESCRIPTOR);
				data.writeInt(apiVersion);
				data.writeString(packageName);
				return data;
			}

			@Override
			public int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException {
				Parcel data = header(apiVersion, packageName);
				data.writeString(type);
				Parcel reply = call(TRANSACTION_isBillingSupported, data);
				int result = reply.readInt();
				reply.recycle();
				return result;
			}

			@Override
			public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException {
				Parcel data = header(apiVersion, packageName);
				data.writeString(type);
				writeBundle(data, skusBundle);
				Parcel reply = call(TRANSACTION_getSkuDetails, data);
				// Reads the presence flag that writeBundle wrote in onTransact; a null result
				// there arrives as null here.
				Bundle result = readBundle(reply);
				reply.recycle();
				return result;
			}

			@Override
			public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException {
				Parcel data = header(apiVersion, packageName);
				data.writeString(sku);
				data.writeString(type);
				data.writeString(developerPayload);
				Parcel reply = call(TRANSACTION_getBuyIntent, data);
				Bundle result = readBundle(reply);
				reply.recycle();
				return result;
			}

			@Override
			public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException {
				Parcel data = header(apiVersion, packageName);
				data.writeString(type);
				data.writeString(continuationToken);
				Parcel reply = call(TRANSACTION_getPurchases, data);
				Bundle result = readBundle(reply);
				reply.recycle();
				return result;
			}

			@Override
			public int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException {
				Parcel data = header(apiVersion, packageName);
				data.writeString(purchaseToken);
				Parcel reply = call(TRANSACTION_consumePurchase, data);
				int result = reply.readInt();
				reply.recycle();
				return result;
			}
		}
	}
}
