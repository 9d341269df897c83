/*
 * Carries phone details that Gson fills from JSON keys request_id, mid, phone and phone_country,
 * and parcels them so they can pass between Android components. Only getPhone exposes a field.
 * CREATOR rebuilds instances through the Parcel constructor, which reads the same four strings
 * that writeToParcel writes.
 */
package app.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import android.os.Parcel;
import android.os.Parcelable;

import veldedex.seven.api.op_member.op_model.base.OpErrorResponse;

public class PhoneInfo extends OpErrorResponse {
   public static final Parcelable.Creator<PhoneInfo> CREATOR = new Parcelable.Creator<PhoneInfo>() {
      @Override
      public PhoneInfo createFromParcel(Parcel parcel) {
         return new PhoneInfo(parcel);
      }

      @Override
      public PhoneInfo[] newArray(int size) {
         return new PhoneInfo[size];
      }
   };
   @Expose
   @SerializedName("request_id")
   private String requestId;
   @Expose
   @SerializedName("mid")
   private String memberId;
   @Expose
   @SerializedName("phone")
   private String phone;
   @Expose
   @SerializedName("phone_country")
   private String phoneCountry;

   public PhoneInfo() {
   }

   @Override
   public int describeContents() {
      return 0;
   }

   public String getPhone() {
      return this.phone;
   }

   @Override
   public void writeToParcel(Parcel parcel, int flags) {
      // Order here must match the reads in PhoneInfo(Parcel), or values land in the wrong fields.
      parcel.writeString(this.requestId);
      parcel.writeString(this.memberId);
      parcel.writeString(this.phone);
      parcel.writeString(this.phoneCountry);
   }

   protected PhoneInfo(Parcel parcel) {
      this.requestId = parcel.readString();
      this.memberId = parcel.readString();
      this.phone = parcel.readString();
      this.phoneCountry = parcel.readString();
   }
}
