/*
 * Describes one VPN server location. Gson fills the name, location, ping host and country icon,
 * and the client adds its own state: measured latency, a selection flag and a favourite flag.
 * Instances pass between screens as Parcelables. Marking one as favourite also adds it to, or
 * removes it from, the shared ApiClient instance, so setFavorite changes more than this object.
 */
package io.pelronia.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import io.pelronia.android.api.ApiClient;

public class ServerLocation implements Parcelable {
    @SerializedName("country_icon")
    private String countryIcon;
    @SerializedName("location")
    private String location;
    @SerializedName("name")
    private String name;
    @SerializedName("ping_dns")
    private String pingDns;
    /**
     * Stays at -1 until setLatency is called or a parcel supplies another value.
     */
    private int latency = -1;

    private Boolean selected = false;
    private Boolean favorite = false;

    public ServerLocation() {
    }

    public ServerLocation(Parcel in) {
        name = in.readString();
        location = in.readString();
        pingDns = in.readString();
        latency = in.readInt();
        countryIcon = in.readString();
        // Flags come back as bytes, and any nonzero byte reads as true.
        selected = in.readByte() != 0;
        favorite = in.readByte() != 0;
    }

    public String getCountryIcon() {
        return countryIcon;
    }

    public String getLocation() {
        return location;
    }

    public String getName() {
        return name;
    }

    public int getLatency() {
        return latency;
    }

    public String getPingDns() {
        return pingDns;
    }

    // Two locations are the same when their ping host and location match.
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ServerLocation) {
            ServerLocation otherLocation = (ServerLocation) obj;
            // Ping host and location are compared ignoring case, so "DE" and "de" count as equal;
            // the name, icon, latency and flags play no part.
            return otherLocation.getPingDns().equalsIgnoreCase(getPingDns())
                    && otherLocation.getLocation().equalsIgnoreCase(getLocation());
        }
        // When the object is not a ServerLocation, Object.equals compares references, so the
        // result here is false.
        return super.equals(obj);
    }

    public Boolean getSelected() {
        return selected;
    }

    public Boolean getFavorite() {
        return favorite;
    }

    public void setLatency(int latency) {
        this.latency = latency;
    }

    public void setSelected(Boolean selected) {
        this.selected = selected;
    }

    // Also keeps the manager's favourites in sync.
    public void setFavorite(Boolean favorite) {
        this.favorite = favorite;
        ApiClient apiClient = ApiClient.getInstance();
        // The field is set before ApiClient.addTaggedVpn or removeTaggedVpn receives this object,
        // so the manager already sees the new flag value.
        if(favorite)
            apiClient.addTaggedVpn(this);
        else
            apiClient.removeTaggedVpn(this);
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public ServerLocation createFromParcel(Parcel source) {
            return new ServerLocation(source);
        }

        @Override
        public ServerLocation[] newArray(int size) {
            return new ServerLocation[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must mirror the Parcel constructor exactly: name, location, ping host,
        // latency, icon, then the two flags as bytes (1 for true, 0 for false).
        dest.writeString(name);
        dest.writeString(location);
        dest.writeString(pingDns);
        dest.writeInt(latency);
        dest.writeString(countryIcon);
        dest.writeByte((byte) (this.getSelected() ? 1 : 0));
        dest.writeByte((byte) (this.getFavorite() ? 1 : 0));
    }
}
