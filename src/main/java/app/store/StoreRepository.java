/*
 * Reads and writes app data through the content resolver and the default preferences. Card rows
 * with number, code and balance go to the Ecash table through insertCard, getCards, deleteById and
 * updateBalances. Banners go to the Home table, where insertPlaceholderBanners adds six blank rows
 * when countBanners finds none. Regions go to the Location table, and deleteExpired prunes Goodies
 * rows. getPrefs supplies the default preferences shared with SessionManager, and
 * updateBaseStoreVersion records the installed version code there.
 */
package app.store;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import api.DeviceRecord;

import app.database.SevenContract;
import model.BalanceUpdate;
import model.Banner;
import model.StoreInfo;

import veldedex.seven.model.Barcode;
import veldedex.seven.utils.AppUtils;
import veldedex.seven.utils.GlobalApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class StoreRepository {

    /**
     * Deletes the card row whose _id equals id, passed as a bound argument. Returns the number of
     * rows removed, which is 0 when none matched.
     */
    public static int deleteById(long id) {
        Context context = GlobalApplication.getAppContext();
        ContentResolver cResolver = context.getContentResolver();
        Uri uri = SevenContract.EcashTable.getContentUri();
        String where = "_id" + " =?";
        String[] selectionArgs = {String.valueOf(id)};
        int rowsDeleted = cResolver.delete(uri, where, selectionArgs);
        return rowsDeleted;
    }

    public static int deleteExpired() {
        Context context = GlobalApplication.getAppContext();
        ContentResolver cResolver = context.getContentResolver();
        Calendar cal = Calendar.getInstance();
        int yr = cal.get(Calendar.YEAR);
        int mo= cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        // Truncates now to local midnight of today, and rows whose _expire_date is below that
        // cutoff are deleted. For example, at 15:30 the cutoff is 00:00:00 of the same day, so a
        // row expiring at 09:00 today is kept.
        cal.set(yr, mo, day, 0, 0, 0);
        // The six-field set leaves milliseconds unchanged, so they are cleared here to make the
        // cutoff land exactly on midnight.
        cal.set(Calendar.MILLISECOND, 0);
        long time = cal.getTimeInMillis();
        String where = "_expire_date <?";
        String[] selectionArgs = {String.valueOf(time)};
        Uri uri = SevenContract.GoodiesTable.getContentUri();
        return cResolver.delete(uri, where, selectionArgs);
    }

    public static int clearBanners() {
        int count = 0;
        Context context = GlobalApplication.getAppContext();
        ContentResolver cResolver = context.getContentResolver();
        Uri uri = SevenContract.HomeTable.getContentUri();
        // A null selection deletes every banner row.
        count = cResolver.delete(uri, null, null);
        return count;
    }

    public static int clearRegions() {
        int count = 0;
        Context context = GlobalApplication.getAppContext();
        ContentResolver cResolver = context.getContentResolver();
        Uri uri = SevenContract.LocationTable.getContentUri();
        count = cResolver.delete(uri, null, null);
        return count;
    }

    public static SharedPreferences getPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(GlobalApplication.getAppContext());
    }

    /**
     * Inserts only when countBanners reports zero rows or no cursor (-1); otherwise it returns -1
     * untouched. The six rows get empty text fields, the current time as end date and the largest
     * int as priority, and the result is the inserted count.
     */
    public static int insertPlaceholderBanners() {
        int count = -1;
        if ( countBanners() <= 0 ) {
            Date d = new Date();
            int total = 6;
            ContentValues[] cValues = new ContentValues[total];
            for (int i = 0; i < total; i++) {
                ContentValues cv = new ContentValues();
                cv.put("_title", "");
                cv.put("_image_url", "http://");
                cv.put("_link_url", "");
                cv.put("_start_date", "");
                cv.put("_end_date", d.getTime());
                cv.put("_priority", Integer.MAX_VALUE);
                cValues[i] = cv;
            }
            count = GlobalApplication.getAppContext().getContentResolver()
                    .bulkInsert(SevenContract.HomeTable.getContentUri(), cValues);
        }
        return count;
    }

    public static Uri insertCard(Barcode cardInfo) {
        String text = cardInfo.getCardNumber();
        String typeCode;
        String typeName;
        ContentValues values = new ContentValues();
        if ( text != null ) {
            // The first two characters choose the type label: 71, 72 and 74 each map to their own
            // string, and anything else maps to a default string. A null number stores no type or
            // number, only code and balance.
            typeCode = text.substring(0, 2);
            switch (typeCode) {
                case "71":
                    typeName = GlobalApplication.getAppContext().getString(2131886231);
                    break;
                case "72":
                    typeName = GlobalApplication.getAppContext().getString(2131886229);
                    break;
                case "74":
                    typeName = GlobalApplication.getAppContext().getString(2131886228);
                    break;
                default:
                    typeName = GlobalApplication.getAppContext().getString(2131886230);
            }
            values.put("_type", typeName);
            values.put("_card_number", text);
        }
        values.put("_code", cardInfo.getCode());
        values.put("_balance", cardInfo.getBalance());
        Uri uri = SevenContract.EcashTable.getContentUri();
        return GlobalApplication.getAppContext().getContentResolver().insert(uri, values);
    }

    /**
     * Builds one row per banner, with start and end dates stored as epoch milliseconds, then
     * inserts all of them in one bulkInsert. Each banner needs non-null dates.
     */
    public static int insertBanners(ArrayList<Banner> banners) {
        int count = 0;
        ContentValues values;
        int total = banners.size();
        ContentValues[] cValues = new ContentValues[total];
        for (int i = 0; i < total; i++) {
            values = new ContentValues();
            Banner row = banners.get(i);
            values.put("_title", row.getTitle());
            values.put("_image_url", row.getImageUrl());
            values.put("_link_url", row.getLinkUrl());
            values.put("_start_date", row.getStartDate().getTime());
            values.put("_end_date", row.getEndDate().getTime());
            values.put("_priority", row.getPriority());
            cValues[i] = values;
        }
        count = GlobalApplication.getAppContext().getContentResolver()
                .bulkInsert(SevenContract.HomeTable.getContentUri(), cValues);
        return count;
    }

    /**
     * Builds one row per region with county, area, their priorities and coordinates, then inserts
     * them together; an empty array inserts nothing.
     */
    public static int insertRegions(StoreInfo[] regions) {
        ContentValues values;
        int count = 0;
        int rlen = regions.length;
        ContentValues[] areaArray = new ContentValues[rlen];
        for (int i = 0; i < rlen; i++) {
            values = new ContentValues();
            values.put("_county", regions[i].getCounty());
            values.put("_county_priority", regions[i].getCountyPriority());
            values.put("_area", regions[i].getArea());
            values.put("_area_priority", regions[i].getAreaPriority());
            values.put("_latitude", regions[i].getLatitude());
            values.put("_longitude", regions[i].getLongitude());
            areaArray[i] = values;
        }
        Uri uri = SevenContract.LocationTable.getContentUri();
        count = GlobalApplication.getAppContext().getContentResolver().bulkInsert(uri, areaArray);
        return count;
    }

    /**
     * Returns true once for each higher version code: it stores the current code and removes the
     * 002000_DL_DATE key from GlobalApplication.prefs. For example, a stored 0 and a current 15
     * updates and returns true, while the next call with 15 returns false.
     */
    public static boolean updateBaseStoreVersion() {
        int currentVersionCode = AppUtils.getVersionCode(GlobalApplication.getAppContext());
        int storedVersionCode = getPrefs().getInt("BASE_STORE_VERSION_CODE", 0);
        if (currentVersionCode > storedVersionCode) {
            getPrefs().edit().putInt("BASE_STORE_VERSION_CODE", currentVersionCode).apply();
            GlobalApplication.prefs.edit().remove("002000_DL_DATE").apply();
            return true;
        }
        return false;
    }

    public static boolean hasStoreMapFile() {
        // The file name is appended directly, so externalFilesPath must already end with a
        // separator for the file to sit inside that directory.
        String filePath = GlobalApplication.externalFilesPath + "rwStoreMapFile.json";
        File destFile = new File(filePath);
        if (!destFile.exists()) {
            return false;
        }
        // An existing but empty file counts as absent.
        return destFile.length() != 0;
    }

    /**
     * Returns null, not an empty array, when the query gives no cursor or no rows. Each record
     * takes the card number and then the code, in projection order.
     */
    public static DeviceRecord[] getCards() {
        DeviceRecord[] records = null;
        Context context = GlobalApplication.getAppContext();
        Uri uri = SevenContract.EcashTable.getContentUri();
        final String[] projection = new String[]{"_card_number", "_code"};
        Cursor c = null;
        try {
            c = context.getContentResolver().query(uri, projection, null, null, null);
            if (c != null && c.getCount() > 0) {
                int count = c.getCount();
                records = new DeviceRecord[count];
                int i = 0;
                // moveToPosition returns false past the last row, which ends the loop after count
                // records.
                while (c.moveToPosition(i)) {
                    records[i] = new DeviceRecord(c.getString(0), c.getString(1));
                    i++;
                }
            }
        }
        finally {
            // Closes the cursor even when reading throws.
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return records;
    }

    /**
     * Returns -1 when the query yields no cursor, which insertPlaceholderBanners treats like an
     * empty table.
     */
    private static int countBanners() {
        int count = -1;
        Cursor c = null;
        try {
            c = GlobalApplication.getAppContext().getContentResolver()
                    .query(SevenContract.HomeTable.getContentUri(), null, null, null, null);
            if (c != null) {
                count = c.getCount();
            }
        }
        finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return count;
    }

    public static String getUpdateUrl() {
        return getPrefs().getString("UPDATE_URL", null);
    }

    /**
     * Builds one update per item, matching rows by card number and setting the balance. All
     * updates run as one batch under an authority read from a string resource. On any failure the
     * stack trace is printed and null is returned, and an item whose card number matches no row
     * updates nothing.
     */
    public static ContentProviderResult[] updateBalances(BalanceUpdate[] balances) {
        Context context = GlobalApplication.getAppContext();
        ArrayList<ContentProviderOperation> ops = new ArrayList<>(balances.length);
        for ( BalanceUpdate item : balances ) {
            ContentProviderOperation operation = ContentProviderOperation
                    .newUpdate(SevenContract.EcashTable.getContentUri())
                    .withSelection("_card_number =?", new String[]{item.getCardNo()})
                    .withValue("_balance", item.getBalance())
                    .build();
            ops.add(operation);
        }
        ContentProviderResult[] results = null;
        try {
            String authority = context.getString(2131886182);
            results = context.getContentResolver().applyBatch(authority, ops);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return results;
    }

}
