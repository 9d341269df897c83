/*
 * Holds an error code and message that Gson fills from the "errorCode" and "errorMessage" JSON
 * keys; concrete subclasses must supply the Parcelable methods.
 */
package veldedex.seven.api.op_member.op_model.base;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import android.os.Parcelable;

public abstract class OpErrorResponse implements Parcelable {

    @Expose
    @SerializedName("errorCode")
    protected String errorCode;

    @Expose
    @SerializedName("errorMessage")
    protected String  errorMessage;

    public String getErrorCode() {
        return this.errorCode;
    }

}
