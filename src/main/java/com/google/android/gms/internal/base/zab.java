/*
 * A Binder base class whose behaviour is chosen by an integer id that is fixed at construction.
 * The id decides how onTransact handles an incoming call. With id 0 the object is treated as zact
 * callbacks, and its data is handed to zac helpers for codes 3, 4, 6, 7, 8 and 9. Code 8 also
 * posts work to a handler. Other ids pass the call to zza, which subclasses override. Codes above
 * 0xffffff go to Binder's own handling first; lower codes must carry the interface token.
 */
package com.google.android.gms.internal.base;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.cast.zzbj;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.zact;
import com.google.android.gms.signin.internal.zag;
import com.google.android.gms.signin.internal.zak;

public abstract class zab extends Binder
    implements IInterface
{
    /**
     * Selects the onTransact branch: 0 for the callback dispatch, 1 and any other value for zza.
     * asBinder returns this whatever the value.
     */
    public final int $r8$classId;
	
	/**
	 * Every id, 2 included, attaches this object under descriptor, so a local queryLocalInterface
	 * for that descriptor returns this object.
	 */
	public zab(String descriptor, int id) {
        super();
        $r8$classId = id;
        switch (id) {
            default:
                attachInterface(this, descriptor);
                return;
                
            case 2: // '\002'
                attachInterface(this, descriptor);
                return;
        }
    }

    public final IBinder asBinder() {
        switch ($r8$classId) {
            default:
                return this;
            case 0: // '\0'
                return this;
                
            case 1: // '\001'
                return this;
                
            case 2: // '\002'
                return this;
        }
    }

    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags)
        throws RemoteException
    {
        switch ($r8$classId) {
        case 0: // '\0'
            {
                // Codes above 0xffffff are left to Binder first. If it declines, the code matches
                // no case below and the method returns false.
                if (code > 0xffffff) {
                    if (super.onTransact(code, data, reply, flags)) {
                        return true;
                    }
                } else {
                    data.enforceInterface(getInterfaceDescriptor());
                }
                // The cast runs before the code is checked, so with id 0 even an unknown code
                // fails unless the subclass is a zact.
                zact callbacks = (zact) this;
                switch (code) {
                default:
                    // Unknown codes return false with nothing written to reply.
                    return false;

                case 3: // '\003'
                    zac.zaa(data, ConnectionResult.CREATOR);
                    zac.zaa(data, com.google.android.gms.signin.internal.zaa.CREATOR);
                    zac.zab(data);
                    break;

                case 4: // '\004'
                    zac.zaa(data, Status.CREATOR);
                    zac.zab(data);
                    break;

                case 6: // '\006'
                    zac.zaa(data, Status.CREATOR);
                    zac.zab(data);
                    break;

                case 7: // '\007'
                    zac.zaa(data, Status.CREATOR);
                    zac.zaa(data, GoogleSignInAccount.CREATOR);
                    zac.zab(data);
                    break;

                case 8: // '\b'
                    {
                        zak response = (zak) zac.zaa(data, zak.CREATOR);
                        zac.zab(data);
                        // Hand the sign-in response over to the callbacks' handler thread
                        callbacks.zac_2.post(new zzbj(callbacks, false, response, 7));
                        break;
                    }

                case 9: // '\t'
                    zac.zaa(data, zag.CREATOR);
                    zac.zab(data);
                    break;
                }
                // Handled codes write the no-exception header that the caller reads from reply
                // before anything else.
                reply.writeNoException();
                return true;
            }

        case 1: // '\001'
            if (code > 0xffffff) {
                if (super.onTransact(code, data, reply, flags)) {
                    return true;
                }
            } else {
                data.enforceInterface(getInterfaceDescriptor());
            }
            // Id 1 uses the same token check as the default branch, then leaves the code to zza.
            return zza(code, data, reply);

        default:
            if (code > 0xffffff) {
                if (super.onTransact(code, data, reply, flags)) {
                    return true;
                }
            } else {
                data.enforceInterface(getInterfaceDescriptor());
            }
            return zza(code, data, reply);
        }
    }

    /**
     * Returns false by default, so no code is handled until a subclass overrides this.
     */
    public boolean zza(int i, Parcel parcel, Parcel parcel1)
    {
        return false;
    }
	
    /**
     * Sets id 0 but attaches no descriptor, unlike the two-argument constructor.
     */
    public zab()
    {
        super();
        $r8$classId = 0;
    }
}
