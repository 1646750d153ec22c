/*
 * Unpacks incoming Binder transactions and dispatches them to a FlagProviderImpl. Code 1 passes a
 * wrapped binder to init. Codes 2 to 5 fetch boolean, int, long and string flag values, each from
 * a name, a default and an int argument, and write a no-exception marker followed by the result.
 * Every case must read its arguments in exactly the order the caller wrote them.
 */
package flags.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import flagprovider.FlagProvider;
import flagprovider.FlagProviderImpl;

import wrapper.ObjectWrapperStub;

public abstract class FlagsBinderStub extends Binder implements IInterface {
    @Override public IBinder asBinder() { return this; }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Call codes must carry the matching interface token. Higher codes go to Binder's own
        // handling first; if it declines them, they match no case below and return false.
        if (code <= IBinder.LAST_CALL_TRANSACTION) data.enforceInterface(getInterfaceDescriptor());
        else if (super.onTransact(code, data, reply, flags)) return true;
        // Throws ClassCastException if the concrete subclass is not a FlagProviderImpl.
        FlagProvider provider = (FlagProviderImpl) this;
        switch (code) {
            case 1: {
                provider.init(ObjectWrapperStub.asInterface(data.readStrongBinder()));
                reply.writeNoException();
                return true;
            }
            case 2: {
                String arg1              = data.readString();
                // Booleans travel as ints; any nonzero value is true.
                boolean arg2             = data.readInt() != 0;
                int arg3                 = data.readInt();
                boolean result = provider.getBooleanFlagValue(arg1, arg2, arg3);
                reply.writeNoException();
                reply.writeInt(result ? 1 : 0);
                return true;
            }
            case 3: {
                String arg1 = data.readString();
                int arg2    = data.readInt();
                int arg3    = data.readInt();
                int result = provider.getIntFlagValue(arg1, arg2, arg3);
                reply.writeNoException();
                reply.writeInt(result);
                return true;
            }
            case 4: {
                String arg1 = data.readString();
                long arg2   = data.readLong();
                int arg3    = data.readInt();
                long result = provider.getLongFlagValue(arg1, arg2, arg3);
                reply.writeNoException();
                reply.writeLong(result);
                return true;
            }
            case 5: {
                String arg1 = data.readString();
                String arg2 = data.readString();
                int arg3     = data.readInt();
                String result = provider.getStringFlagValue(arg1, arg2, arg3);
                reply.writeNoException();
                reply.writeString(result);
                return true;
            }
            // Unknown codes return false so Binder reports the transaction as unhandled.
            default: return false;
        }
    }
}
