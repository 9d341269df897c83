package veldedex.seven.api.op_member.op_model.base;

import F3.a_2;
import F3.c_2;

import android.os.Parcelable;

/**
 * Shared error fields for responses; only errorCode has a getter.
 */
public abstract class OpErrorResponse implements Parcelable {

    @a_2
    @c_2("errorCode")
    protected String errorCode;

    @a_2
    @c_2("errorMessage")
    protected String  errorMessage;

    public String getErrorCode() {
        return this.errorCode;
    }

}
