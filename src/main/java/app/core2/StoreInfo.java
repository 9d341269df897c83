/*
 * Holds one store record as Gson reads it from JSON, with identity, address, coordinates, contact
 * details and many feature fields, and carries it between Android components as a Parcelable.
 * Every field is a private String filled by reflection; no accessors or setters are declared in
 * this class. writeToParcel and the Parcel constructor handle the same 55 fields in the same
 * sequence, and CREATOR is how Android rebuilds instances and arrays of them from a Parcel.
 */
package app.core2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import android.os.Parcel;
import android.os.Parcelable;

public class StoreInfo implements Parcelable {
    /**
     * JSON keys here start with a capital (Store_id, Store_name, Address, X, Y), unlike the
     * lowercase keys Store maps, so the two classes match differently shaped payloads.
     */
    @Expose
    @SerializedName("Store_id")
    private String storeId;
    @Expose
    @SerializedName("Store_name")
    private String storeName;
    @Expose
    @SerializedName("Address")
    private String address;
    /**
     * Coordinates stay as the received strings; nothing in this class parses them.
     */
    @Expose
    @SerializedName("X")
    private String x;
    @Expose
    @SerializedName("Y")
    private String y;
    /**
     * Stored as the raw is_del string; no value is interpreted here.
     */
    @Expose
    @SerializedName("is_del")
    private String deleted;
    /**
     * The JSON keys zo_name and do_name are renamed to zoneName and districtName; Gson matches the
     * key, not the field name.
     */
    @Expose
    @SerializedName("zo_name")
    private String zoneName;
    @Expose
    @SerializedName("do_name")
    private String districtName;
    @Expose
    @SerializedName("zip")
    private String zipCode;
    /**
     * Area code and number are kept as two separate strings.
     */
    @Expose
    @SerializedName("tel_area")
    private String telArea;
    @Expose
    @SerializedName("tel_no")
    private String telNo;
    @Expose
    @SerializedName("fax_no")
    private String faxNo;
    @Expose
    @SerializedName("city")
    private String city;
    @Expose
    @SerializedName("town")
    private String town;
    /**
     * From here on the is_ keys are stored as unparsed Strings rather than booleans, so any check
     * on them has to compare text; a key absent from the JSON leaves its field null.
     */
    @Expose
    @SerializedName("is_parking")
    private String isParking;
    @Expose
    @SerializedName("is_lavatory")
    private String isLavatory;
    @Expose
    @SerializedName("is_atm")
    private String isAtm;
    @Expose
    @SerializedName("is_dining")
    private String isDining;
    @Expose
    @SerializedName("is_wifi")
    private String isWifi;
    @Expose
    @SerializedName("is_open_store")
    private String isOpenStore;
    @Expose
    @SerializedName("is_health_stations")
    private String isHealthStations;
    @Expose
    @SerializedName("is_coffee_delivery")
    private String isCoffeeDelivery;
    @Expose
    @SerializedName("is_ice_cream")
    private String isIceCream;
    @Expose
    @SerializedName("is_organic")
    private String isOrganic;
    @Expose
    @SerializedName("is_corn")
    private String isCorn;
    @Expose
    @SerializedName("is_makeup")
    private String isMakeup;
    @Expose
    @SerializedName("is_mister_donuts")
    private String isMisterDonuts;
    @Expose
    @SerializedName("is_ibon")
    private String isIbon;
    @Expose
    @SerializedName("is_tea")
    private String isTea;
    @Expose
    @SerializedName("is_sweetpotato")
    private String isSweetpotato;
    @Expose
    @SerializedName("is_organicshops")
    private String isOrganicshops;
    @Expose
    @SerializedName("is_openpoint_children_reading_room")
    private String isOpenpointChildrenReadingRoom;
    @Expose
    @SerializedName("is_steamed_oden")
    private String isSteamedOden;
    @Expose
    @SerializedName("is_union_pay")
    private String isUnionPay;
    @Expose
    @SerializedName("is_ec")
    private String isEc;
    /**
     * The only key in this run without the is_ prefix; it keeps its parcel slot between isEc and
     * isKseren.
     */
    @Expose
    @SerializedName("coffee_delivery_time")
    private String coffeeDeliveryTime;
    @Expose
    @SerializedName("is_kseren")
    private String isKseren;
    @Expose
    @SerializedName("is_21togo")
    private String is21togo;
    @Expose
    @SerializedName("is_bakery")
    private String isBakery;
    @Expose
    @SerializedName("is_specialty_coffee")
    private String isSpecialtyCoffee;
    @Expose
    @SerializedName("is_jp711")
    private String isJp711;
    @Expose
    @SerializedName("is_internation_counter")
    private String isInternationCounter;
    @Expose
    @SerializedName("is_food_delivery")
    private String isFoodDelivery;
    @Expose
    @SerializedName("is_vegetable")
    private String isVegetable;
    @Expose
    @SerializedName("is_panini")
    private String isPanini;
    @Expose
    @SerializedName("is_permierselection")
    private String isPermierselection;
    @Expose
    @SerializedName("is_eccold")
    private String isEccold;
    @Expose
    @SerializedName("is_cafe_reserve")
    private String isCafeReserve;
    @Expose
    @SerializedName("is_books")
    private String isBooks;
    @Expose
    @SerializedName("is_candy_house")
    private String isCandyHouse;
    @Expose
    @SerializedName("is_nitro_cafe")
    private String isNitroCafe;
    @Expose
    @SerializedName("is_draft_beer")
    private String isDraftBeer;
    @Expose
    @SerializedName("is_pet")
    private String isPet;
    @Expose
    @SerializedName("is_cold_stone")
    private String isColdStone;
    /**
     * Last field, and the last value written and read in the parcel.
     */
    @Expose
    @SerializedName("is_dessert_counter")
    private String isDessertCounter;

