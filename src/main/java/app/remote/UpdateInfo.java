package app.remote;

import app.annotation.Expose;
import app.annotation.JsonName;

/**
 * Holds the update details from file_info. url and notification must be non-empty, and version is
 * matched by substring.
 */
class UpdateInfo {
  @Expose
  @JsonName("notification")
  public String notification;
  @Expose
  @JsonName("url")
  public String url;
  @Expose
  @JsonName("version")
  public String version;
}
