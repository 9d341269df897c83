package app.core2;

/**
 * Plain holder with public fields; nothing here checks or converts their values.
 */
public class ServiceItem {
    @F3.a_2
    @F3.c_2(value = "main_type")
    public String mainType;
    @F3.a_2
    @F3.c_2(value = "main_name")
    public String mainName;
    @F3.a_2
    @F3.c_2(value = "icon_D")
    public String iconD;
}
