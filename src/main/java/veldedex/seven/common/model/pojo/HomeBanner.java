package veldedex.seven.common.model.pojo;

import java.util.Date;

/**
 * A home banner as the server sends it; a date that could not be parsed is null.
 */
public class HomeBanner {
	private String title;
	private String imageUrl;
	private String linkUrl;
	private Date startDate;
	private Date endDate;
	private int priority;

	public HomeBanner(String title, String imageUrl, String linkUrl, Date startDate, Date endDate, int priority) {
		this.title = title;
		this.imageUrl = imageUrl;
		this.linkUrl = linkUrl;
		this.startDate = startDate;
		this.endDate = endDate;
		this.priority = priority;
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

	public Date getStartDate() {
		return startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public int getPriority() {
		return priority;
	}
}
