/*
 * Defines a Binder contract for reporting process and activity events and for querying per-uid
 * time, config and list data. A caller in another process gets a Proxy from asInterface, which
 * writes the interface token and the arguments into a Parcel and calls transact with a numeric
 * code. In the serving process, the Stub's onTransact checks the caller, reads the arguments back
 * in the same order and dispatches to the abstract methods. The note calls travel one-way with no
 * reply. Queries block and read a reply that starts with an exception header, and array queries
 * send only lengths and get filled arrays back.
 */
package com.vivo.pem;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.vivo.pem.core.PemCore;

public abstract interface IPemr extends IInterface
{
  /**
   * No transaction code carries this method. onTransact calls it on the serving side, and a true
   * result for a uid above 9999 makes the transaction refused before dispatch.
   */
  public abstract boolean checkUidPermission(int uid, int code);

  public abstract long getApTime(int uid)
    throws RemoteException;

  /**
   * The reply Parcel is passed so the implementation writes its own payload, after onTransact has
   * already written the no-exception header.
   */
  public abstract void getAppType(int uid, Parcel reply)
    throws RemoteException;

  /**
   * Both parcels come straight from onTransact: the implementation may read more arguments from
   * data and writes its answer into reply.
   */
  public abstract boolean getBgPower(Parcel reply, Parcel data)
    throws RemoteException;

  /**
   * config is an out array: only its length crosses Binder, and the serving side's contents come
   * back to fill the caller's array.
   */
  public abstract boolean getConfig(int[] config)
    throws RemoteException;

  /**
   * ids is sent as input. The four long and double arrays are out parameters sized by the caller
   * and refilled from the reply in the order firstLongs, secondLongs, firstDoubles, secondDoubles.
   */
  public abstract boolean getDisplayList(int type, int[] ids, long[] firstLongs, long[] secondLongs, double[] firstDoubles, double[] secondDoubles)
    throws RemoteException;

  /**
   * As with getBgPower, the implementation works on the parcels directly, and type has already
   * been read off data by onTransact.
   */
  public abstract boolean getList(int type, Parcel reply, Parcel data)
    throws RemoteException;

  /**
   * The Proxy sends every note method one-way, so the caller neither waits nor sees exceptions
   * thrown by the implementation.
   */
  public abstract void note(int event, int uid, int pid)
    throws RemoteException;

  public abstract void noteActivity(int uid, String name)
    throws RemoteException;

  public abstract void noteActivityV5(int uid, int pid, String name)
    throws RemoteException;

  /**
   * The six noteWhich overloads differ only by parameter list, so each has its own transaction
   * code from 9 to 14 to tell the server which fields to read.
   */
  public abstract void noteWhich(int which, int uid, int pid, int state)
    throws RemoteException;

  public abstract void noteWhich(int which, int uid, int pid, int state, long time, String name)
    throws RemoteException;

  public abstract void noteWhich(int which, int uid, int pid, int state, String name)
    throws RemoteException;

  public abstract void noteWhich(int which, int uid, int pid, int state, String name, String extra)
    throws RemoteException;

  public abstract void noteWhich(int which, int uid, int pid, String name)
    throws RemoteException;

  public abstract void noteWhich(int which, int uid, int pid, String name, String extra)
    throws RemoteException;

