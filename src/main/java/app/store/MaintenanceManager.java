/*
 * Decides whether a stored maintenance notice applies right now and, if it does, shows it in a
 * dialog. getMaintainInfo reads the JSON array that saveMaintainInfo stored in default shared
 * preferences and returns the entry whose id equals the given fcmId. showMaintenanceIfActive
 * parses that entry's start and end strings with the shared date format. It shows the message only
 * when the current time falls inside that range, and any exception along the way is logged and
 * reported as false.
 */
package app.store;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import app.core2.AppLog;
import app.maintenance.MaintainInfo;

import com.google.gson.Gson;

import veldedex.seven.utils.GlobalApplication;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class MaintenanceManager {

	public static final String TAG = "c";

	private static MaintenanceManager instance = null;

	/**
	 * Start and end strings must follow this pattern under the device's default locale. Otherwise
	 * parse throws and the catch in showMaintenanceIfActive returns false.
	 */
	final private DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());

	public static MaintenanceManager getInstance(){
		if (instance == null)
			instance = new MaintenanceManager();
		return instance;
	}

	private boolean isWithinPeriod(Date startDate, Date endDate, Date currentDate) {
		Calendar startCal = Calendar.getInstance();
		startCal.setTime(startDate);

		Calendar endCal = Calendar.getInstance();
		endCal.setTime(endDate);

		Calendar currentCal = Calendar.getInstance();
		currentCal.setTime(currentDate);

		// Both bounds are inclusive, so a current time equal to the start or to the end counts as
		// inside the period.
		return currentCal.compareTo(startCal) >= 0 && currentCal.compareTo(endCal) <= 0;
	}

	public MaintainInfo getMaintainInfo(String fcmId) {
		final String MAINTAIN_INFO = "maintain_info";
		String pref = PreferenceManager.getDefaultSharedPreferences(GlobalApplication.getAppContext()).getString(MAINTAIN_INFO, null);
		Gson gson = new Gson();
		if (pref != null) {
			MaintainInfo[] maintenance_list = gson.fromJson(pref, MaintainInfo[].class);
			for (MaintainInfo maintenance : maintenance_list) {
				if (maintenance.id.equals(fcmId)) {
					return maintenance;
				}
			}
		}
		// Null means nothing is stored or no entry's id matches fcmId.
		return null;
	}


	public boolean showMaintenance(Context context, String fcmId) {
		return showMaintenanceIfActive(context, fcmId, null);
	}

	public boolean showMaintenanceIfActive(Context context, String fcmId, MaintenanceCallback maintenanceCallback) {
		try {
			if (TextUtils.isEmpty(fcmId)) return false;
			MaintainInfo maintenance = getMaintainInfo(fcmId);
			if (maintenance == null) return false;
			Date currentDate = new Date();
			Date startDate = dateFormat.parse(maintenance.startTime);
			Date endDate = dateFormat.parse(maintenance.endTime);
			if (isWithinPeriod(startDate, endDate, currentDate)) {
				if (maintenanceCallback == null) {
					// The context must be a FragmentActivity. Otherwise the cast throws, the
					// exception is logged and the method returns false.
					MessageDialogs.show((FragmentActivity) context, maintenance.message);
				} else {
					MessageDialogs.showWithOptions((FragmentActivity) context, maintenance.message, () -> maintenanceCallback.onConfirm(), null, false);
				}

				// True only when a dialog call was made for an active period. An empty id, no
				// matching entry or a time outside the period all fall through to false.
				return true;
			}
		} catch (Exception e) {
			AppLog.logDebug(TAG, e.toString());
		}
		return false;
	}

	public void saveMaintainInfo(String jsonData) {
		final String MAINTAIN_INFO = "maintain_info";
		PreferenceManager.getDefaultSharedPreferences(GlobalApplication.getAppContext())
				.edit().remove(MAINTAIN_INFO).putString(MAINTAIN_INFO, jsonData).apply();

	}


	public interface MaintenanceCallback{
		public void onConfirm();
	}
}
