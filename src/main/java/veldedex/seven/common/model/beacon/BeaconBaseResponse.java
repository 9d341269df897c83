/*
 * Carries three outcome flags for a beacon request, which callers set through the setters. All
 * three start false, so an unset response reads as failed, but not as timed out or as a JSON
 * error.
 */
package veldedex.seven.common.model.beacon;

public class BeaconBaseResponse {
	private boolean isSuccess = false;
	private boolean isTimeOut;
	private boolean isJsonErr;
	public boolean isTimeOut() {
		return isTimeOut;
	}
	public void setIsTimeOut(boolean isTimeOut) {
		this.isTimeOut = isTimeOut;
	}
	public boolean isSuccess() {
		return isSuccess;
	}
	public void setIsSuccess(boolean isSuccess) {
		this.isSuccess = isSuccess;
	}
	public boolean isJsonErr() {
		return isJsonErr;
	}
	public void setIsJsonErr(boolean isJsonErr) {
		this.isJsonErr = isJsonErr;
	}	
}