  public static abstract class Stub extends Binder
    implements IPemr
  {
    /**
     * This token is written first into every request and checked by enforceInterface, so both
     * sides must use the same string or the call fails before any argument is read.
     */
    private static final String DESCRIPTOR = "com.vivo.pem.IPemr";
    static final int TRANSACTION_GET_AP = 5;
    static final int TRANSACTION_GET_APP_TYPE = 15;
    static final int TRANSACTION_GET_BGP = 6;
    static final int TRANSACTION_GET_CONFIG = 3;
    static final int TRANSACTION_GET_DISPLAY = 4;
    static final int TRANSACTION_GET_LIST = 7;
    static final int TRANSACTION_NOTE = 1;
    static final int TRANSACTION_NOTE_ACTIVITY = 2;
    static final int TRANSACTION_NOTE_ACTIVITY_V5 = 8;
    /**
     * Codes 9 to 14 map to noteWhich overloads by signature. For example, 11 is four ints and 14
     * is four ints, a long and a String.
     */
    static final int TRANSACTION_NOTE_WHICH = 9;
    static final int TRANSACTION_NOTE_WHICH_FOURINT_ONE_LONG = 14;
    static final int TRANSACTION_NOTE_WHICH_THREE = 11;
    static final int TRANSACTION_NOTE_WHICH_THREEINT = 12;
    static final int TRANSACTION_NOTE_WHICH_THREEINT_TWO = 13;
    static final int TRANSACTION_NOTE_WHICH_TWO = 10;

    public Stub()
    {
      // Registering this object under the descriptor lets queryLocalInterface in asInterface
      // return it directly to in-process callers.
      attachInterface(this, "com.vivo.pem.IPemr");
    }

    public static IPemr asInterface(IBinder binder)
    {
      if (binder == null)
        return null;
      // A local hit means caller and service share a process, so calls go to the object without
      // parceling. Any other binder is wrapped in a Proxy that marshals each call.
      IInterface localInterface = binder.queryLocalInterface("com.vivo.pem.IPemr");
      if ((localInterface != null) && ((localInterface instanceof IPemr)))
        return (IPemr)localInterface;
      return new Proxy(binder);
    }

    public IBinder asBinder()
    {
      return this;
    }

    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      // Binder.getCallingUid gives the uid of the process that sent this transaction, not of this
      // process.
      int uid = Binder.getCallingUid();
      // The uid is stored in a static before the permission check, so it also changes for calls
      // that end up refused, and it holds only the latest caller.
      PemCore.callingUid = uid;
      // Non-system callers are refused when checkUidPermission reports a match
      if ((uid > 9999) && (checkUidPermission(uid, code)))
        return false;
      switch (code)
      {
      default:
        // Binder's default handling covers the platform's standard transactions such as dump and
        // returns false for codes it does not know.
        return super.onTransact(code, data, reply, flags);
      // IBinder.INTERFACE_TRANSACTION
      case 1598968902:
        reply.writeString("com.vivo.pem.IPemr");
        return true;
      case 1:
        // Each case first verifies the token, then reads arguments in exactly the order the Proxy
        // wrote them. One-way cases write nothing to reply.
        data.enforceInterface("com.vivo.pem.IPemr");
        note(data.readInt(), data.readInt(), data.readInt());
        return true;
      case 2:
        data.enforceInterface("com.vivo.pem.IPemr");
        noteActivity(data.readInt(), data.readString());
        return true;
      case 3:
      {
        data.enforceInterface("com.vivo.pem.IPemr");
        // Only a length arrives. -1 means a null array, and any other value allocates a zeroed int
        // array of that size for getConfig to fill. For example, a caller passing int[4] sends 4,
        // this side makes int[4], and four ints go back.
        int configLength = data.readInt();
        int[] config = null;
        if (configLength >= 0)
          config = new int[configLength];
        // The result flag is written before the array, matching the Proxy's readInt then
        // readIntArray.
        boolean result = getConfig(config);
        reply.writeNoException();
        reply.writeInt(result ? 1 : 0);
        reply.writeIntArray(config);
        return true;
      }
      case 4:
      {
        data.enforceInterface("com.vivo.pem.IPemr");
        int type = data.readInt();
        // ids arrives with its contents, unlike the four output arrays that follow, which arrive
        // as lengths only.
        int[] ids = data.createIntArray();
        int firstLongsLength = data.readInt();
        long[] firstLongs;
        if (firstLongsLength >= 0)
          firstLongs = new long[firstLongsLength];
        else
          firstLongs = null;
        int secondLongsLength = data.readInt();
        long[] secondLongs;
        if (secondLongsLength >= 0)
          secondLongs = new long[secondLongsLength];
        else
          secondLongs = null;
        int firstDoublesLength = data.readInt();
        double[] firstDoubles;
        if (firstDoublesLength >= 0)
          firstDoubles = new double[firstDoublesLength];
        else
          firstDoubles = null;
        int secondDoublesLength = data.readInt();
        double[] secondDoubles;
        if (secondDoublesLength >= 0)
          secondDoubles = new double[secondDoublesLength];
        else
          secondDoubles = null;
        // After the call, the four arrays are written back in the same order their lengths were
        // read, matching the Proxy's four reads.
        boolean result = getDisplayList(type, ids, firstLongs, secondLongs, firstDoubles, secondDoubles);
        reply.writeNoException();
        reply.writeInt(result ? 1 : 0);
        reply.writeLongArray(firstLongs);
        reply.writeLongArray(secondLongs);
        reply.writeDoubleArray(firstDoubles);
        reply.writeDoubleArray(secondDoubles);
        return true;
      }
      case 5:
      {
        data.enforceInterface("com.vivo.pem.IPemr");
        long l = getApTime(data.readInt());
        reply.writeNoException();
        reply.writeLong(l);
        return true;
      }
      case 6:
        data.enforceInterface("com.vivo.pem.IPemr");
        // The no-exception header must come before whatever getBgPower writes, because the reader
        // calls readException before reading any payload.
        reply.writeNoException();
        getBgPower(reply, data);
        return true;
      case 7:
      {
        data.enforceInterface("com.vivo.pem.IPemr");
        // type is consumed here, so getList sees data positioned after it.
        int type = data.readInt();
        reply.writeNoException();
        getList(type, reply, data);
        return true;
      }
      case 8:
        data.enforceInterface("com.vivo.pem.IPemr");
        noteActivityV5(data.readInt(), data.readInt(), data.readString());
        return true;
      case 9:
        data.enforceInterface("com.vivo.pem.IPemr");
        noteWhich(data.readInt(), data.readInt(), data.readInt(), data.readString());
        return true;
      case 10:
        data.enforceInterface("com.vivo.pem.IPemr");
        noteWhich(data.readInt(), data.readInt(), data.readInt(), data.readString(), data.readString());
        return true;
      case 11:
        data.enforceInterface("com.vivo.pem.IPemr");
        // The extra int state field separates overloads 11 to 14 from 9 and 10, which carry only
        // which, uid and pid before their strings.
        noteWhich(data.readInt(), data.readInt(), data.readInt(), data.readInt());
        return true;
      case 12:
        data.enforceInterface("com.vivo.pem.IPemr");
        noteWhich(data.readInt(), data.readInt(), data.readInt(), data.readInt(), data.readString());
        return true;
      case 13:
        data.enforceInterface("com.vivo.pem.IPemr");
        noteWhich(data.readInt(), data.readInt(), data.readInt(), data.readInt(), data.readString(), data.readString());
        return true;
      case 14:
        data.enforceInterface("com.vivo.pem.IPemr");
        // The long sits between state and name, the same order the Proxy writes for code 14.
        noteWhich(data.readInt(), data.readInt(), data.readInt(), data.readInt(), data.readLong(), data.readString());
        return true;
      case 15:
        data.enforceInterface("com.vivo.pem.IPemr");
        // As in case 6, the header goes first and getAppType writes its answer after it.
        reply.writeNoException();
        getAppType(data.readInt(), reply);
        return true;
      }
    }

