/*
 * Carries the signed-in user's email, membership, registration value and password. Gson fills
 * these from the user_* JSON keys, and the object passes between screens as a Parcelable.
 * LoginActivity also sets the password from the typed value after fetching the account, so the
 * account reaches VpnActivity with it.
 */
package io.pelronia.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class UserAccount implements Parcelable {
    @SerializedName("user_email")
    private String email;
    @SerializedName("user_membership")
    private String membership;
    @SerializedName("user_registered")
    private String registered;
    @SerializedName("user_password")
    private String password;

    public UserAccount() {
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getEmail() {
        return email;
    }

    public String getMembership() {
        return membership;
    }

    public UserAccount(Parcel in) {
        // The read order must match writeToParcel: email, membership, registered, password. Any
        // other order would put each string into the wrong field.
        email = in.readString();
        membership = in.readString();
        registered = in.readString();
        password = in.readString();
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public UserAccount createFromParcel(Parcel source) {
            return new UserAccount(source);
        }

        @Override
        public UserAccount[] newArray(int size) {
            return new UserAccount[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(email);
        dest.writeString(membership);
        dest.writeString(registered);
        dest.writeString(password);
    }
}
