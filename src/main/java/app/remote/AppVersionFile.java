package app.remote;

import app.annotation.Expose;
import app.annotation.JsonName;

/**
 * Top-level shape of the decrypted version file. The update details sit under file_info.
 */
class AppVersionFile {
  @Expose
  @JsonName("file_info")
  public UpdateInfo fileInfo;
  @Expose
  @JsonName("file_ver")
  public String fileVer;
}
