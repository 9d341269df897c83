/*
 * Holds a token response that Gson fills from JSON keys request_id, access_token and expires, plus
 * the inherited error code and message, and lets it pass between Android components as a
 * Parcelable. CREATOR builds instances through the Parcel constructor, which must read the same
 * five strings in the same order that writeToParcel writes them.
 */
package app.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import veldedex.seven.api.op_member.op_model.base.OpErrorResponse;

public class AccessToken extends OpErrorResponse {
   public static final Parcelable.Creator<AccessToken> CREATOR = new Parcelable.Creator<AccessToken>() {
      @Override
      public AccessToken createFromParcel(Parcel parcel) {
         return new AccessToken(parcel);
      }

      @Override
      public AccessToken[] newArray(int size) {
         return new AccessToken[size];
      }
   };
   @Expose
   @SerializedName("request_id")
   private String requestId;
   @Expose
   @SerializedName("access_token")
   private String accessToken;
   @Expose
   @SerializedName("expires")
   private String expires;

   public AccessToken() {
   }

   @Override
   public int describeContents() {
      return 0;
   }

   public String getAccessToken() {
      return this.accessToken;
   }

   public boolean hasAccessToken() {
      // XOR with true negates isEmpty, so the result is true only when the token is neither null
      // nor empty.
      return TextUtils.isEmpty(this.accessToken) ^ true;
   }

   @Override
   public void writeToParcel(Parcel parcel, int flags) {
      // Write order must match the read order in AccessToken(Parcel); swapping any two lines on
      // either side shifts the values into the wrong fields.
      parcel.writeString(this.requestId);
      parcel.writeString(this.accessToken);
      parcel.writeString(this.expires);
      parcel.writeString(this.errorCode);
      parcel.writeString(this.errorMessage);
   }

   protected AccessToken(Parcel parcel) {
      this.requestId = parcel.readString();
      this.accessToken = parcel.readString();
      this.expires = parcel.readString();
      this.errorCode = parcel.readString();
      this.errorMessage = parcel.readString();
   }
}
