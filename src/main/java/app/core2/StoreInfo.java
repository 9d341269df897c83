package app.core2;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Store details that can be passed along as a Parcelable. Every field, including the is_* flags
 * and the coordinates, is kept as the raw string. Nothing is parsed or converted here, and null
 * values survive a round trip.
 */
public class StoreInfo implements Parcelable {
    @F3.a_2
    @F3.c_2("Store_id")
    private String storeId;
    @F3.a_2
    @F3.c_2("Store_name")
    private String storeName;
    @F3.a_2
    @F3.c_2("Address")
    private String address;
    /**
     * x and y are strings here, so any numeric use has to parse them first.
     */
    @F3.a_2
    @F3.c_2("X")
    private String x;
    @F3.a_2
    @F3.c_2("Y")
    private String y;
    @F3.a_2
    @F3.c_2("is_del")
    private String deleted;
    @F3.a_2
    @F3.c_2("zo_name")
    private String zoneName;
    @F3.a_2
    @F3.c_2("do_name")
    private String districtName;
    @F3.a_2
    @F3.c_2("zip")
    private String zipCode;
    @F3.a_2
    @F3.c_2("tel_area")
    private String telArea;
    @F3.a_2
    @F3.c_2("tel_no")
    private String telNo;
    @F3.a_2
    @F3.c_2("fax_no")
    private String faxNo;
    @F3.a_2
    @F3.c_2("city")
    private String city;
    @F3.a_2
    @F3.c_2("town")
    private String town;
    @F3.a_2
    @F3.c_2("is_parking")
    private String isParking;
    @F3.a_2
    @F3.c_2("is_lavatory")
    private String isLavatory;
    @F3.a_2
    @F3.c_2("is_atm")
    private String isAtm;
    @F3.a_2
    @F3.c_2("is_dining")
    private String isDining;
    @F3.a_2
    @F3.c_2("is_wifi")
    private String isWifi;
    @F3.a_2
    @F3.c_2("is_open_store")
    private String isOpenStore;
    @F3.a_2
    @F3.c_2("is_health_stations")
    private String isHealthStations;
    @F3.a_2
    @F3.c_2("is_coffee_delivery")
    private String isCoffeeDelivery;
    @F3.a_2
    @F3.c_2("is_ice_cream")
    private String isIceCream;
    @F3.a_2
    @F3.c_2("is_organic")
    private String isOrganic;
    @F3.a_2
    @F3.c_2("is_corn")
    private String isCorn;
    @F3.a_2
    @F3.c_2("is_makeup")
    private String isMakeup;
    @F3.a_2
    @F3.c_2("is_mister_donuts")
    private String isMisterDonuts;
    @F3.a_2
    @F3.c_2("is_ibon")
    private String isIbon;
    @F3.a_2
    @F3.c_2("is_tea")
    private String isTea;
    @F3.a_2
    @F3.c_2("is_sweetpotato")
    private String isSweetpotato;
    @F3.a_2
    @F3.c_2("is_organicshops")
    private String isOrganicshops;
    @F3.a_2
    @F3.c_2("is_openpoint_children_reading_room")
    private String isOpenpointChildrenReadingRoom;
    @F3.a_2
    @F3.c_2("is_steamed_oden")
    private String isSteamedOden;
    @F3.a_2
    @F3.c_2("is_union_pay")
    private String isUnionPay;
    @F3.a_2
    @F3.c_2("is_ec")
    private String isEc;
    @F3.a_2
    @F3.c_2("coffee_delivery_time")
    private String coffeeDeliveryTime;
    @F3.a_2
    @F3.c_2("is_kseren")
    private String isKseren;
    @F3.a_2
    @F3.c_2("is_21togo")
    private String is21togo;
    @F3.a_2
    @F3.c_2("is_bakery")
    private String isBakery;
    @F3.a_2
    @F3.c_2("is_specialty_coffee")
    private String isSpecialtyCoffee;
    @F3.a_2
    @F3.c_2("is_jp711")
    private String isJp711;
    @F3.a_2
    @F3.c_2("is_internation_counter")
    private String isInternationCounter;
    @F3.a_2
    @F3.c_2("is_food_delivery")
    private String isFoodDelivery;
    @F3.a_2
    @F3.c_2("is_vegetable")
    private String isVegetable;
    @F3.a_2
    @F3.c_2("is_panini")
    private String isPanini;
    @F3.a_2
    @F3.c_2("is_permierselection")
    private String isPermierselection;
    @F3.a_2
    @F3.c_2("is_eccold")
    private String isEccold;
    @F3.a_2
    @F3.c_2("is_cafe_reserve")
    private String isCafeReserve;
    @F3.a_2
    @F3.c_2("is_books")
    private String isBooks;
    @F3.a_2
    @F3.c_2("is_candy_house")
    private String isCandyHouse;
    @F3.a_2
    @F3.c_2("is_nitro_cafe")
    private String isNitroCafe;
    @F3.a_2
    @F3.c_2("is_draft_beer")
    private String isDraftBeer;
    @F3.a_2
    @F3.c_2("is_pet")
    private String isPet;
    @F3.a_2
    @F3.c_2("is_cold_stone")
    private String isColdStone;
    @F3.a_2
    @F3.c_2("is_dessert_counter")
    private String isDessertCounter;

    /**
     * Reads must follow writeToParcel field for field. The parcel has no field count or version
     * marker. Adding, removing or reordering a field therefore means changing both methods at the
     * same position, or every later field is read from the wrong slot.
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
        // coffeeDeliveryTime sits between isEc and isKseren in both methods; keep it in that
        // position when editing either list.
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

    /**
     * No file descriptors are written, so no special content flags are reported.
     */
    @Override
    public int describeContents() {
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
     * Required by Parcelable. newArray only allocates the array and leaves every slot null.
     */
    public static final Creator<StoreInfo> CREATOR = new Creator<StoreInfo>() {
        @Override
        public StoreInfo createFromParcel(Parcel in) {
            return new StoreInfo(in);
        }

        @Override
        public StoreInfo[] newArray(int size) {
            return new StoreInfo[size];
        }
    };
}