    /**
     * Reads the 55 strings in the order writeToParcel writes them. A Parcel stores no field names,
     * so adding or moving a field on only one side shifts every later value into the wrong field.
     * readString returns null where null was written, so absent JSON values survive the trip.
     */
    protected StoreInfo(Parcel in) {
        storeId = in.readString();
        storeName = in.readString();
        address = in.readString();
        x = in.readString();
        y = in.readString();
        deleted = in.readString();
        zoneName = in.readString();
        districtName = in.readString();
        zipCode = in.readString();
        telArea = in.readString();
        telNo = in.readString();
        faxNo = in.readString();
        city = in.readString();
        town = in.readString();
        isParking = in.readString();
        isLavatory = in.readString();
        isAtm = in.readString();
        isDining = in.readString();
        isWifi = in.readString();
        isOpenStore = in.readString();
        isHealthStations = in.readString();
        isCoffeeDelivery = in.readString();
        isIceCream = in.readString();
        isOrganic = in.readString();
        isCorn = in.readString();
        isMakeup = in.readString();
        isMisterDonuts = in.readString();
        isIbon = in.readString();
        isTea = in.readString();
        isSweetpotato = in.readString();
        isOrganicshops = in.readString();
        isOpenpointChildrenReadingRoom = in.readString();
        isSteamedOden = in.readString();
        isUnionPay = in.readString();
        isEc = in.readString();
        coffeeDeliveryTime = in.readString();
        isKseren = in.readString();
        is21togo = in.readString();
        isBakery = in.readString();
        isSpecialtyCoffee = in.readString();
        isJp711 = in.readString();
        isInternationCounter = in.readString();
        isFoodDelivery = in.readString();
        isVegetable = in.readString();
        isPanini = in.readString();
        isPermierselection = in.readString();
        isEccold = in.readString();
        isCafeReserve = in.readString();
        isBooks = in.readString();
        isCandyHouse = in.readString();
        isNitroCafe = in.readString();
        isDraftBeer = in.readString();
        isPet = in.readString();
        isColdStone = in.readString();
        isDessertCounter = in.readString();
    }

    @Override
    public int describeContents() {
        // 0 declares that the parcelled contents hold no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(storeId);
        dest.writeString(storeName);
        dest.writeString(address);
        dest.writeString(x);
        dest.writeString(y);
        dest.writeString(deleted);
        dest.writeString(zoneName);
        dest.writeString(districtName);
        dest.writeString(zipCode);
        dest.writeString(telArea);
        dest.writeString(telNo);
        dest.writeString(faxNo);
        dest.writeString(city);
        dest.writeString(town);
        dest.writeString(isParking);
        dest.writeString(isLavatory);
        dest.writeString(isAtm);
        dest.writeString(isDining);
        dest.writeString(isWifi);
        dest.writeString(isOpenStore);
        dest.writeString(isHealthStations);
        dest.writeString(isCoffeeDelivery);
        dest.writeString(isIceCream);
        dest.writeString(isOrganic);
        dest.writeString(isCorn);
        dest.writeString(isMakeup);
        dest.writeString(isMisterDonuts);
        dest.writeString(isIbon);
        dest.writeString(isTea);
        dest.writeString(isSweetpotato);
        dest.writeString(isOrganicshops);
        dest.writeString(isOpenpointChildrenReadingRoom);
        dest.writeString(isSteamedOden);
        dest.writeString(isUnionPay);
        dest.writeString(isEc);
        dest.writeString(coffeeDeliveryTime);
        dest.writeString(isKseren);
        dest.writeString(is21togo);
        dest.writeString(isBakery);
        dest.writeString(isSpecialtyCoffee);
        dest.writeString(isJp711);
        dest.writeString(isInternationCounter);
        dest.writeString(isFoodDelivery);
        dest.writeString(isVegetable);
        dest.writeString(isPanini);
        dest.writeString(isPermierselection);
        dest.writeString(isEccold);
        dest.writeString(isCafeReserve);
        dest.writeString(isBooks);
        dest.writeString(isCandyHouse);
        dest.writeString(isNitroCafe);
        dest.writeString(isDraftBeer);
        dest.writeString(isPet);
        dest.writeString(isColdStone);
        dest.writeString(isDessertCounter);
    }

    /**
     * Android calls CREATOR when rebuilding instances from a Parcel, for example from Intent
     * extras or through readList in StoreUpdateInfo.
     */
    public static final Creator<StoreInfo> CREATOR = new Creator<StoreInfo>() {
        @Override
        public StoreInfo createFromParcel(Parcel in) {
            return new StoreInfo(in);
        }

        @Override
        public StoreInfo[] newArray(int size) {
            // Only allocates the array; its slots are filled by the caller.
            return new StoreInfo[size];
        }
    };
}
