/*
 * Decides whether a store is open from an eight-digit HHmmHHmm time range and a seven-character
 * 0/1 day mask, and turns the same inputs into display text. buildStatusLabel joins getStatus and
 * getHoursLabel with a middle dot and colors the status word. getStatus checks the current device
 * time through isOpenAt, which validates both inputs and converts times to minutes of the day with
 * toMinutes. Mask position 0 is Monday and position 6 is Sunday, as toDayIndex maps Calendar days.
 * Malformed input throws IllegalArgumentException or NumberFormatException.
 */
package app.core2;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import java.util.Calendar;
import java.util.Locale;

public class BusinessHours {
    // === 顏色常數 ===
    public static final int OPEN_COLOR = Color.parseColor("#027e5c");
    public static final int CLOSED_COLOR = Color.parseColor("#db000b");

    // === 星期對照（按照 dayMask 順序）===
    private static final String[] WEEKDAY_NAMES = {"\u9031\u4e00", "\u9031\u4e8c", "\u9031\u4e09", "\u9031\u56db", "\u9031\u4e94", "\u9031\u516d", "\u9031\u65e5"};

    // === 內部工具：根據字串套上顏色 ===
    private static SpannableString applyStatusColors(String text) {
        // Each status word is searched separately, and only its first occurrence is colored. The
        // span covers exactly three characters, the length of each word, so both words must stay
        // three characters long.
        SpannableString ss = new SpannableString(text);

        // 將 "營業中" 套上綠色
        if (text.contains("\u71df\u696d\u4e2d")) {
            int start = text.indexOf("\u71df\u696d\u4e2d");
            ss.setSpan(new ForegroundColorSpan(OPEN_COLOR), start, start + 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // 將 "已打烊" 套上紅色
        if (text.contains("\u5df2\u6253\u70ca")) {
            int start = text.indexOf("\u5df2\u6253\u70ca");
            ss.setSpan(new ForegroundColorSpan(CLOSED_COLOR), start, start + 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return ss;
    }

    // === 支援 "00002359" 顯示 "24小時" === //
    private static String formatTimeRange(String timeRange) {
        // Checks only null and length; formatTime parses the digits but does not range-check them,
        // unlike toMinutes.
        if (timeRange == null || timeRange.length() != 8) {
            throw new IllegalArgumentException("\u683c\u5f0f\u932f\u8aa4\uff0c\u5fc5\u9808\u70ba8\u78bcHHmmHHmm\uff0cex.07002330");
        }
        // The whole-day range gets its own label instead of 00:00-23:59.
        if (timeRange.equals("00002359")) {
            return "24\u5c0f\u6642";
        }
        // Example: 07002330 splits into 0700 and 2330 and returns 07:00-23:30.
        String openTime = formatTime(timeRange.substring(0, 4));
        String closeTime = formatTime(timeRange.substring(4, 8));
        return openTime + "-" + closeTime;
    }

    private static String formatTime(String hhmm) {
        // Parsing and reformatting with %02d always yields two digits per part, and Locale.US
        // keeps ASCII digits whatever the device locale. A non-digit pair throws
        // NumberFormatException.
        int hour = Integer.parseInt(hhmm.substring(0, 2));
        int minute = Integer.parseInt(hhmm.substring(2, 4));
        return String.format(Locale.US, "%02d:%02d", hour, minute);
    }

    // === 對外主要用法 ===//
    public static SpannableString buildStatusLabel(String timeRange, String dayMask) {
        // getStatus runs first and goes through isOpenAt, so invalid input throws before any label
        // is built.
        String status = getStatus(timeRange, dayMask);
        String hours = getHoursLabel(timeRange, dayMask);

        String full = status + " \u00b7 " + hours;
        return applyStatusColors(full);
    }

    // === 只傳回「營業中」或「已打烊」字串 === //
    public static String getStatus(String timeRange, String dayMask) {
        // Uses the moment of the call in the device's default time zone, so repeated calls can
        // differ; isOpenAt accepts any Calendar when a fixed time must be checked.
        Calendar now = Calendar.getInstance();
        boolean isOpen = isOpenAt(now, timeRange, dayMask);
        return isOpen ? "\u71df\u696d\u4e2d" : "\u5df2\u6253\u70ca";
    }

    // === 傳回如「07:00-23:30(週日不營業)」格式字串 ===//
    public static String getHoursLabel(String timeRange, String dayMask) {
        // Example: 07002330 with mask 1111110 gives 07:00-23:30 followed by the parenthesised
        // label for position 6.
        String times = formatTimeRange(timeRange);
        String closedDays = formatClosedDays(dayMask);
        return times + closedDays;
    }

    // === 判斷指定時間是否在營業時間內 === //
    public static boolean isOpenAt(Calendar nowLocal, String timeRange, String dayMask) {
        // isOpenAt is public, so it validates both inputs itself rather than relying on the
        // formatting helpers.
        if (timeRange == null || timeRange.length() != 8) {
            throw new IllegalArgumentException("\u683c\u5f0f\u932f\u8aa4\uff0c\u5fc5\u9808\u70ba8\u78bcHHmmHHmm\uff0cex.07002330");
        }
        if (dayMask == null || dayMask.length() != 7 || !dayMask.matches("[01]+")) {
            throw new IllegalArgumentException("\u8f38\u5165\u5fc5\u9808\u662f\u9577\u5ea67\u76840/1\u5b57\u4e32");
        }

        // Minutes since midnight, read from the Calendar's own fields, so its time zone decides
        // the answer; 23:30 gives 1410.
        int currentMinutes = nowLocal.get(Calendar.HOUR_OF_DAY) * 60 + nowLocal.get(Calendar.MINUTE);
        int currentDay = toDayIndex(nowLocal.get(Calendar.DAY_OF_WEEK));
        boolean isTodayOpen = dayMask.charAt(currentDay) == '1';

        int openMinutes = toMinutes(timeRange.substring(0, 4));
        int closeMinutes = toMinutes(timeRange.substring(4, 8));

        // === 正常區間（開門 <= 關門） ===
        if (openMinutes <= closeMinutes) {
            // Both ends are inclusive: with 07002330, 23:30 (1410) counts as open and 23:31 is
            // closed. 00002359 spans 0 to 1439, every minute of an open day.
            return isTodayOpen && currentMinutes >= openMinutes && currentMinutes <= closeMinutes;
        }

        // === 跨日區間（開門 > 關門）表示翌日 ===
        int yesterday = (currentDay + 6) % 7;
        boolean yesterdayOpen = dayMask.charAt(yesterday) == '1';
        boolean afterOpenMidnightToClose = yesterdayOpen && currentMinutes <= closeMinutes;

        // Minutes from open until midnight use today's bit; the gap between close and open, 02:01
        // to 21:59 in the example, is closed whatever the mask says.
        return afterOpenMidnightToClose || (isTodayOpen && currentMinutes >= openMinutes);
    }

    // === 計算不營業日 === //
    private static String formatClosedDays(String dayMask) {
        if (dayMask == null || dayMask.length() != 7 || !dayMask.matches("[01]+")) {
            throw new IllegalArgumentException("\u8f38\u5165\u5fc5\u9808\u662f\u9577\u5ea67\u76840/1\u5b57\u4e32");
        }
        // When every day is open, all seven labels are joined with a slash; otherwise only closed
        // days are listed.
        if (dayMask.equals("1111111")) {
            return "(" + String.join("/", WEEKDAY_NAMES) + ")"; // 全週不休
        }

        // Collects labels at positions holding 0, slash-separated, in mask order; mask 1011110
        // lists positions 1 and 6. An all-zero mask lists all seven.
        StringBuilder missing = new StringBuilder();
        for (int i = 0; i < dayMask.length(); i++) {
            if (dayMask.charAt(i) == '0') {
                if (missing.length() > 0) missing.append("/");
                missing.append(WEEKDAY_NAMES[i]);
            }
        }
        return "(" + missing + "\u4e0d\u71df\u696d)";
    }

    // === 工具方法：Calendar.DAY_OF_WEEK → 星期索引轉換 === //
    private static int toDayIndex(int calendarDay) {
        // Maps Calendar's day constants to mask positions, MONDAY to 0 through SUNDAY to 6; any
        // other value gives -1.
        switch (calendarDay) {
            case Calendar.MONDAY: return 0;
            case Calendar.TUESDAY: return 1;
            case Calendar.WEDNESDAY: return 2;
            case Calendar.THURSDAY: return 3;
            case Calendar.FRIDAY: return 4;
            case Calendar.SATURDAY: return 5;
            case Calendar.SUNDAY: return 6;
            default: return -1;
        }
    }

    // === HHmm 轉為當日分鐘數 === //
    private static int toMinutes(String hhmm) {
        // Example: 2330 gives 23*60+30 = 1410. An hour above 23 or a minute above 59 is rejected,
        // so 2400 cannot be used as a close time.
        int h = Integer.parseInt(hhmm.substring(0, 2));
        int m = Integer.parseInt(hhmm.substring(2, 4));
        if (h < 0 || h > 23 || m < 0 || m > 59) {
            throw new IllegalArgumentException("\u6642\u9593\u683c\u5f0f\u4e0d\u5408\u6cd5");
        }
        return h * 60 + m;
    }
}
