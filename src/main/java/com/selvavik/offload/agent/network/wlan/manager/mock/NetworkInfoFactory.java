/*
 * Builds platform NetworkInfo objects, which have no public constructor in use here. It writes
 * field values into a Parcel in a fixed order and has the class's public static CREATOR, fetched
 * by reflection, read them back. The two public methods only choose the detailed state, CONNECTED
 * or DISCONNECTED; the type, name, availability and the reason and extra-info texts are fixed. Any
 * reflection or parcel failure is printed and turned into a null result.
 */
package com.selvavik.offload.agent.network.wlan.manager.mock;

import android.net.NetworkInfo;
import android.os.Parcel;
import android.os.Parcelable;

import java.lang.reflect.Field;

public class NetworkInfoFactory {

    public static NetworkInfo createConnectedNetworkInfo() {
        return createNetworkInfo(NetworkInfo.DetailedState.CONNECTED, "testing - reason", "testing - extraInfo");
    }

    public static NetworkInfo createDisconnectedNetworkInfo() {
        return createNetworkInfo(NetworkInfo.DetailedState.DISCONNECTED, "testing - reason", "testing - extraInfo");
    }

    /**
     * The detailed state decides both the detailed and the coarse state written to the parcel.
     */
    private static NetworkInfo createNetworkInfo(NetworkInfo.DetailedState detailedState, String reason, String extraInfo) throws RuntimeException {
        try {
            Field f = NetworkInfo.class.getField("CREATOR");
            if (f != null) {
                // The parcel comes from the platform pool and is returned by recycle in the
                // finally block below, on both success and failure.
                Parcel parcel = Parcel.obtain();
                // Each write must line up with the order in which the CREATOR reads NetworkInfo;
                // adding, dropping or reordering a write shifts every later field.
                parcel.writeInt(1); //net info is there so set 1
                parcel.writeInt(0); //type (int)
                parcel.writeString("WIFI"); // networkType (string)
                parcel.writeString(""); // subtypeName (string)
                // Only CONNECTED and DISCONNECTED map to a coarse state of the same name; any
                // other detailed state would be written with UNKNOWN.
                NetworkInfo.State state = NetworkInfo.State.UNKNOWN;
                if (detailedState == NetworkInfo.DetailedState.CONNECTED) {
                    state = NetworkInfo.State.CONNECTED;
                } else if (detailedState == NetworkInfo.DetailedState.DISCONNECTED) {
                    state = NetworkInfo.State.DISCONNECTED;
                }
                // Both states are written as their enum names, not as ordinals.
                parcel.writeString(state.name());
                parcel.writeString(detailedState.name());
                parcel.writeInt(0); //subType (int)
                parcel.writeInt(1); //isAvailable (boolean)
                parcel.writeInt(0); //isFailover (boolean)
                parcel.writeString(reason);
                parcel.writeString(extraInfo);
                // Rewinds to the start so reading begins at the first int written above.
                parcel.setDataPosition(0);

                try {
                    f.setAccessible(true);
                    // CREATOR is static, so the object passed to Field.get is ignored.
                    Parcelable.Creator creator = (Parcelable.Creator)f.get(NetworkInfo.class);
                    return (NetworkInfo) creator.createFromParcel(parcel);
                } finally {
                    parcel.recycle();
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        // Reached when reflection or the parcel fails; callers get null instead of an exception.
        return null;
    }
}
