/*
 * Gson model of file_info; AppUpdateChecker requires non-empty url and notification, then checks
 * version.
 */
package app.remote;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

class UpdateInfo {
  @Expose
  @SerializedName("notification")
  public String notification;
  @Expose
  @SerializedName("url")
  public String url;
  @Expose
  @SerializedName("version")
  public String version;
}
