/*
 * Gson model of the version file that AppUpdateChecker decrypts; file_info holds the update
 * details.
 */
package app.remote;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

class AppVersionFile {
  @Expose
  @SerializedName("file_info")
  public UpdateInfo fileInfo;
  @Expose
  @SerializedName("file_ver")
  public String fileVer;
}
