package api;

public enum DateUnit {
	/**
	 * year
	 */
	YEAR,

	/**
	 * month
	 */
	MONTH,

	/**
	 * day
	 */
	DAY
}
