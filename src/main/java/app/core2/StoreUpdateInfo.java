/*
 * Wraps an update response, with date, status and version strings plus a list of StoreInfo
 * records, for Gson reading and for passing through a Parcel. The list follows a presence byte, so
 * a null list comes back null and an empty list comes back empty.
 */
package app.core2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class StoreUpdateInfo implements Parcelable {
    @Expose
    @SerializedName("updateDate")
    private String updateDate;
    @Expose
    @SerializedName("status")
    private String status;
    @Expose
    @SerializedName("ver")
    private String version;
    @Expose
    @SerializedName("storeInfo")
    private List<StoreInfo> storeInfo;

    protected StoreUpdateInfo(Parcel in) {
        updateDate = in.readString();
        status = in.readString();
        version = in.readString();
        // 1 means a list follows; any other value restores null. This must mirror the byte
        // writeToParcel writes.
        byte tmpStoreInfoIsNull = in.readByte();
        if (tmpStoreInfoIsNull == 1) {
            storeInfo = new ArrayList<StoreInfo>();
            // readList needs StoreInfo's class loader to find StoreInfo.CREATOR for each element.
            in.readList(storeInfo, StoreInfo.class.getClassLoader());
        } else {
            storeInfo = null;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(updateDate);
        dest.writeString(status);
        dest.writeString(version);
        if (storeInfo == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            // writeList parcels each element through StoreInfo.writeToParcel.
            dest.writeList(storeInfo);
        }
    }

    public static final Creator<StoreUpdateInfo> CREATOR = new Creator<StoreUpdateInfo>() {
        @Override
        public StoreUpdateInfo createFromParcel(Parcel in) {
            return new StoreUpdateInfo(in);
        }

        @Override
        public StoreUpdateInfo[] newArray(int size) {
            return new StoreUpdateInfo[size];
        }
    };

}
