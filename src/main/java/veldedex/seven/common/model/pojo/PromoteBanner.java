/*
 * Carries one promotion whose twelve values are set once by the constructor and then only read, as
 * the class has getters and no setters.
 */
package veldedex.seven.common.model.pojo;

import java.util.Date;

/**
 * A promotion as the server sends it; pKey is its key, and a date that could not be parsed is
 * null.
 */
public class PromoteBanner {
	private String pKey;
	private String type;
	private String title;
	private String imageUrl;
	private String linkUrl;
	private int priority;
	private String period;
	private Date startDate;
	private Date endDate;
	private String pma;
	private String content;
	private int likes;

	/**
	 * Arguments are positional: the first five are all Strings and startDate comes before endDate,
	 * so swapping two of either still compiles and stores wrong data.
	 */
	public PromoteBanner(String pKey, String type, String title, String imageUrl, String linkUrl, int priority,
	                     String period, Date startDate, Date endDate, String pma, String content, int likes) {
		this.pKey = pKey;
		this.type = type;
		this.title = title;
		this.imageUrl = imageUrl;
		this.linkUrl = linkUrl;
		this.priority = priority;
		this.period = period;
		this.startDate = startDate;
		this.endDate = endDate;
		this.pma = pma;
		this.content = content;
		this.likes = likes;
	}

	public String getPKey() {
		return pKey;
	}

	public String getType() {
		return type;
	}

	public String getTitle() {
		return title;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getLinkUrl() {
		return linkUrl;
	}

	public int getPriority() {
		return priority;
	}

	public String getPeriod() {
		return period;
	}

	/**
	 * startDate and endDate are returned as the stored Date objects, not copies, so changes a
	 * caller makes to them reach this banner.
	 */
	public Date getStartDate() {
		return startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public String getPma() {
		return pma;
	}

	public String getContent() {
		return content;
	}

	public int getLikes() {
		return likes;
	}
}
