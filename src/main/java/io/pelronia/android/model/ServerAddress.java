/*
 * Holds one server IP string that Gson fills from the "server_ip" JSON key, and lets it pass
 * between Android components as a Parcelable. The parcel carries only that string, so the Parcel
 * constructor and writeToParcel must change together if fields are added.
 */
package io.pelronia.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class ServerAddress implements Parcelable {
    @SerializedName("server_ip")
    private String serverIp;

    public ServerAddress(String serverIp) {
        this.serverIp = serverIp;
    }

    public ServerAddress(Parcel in) {
        serverIp = in.readString();
    }

    public String getServerIp() {
        return serverIp;
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public ServerAddress createFromParcel(Parcel source) {
            return new ServerAddress(source);
        }

        @Override
        public ServerAddress[] newArray(int size) {
            return new ServerAddress[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(serverIp);
    }
}
