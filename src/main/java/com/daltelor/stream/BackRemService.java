/*
 * Declares a Binder interface with two calls: ScaricaFeed returns a string and ScaricaNotifiche
 * returns a boolean. On the service side, Stub's onTransact turns incoming transaction codes into
 * calls on the implementation. On the client side, Proxy writes the interface token into a Parcel,
 * sends the transaction and reads back the reply. Both sides rely on the same descriptor and
 * transaction codes.
 */
package com.daltelor.stream;

public interface BackRemService extends android.os.IInterface
{

	/**
	 * Local-side IPC implementation stub class.
	 */

	public static abstract class Stub extends android.os.Binder implements com.daltelor.stream.BackRemService
	{
		/**
		 * Token checked by enforceInterface; it must match what Proxy writes with
		 * writeInterfaceToken.
		 */
		private static final java.lang.String	DESCRIPTOR						= "com.daltelor.stream.BackRemService";

		/** Construct the stub at attach it to the interface. */
		public Stub()
		{
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an com.daltelor.stream.BackRemService interface, generating a proxy if needed.
		 */
		public static com.daltelor.stream.BackRemService asInterface(android.os.IBinder obj)
		{
			if ((obj == null))
			{
				return null;
			}
			android.os.IInterface iin = (android.os.IInterface) obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof com.daltelor.stream.BackRemService)))
			{
				return ((com.daltelor.stream.BackRemService) iin);
			}
			return new com.daltelor.stream.BackRemService.Stub.Proxy(obj);
		}

		@Override
		public android.os.IBinder asBinder()
		{
			return this;
		}

		/**
		 * Checks the caller's token, runs the method and writes "no exception" before the result;
		 * any code not handled here goes to Binder.
		 */
		@Override
		public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
		{
			String _result;
			switch (code)
			{
			case INTERFACE_TRANSACTION:
			{
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_ScaricaFeed:
			{
				data.enforceInterface(DESCRIPTOR);
				_result = this.ScaricaFeed();
				reply.writeNoException();
				reply.writeString(_result);
				return true;
			}
			case TRANSACTION_ScaricaNotifiche:
			{
				data.enforceInterface(DESCRIPTOR);
				boolean _result1 = this.ScaricaNotifiche();
				reply.writeNoException();
				// The boolean is sent as 1 or 0, and Proxy reads any non-zero value as true.
				reply.writeInt(((_result1) ? (1) : (0)));
				return true;
			}
			}
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * Codes are offsets from FIRST_CALL_TRANSACTION, so the order of the methods here must
		 * match on both sides.
		 */
		static final int	TRANSACTION_ScaricaFeed			= (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int	TRANSACTION_ScaricaNotifiche	= (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);

		private static class Proxy implements com.daltelor.stream.BackRemService
		{
			private android.os.IBinder	mRemote;

			Proxy(android.os.IBinder remote)
			{
				mRemote = remote;
			}

			@Override
			public android.os.IBinder asBinder()
			{
				return mRemote;
			}

			public java.lang.String getInterfaceDescriptor()
			{
				return DESCRIPTOR;
			}

			@Override
			public java.lang.String ScaricaFeed() throws android.os.RemoteException
			{
				// Both Parcels are recycled in finally, even when transact or readException
				// throws.
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				java.lang.String _result;
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_ScaricaFeed, _data, _reply, 0);
					// Rethrows an exception that the remote side wrote before the result.
					_reply.readException();
					_result = _reply.readString();
				}
				finally
				{
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public boolean ScaricaNotifiche() throws android.os.RemoteException
			{
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				boolean _result;
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_ScaricaNotifiche, _data, _reply, 0);
					_reply.readException();
					_result = (0 != _reply.readInt());
				}
				finally
				{
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
		}
	}

	public java.lang.String ScaricaFeed() throws android.os.RemoteException;

	public boolean ScaricaNotifiche() throws android.os.RemoteException;
}
