/*
 * Immutable value for one banner, built whole in the constructor; each field is final and read
 * through a getter.
 */
package model;

import java.util.Date;

/**
 * One home banner: title, image and link, the period it shows in, and its order.
 */
public class Banner {
    private final String title;
    private final String imageUrl;
    private final String linkUrl;
    private final Date startDate;
    private final Date endDate;
    private final int priority;

    /**
     * Takes null dates and an end before the start as given; nothing here checks the period.
     */
    public Banner(String title, String imageUrl, String linkUrl, Date startDate, Date endDate, int priority) {
        this.title = title;
        this.imageUrl = imageUrl;
        this.linkUrl = linkUrl;
        // The Date objects are stored as given, so a caller that later changes one also changes
        // this banner's period.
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
