/*
 * Gson target for one service category, read from the JSON keys main_type, main_name and icon_D.
 */
package app.core2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ServiceItem {
    @Expose
    @SerializedName(value = "main_type")
    public String mainType;
    @Expose
    @SerializedName(value = "main_name")
    public String mainName;
    @Expose
    @SerializedName(value = "icon_D")
    public String iconD;
}