    /**
     * This is the client side: it lives in the calling process and turns each method into a
     * transact on the remote binder.
     */
    private static class Proxy
      implements IPemr
    {
      private IBinder remote;

      Proxy(IBinder remote)
      {
        this.remote = remote;
      }

      public IBinder asBinder()
      {
        // Returns the wrapped remote binder, so passing this proxy through another Parcel sends
        // the same service reference.
        return this.remote;
      }

      public boolean checkUidPermission(int uid, int code)
      {
        return true;
      }

      public long getApTime(int uid)
        throws RemoteException
      {
        // Both parcels come from the Parcel pool and are recycled in finally whether transact
        // succeeds or throws.
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.vivo.pem.IPemr");
          data.writeInt(uid);
          // Flag 0 makes this a blocking call. readException rethrows any exception the service
          // reported before the long is read.
          this.remote.transact(5, data, reply, 0);
          reply.readException();
          long l = reply.readLong();
          return l;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public void getAppType(int uid, Parcel reply)
        throws RemoteException
      {
      }

      public boolean getBgPower(Parcel reply, Parcel data)
        throws RemoteException
      {
        return false;
      }

      public boolean getConfig(int[] config)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        boolean bool;
        try
        {
          data.writeInterfaceToken("com.vivo.pem.IPemr");
          // -1 tells the server to pass null, and any other value is the size of the array it
          // allocates.
          if (config == null)
            data.writeInt(-1);
          else
            data.writeInt(config.length);
          bool = false;
          this.remote.transact(3, data, reply, 0);
          reply.readException();
          if (reply.readInt() != 0)
            bool = true;
          // readIntArray copies into the caller's existing array, so results appear in config
          // itself. The sizes agree because config.length was the length sent.
          reply.readIntArray(config);
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
        return bool;
      }

      public boolean getDisplayList(int type, int[] ids, long[] firstLongs, long[] secondLongs, double[] firstDoubles, double[] secondDoubles)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        boolean bool;
        try
        {
          data.writeInterfaceToken("com.vivo.pem.IPemr");
          data.writeInt(type);
          data.writeIntArray(ids);
          if (firstLongs == null)
            data.writeInt(-1);
          else
            data.writeInt(firstLongs.length);
          if (secondLongs == null)
            data.writeInt(-1);
          else
            data.writeInt(secondLongs.length);
          if (firstDoubles == null)
            data.writeInt(-1);
          else
            data.writeInt(firstDoubles.length);
          if (secondDoubles == null)
            data.writeInt(-1);
          else
            data.writeInt(secondDoubles.length);
          // The result stays false unless the reply's first int is nonzero.
          bool = false;
          this.remote.transact(4, data, reply, 0);
          reply.readException();
          if (reply.readInt() != 0)
            bool = true;
          // The arrays are read back in the server's write order, and each read fills the matching
          // array the caller passed.
          reply.readLongArray(firstLongs);
          reply.readLongArray(secondLongs);
          reply.readDoubleArray(firstDoubles);
          reply.readDoubleArray(secondDoubles);
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
        return bool;
      }

      public boolean getList(int type, Parcel replyParcel, Parcel dataParcel)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.vivo.pem.IPemr");
          data.writeInt(type);
          // Only type is sent, and the first int of the reply becomes the boolean result.
          this.remote.transact(7, data, reply, 0);
          reply.readException();
          return reply.readInt() != 0;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public void note(int event, int uid, int pid)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.vivo.pem.IPemr");
          data.writeInt(event);
          data.writeInt(uid);
          data.writeInt(pid);
          // Flag 1 is FLAG_ONEWAY: transact returns without waiting, no reply parcel is needed,
          // and exceptions in the service are not passed back.
          this.remote.transact(1, data, null, 1);
          return;
        }
        finally
        {
          data.recycle();
        }
      }

