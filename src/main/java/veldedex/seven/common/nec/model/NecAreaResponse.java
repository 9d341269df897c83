/*
 * Turns a location-data reply into one of three arrays, chosen by the type passed in. The arrays
 * are areas, access points keyed by bssid and ssid, and beacons keyed by uuid, major and minor.
 * Only the array that matches the type is filled, and the other two getters return null. Nothing
 * is parsed unless the base result reports success.
 */
package veldedex.seven.common.nec.model;

import veldedex.seven.common.json.JSONArray;
import veldedex.seven.common.json.JSONObject;
import veldedex.seven.common.nec.model.pojo.AccessPoint;
import veldedex.seven.common.nec.model.pojo.Area;
import veldedex.seven.common.nec.model.pojo.Beacon;

public class NecAreaResponse extends NecBaseResponse {
    /**
     * Any type value other than these three throws UnsupportedOperationException, but only when
     * the reply is successful.
     */
    public static final int TYPE_AREA = 1;
    public static final int TYPE_ACCESS_POINT = 2;
    public static final int TYPE_BEACON = 3;

    private Area[] areas;
    private AccessPoint[] accessPoints;
    private Beacon[] beacons;

    public NecAreaResponse(int type, JSONObject response) {
        super(response);

        if (isSuccess()) {
            switch (type) {
                case TYPE_AREA: {
                    // A missing area_info array leaves areas null rather than empty, so callers
                    // must check for null.
                    JSONArray areas = response.optJSONArray("area_info");

                    if (areas != null) {
                        this.areas = new Area[areas.length()];

                        // The array is sized from the JSON length, so an empty JSON array gives an
                        // empty Area array and not null.
                        for (int counter = 0; counter < this.areas.length; counter++) {
                            JSONObject jsonObject = areas.optJSONObject(counter);
                            // The arguments are positional: fence_code, then lat_l, lat_h, lng_l,
                            // lng_h and distance, so their order must follow Area's constructor.
                            this.areas[counter] = new Area(jsonObject.optString("fence_code"),
                                    jsonObject.optDouble("lat_l"),
                                    jsonObject.optDouble("lat_h"),
                                    jsonObject.optDouble("lng_l"),
                                    jsonObject.optDouble("lng_h"),
                                    jsonObject.optDouble("distance"));
                        }
                    }
                    break;
                }
                case TYPE_ACCESS_POINT: {
                    // The key contains a space and is matched exactly as written.
                    JSONArray accessPoint = response.optJSONArray("Access Point_info");

                    if (accessPoint != null) {
                        this.accessPoints = new AccessPoint[accessPoint.length()];

                        for (int counter = 0; counter < this.accessPoints.length; counter++) {
                            JSONObject jsonObject = accessPoint.optJSONObject(counter);
                            // push_flag becomes true only for the value 1. Any other number gives
                            // false.
                            this.accessPoints[counter] = new AccessPoint(jsonObject.optString("bssid"),
                                    jsonObject.optString("ssid"),
                                    jsonObject.optString("shop_id"),
                                    (jsonObject.optInt("push_flag") == 1));
                        }
                    }
                    break;
                }
                case TYPE_BEACON: {
                    JSONArray beacons = response.optJSONArray("ibeacon_info");

                    if (beacons != null) {
                        this.beacons = new Beacon[beacons.length()];

                        for (int counter = 0; counter < this.beacons.length; counter++) {
                            JSONObject jsonObject = beacons.optJSONObject(counter);
                            // Every beacon field, proximity included, is kept as a string.
                            // push_flag is again true only for the value 1.
                            this.beacons[counter] = new Beacon(jsonObject.optString("uuid"),
                                    jsonObject.optString("major"),
                                    jsonObject.optString("minor"),
                                    jsonObject.optString("proximity"),
                                    jsonObject.optString("shop_id"),
                                    (jsonObject.optInt("push_flag") == 1));
                        }
                    }
                    break;
                }
                // Reached only inside the isSuccess branch, so a failed reply with an unknown type
                // constructs without an error.
                default:
                    throw new UnsupportedOperationException("Type is invalid");
            }
        }
    }

    public Area[] getAreas() {
        return areas;
    }

    public AccessPoint[] getAccessPoints() {
        return accessPoints;
    }

    public Beacon[] getBeacons() {
        return beacons;
    }
}
