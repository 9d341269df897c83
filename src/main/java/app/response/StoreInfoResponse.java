/*
 * Turns a successful reply's storeInfo array into an array of StoreInfo, one per entry, in array
 * order. It also gathers the distinct country names into a set as it goes. Nothing is filled when
 * the status is not success or the array is absent.
 */
package app.response;

import java.util.HashSet;

import json.JsonArray;
import json.RequestParams;
import model.StoreInfo;

public class StoreInfoResponse extends BaseResponse {
    private StoreInfo[] storeInfos;
    /**
     * Being a HashSet, it keeps each country name once however many stores share it.
     */
    private HashSet<String> countryNames = new HashSet<>();

    public StoreInfoResponse(RequestParams json) {
        super(json);
        if (isSuccess()) {
            JsonArray storeInfoArray = json.getJsonArray("storeInfo");
            if (storeInfoArray != null) {
                // Stays null on failure or a missing array, so getStoreInfos may return null.
                storeInfos = new StoreInfo[storeInfoArray.length()];
                for (int i = 0; i < storeInfos.length; ++i) {
                    // Reuses the json parameter to hold the current entry, since super has already
                    // read what it needs from the outer object.
                    json = storeInfoArray.getObject(i);
                    String countryName = json.getString("country_name");
                    storeInfos[i] = new StoreInfo(countryName,
                            json.getInt("country_sort"),
                            json.getString("countryarea_name"),
                            json.getInt("countryarea_sort"),
                            json.getDouble("latitude"),
                            json.getDouble("longitude"));
                    countryNames.add(countryName);
                }
            }
        }
    }

    public StoreInfo[] getStoreInfos() {
        return storeInfos;
    }
}