      public void noteActivity(int uid, String name)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.vivo.pem.IPemr");
          data.writeInt(uid);
          data.writeString(name);
          this.remote.transact(2, data, null, 1);
          return;
        }
        finally
        {
          data.recycle();
        }
      }

      public void noteActivityV5(int uid, int pid, String name)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.vivo.pem.IPemr");
          data.writeInt(uid);
          data.writeInt(pid);
          data.writeString(name);
          this.remote.transact(8, data, null, 1);
          return;
        }
        finally
        {
          data.recycle();
        }
      }

      public void noteWhich(int which, int uid, int pid, String name)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.vivo.pem.IPemr");
          data.writeInt(which);
          data.writeInt(uid);
          data.writeInt(pid);
          data.writeString(name);
          this.remote.transact(9, data, null, 1);
          return;
        }
        finally
        {
          data.recycle();
        }
      }

      public void noteWhich(int which, int uid, int pid, String name, String extra)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.vivo.pem.IPemr");
          data.writeInt(which);
          data.writeInt(uid);
          data.writeInt(pid);
          data.writeString(name);
          data.writeString(extra);
          this.remote.transact(10, data, null, 1);
          return;
        }
        finally
        {
          data.recycle();
        }
      }

      public void noteWhich(int which, int uid, int pid, int state)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.vivo.pem.IPemr");
          data.writeInt(which);
          data.writeInt(uid);
          data.writeInt(pid);
          data.writeInt(state);
          this.remote.transact(11, data, null, 1);
          return;
        }
        finally
        {
          data.recycle();
        }
      }

      public void noteWhich(int which, int uid, int pid, int state, String name)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.vivo.pem.IPemr");
          data.writeInt(which);
          data.writeInt(uid);
          data.writeInt(pid);
          data.writeInt(state);
          data.writeString(name);
          this.remote.transact(12, data, null, 1);
          return;
        }
        finally
        {
          data.recycle();
        }
      }

      public void noteWhich(int which, int uid, int pid, int state, String name, String extra)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.vivo.pem.IPemr");
          data.writeInt(which);
          data.writeInt(uid);
          data.writeInt(pid);
          data.writeInt(state);
          data.writeString(name);
          data.writeString(extra);
          this.remote.transact(13, data, null, 1);
          return;
        }
        finally
        {
          data.recycle();
        }
      }

      public void noteWhich(int which, int uid, int pid, int state, long time, String name)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.vivo.pem.IPemr");
          data.writeInt(which);
          data.writeInt(uid);
          data.writeInt(pid);
          data.writeInt(state);
          data.writeLong(time);
          data.writeString(name);
          // The long is written between state and name, and the server's case 14 reads them in
          // this same order.
          this.remote.transact(14, data, null, 1);
          return;
        }
        finally
        {
          data.recycle();
        }
      }
    }
  }
}
