package veldedex.seven.common.model.game;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Record {
	@SerializedName("goodies_event_id")
	@Expose
	private String goodiesEventId;
	@SerializedName("gift_name")
	@Expose
	private String giftName;
	/**
	 * The "_s" and "_e" keys give the start and end of the exchange period, stored unparsed, so
	 * comparing them needs the caller to parse them first.
	 */
	@SerializedName("exchange_date_s")
	@Expose
	private String exchangeDateS;
	@SerializedName("exchange_date_e")
	@Expose
	private String exchangeDateE;
	@SerializedName("gift_type")
	@Expose
	private String giftType;
	@SerializedName("image_url")
	@Expose
	private String imageUrl;
	/**
	 * Held as text alongside imageUrl; nothing in this class compares or formats it.
	 */
	@SerializedName("image_update_date")
	@Expose
	private String imageUpdateDate;
	/**
	 * The three keys bind to "key_1", "key_2" and "key_3"; the underscore must stay in the
	 * annotation even though the field names drop it.
	 */
	@SerializedName("key_1")
	@Expose
	private String key1;
	@SerializedName("key_2")
	@Expose
	private String key2;
	@SerializedName("key_3")
	@Expose
	private String key3;
	@SerializedName("description")
	@Expose
	private String description;
	/**
	 * Stored as the server sends it; no set of allowed values is checked here.
	 */
	@SerializedName("exchange_status")
	@Expose
	private String exchangeStatus;

	/**
	 * 
	 * @return The goodiesEventId
	 */
	public String getGoodiesEventId() {
		return goodiesEventId;
	}

	/**
	 * 
	 * @param goodiesEventId
	 *            The goodies_event_id
	 */
	public void setGoodiesEventId(String goodiesEventId) {
		this.goodiesEventId = goodiesEventId;
	}

	/**
	 * 
	 * @return The giftName
	 */
	public String getGiftName() {
		return giftName;
	}

	/**
	 * 
	 * @param giftName
	 *            The gift_name
	 */
	public void setGiftName(String giftName) {
		this.giftName = giftName;
	}

	/**
	 * 
	 * @return The exchangeDateS
	 */
	public String getExchangeDateS() {
		return exchangeDateS;
	}

	/**
	 * 
	 * @param exchangeDateS
	 *            The exchange_date_s
	 */
	public void setExchangeDateS(String exchangeDateS) {
		this.exchangeDateS = exchangeDateS;
	}

	/**
	 * 
	 * @return The exchangeDateE
	 */
	public String getExchangeDateE() {
		return exchangeDateE;
	}

	/**
	 * 
	 * @param exchangeDateE
	 *            The exchange_date_e
	 */
	public void setExchangeDateE(String exchangeDateE) {
		this.exchangeDateE = exchangeDateE;
	}

	/**
	 * 
	 * @return The giftType
	 */
	public String getGiftType() {
		return giftType;
	}

	/**
	 * 
	 * @param giftType
	 *            The gift_type
	 */
	public void setGiftType(String giftType) {
		this.giftType = giftType;
	}

	/**
	 * 
	 * @return The imageUrl
	 */
	public String getImageUrl() {
		return imageUrl;
	}

	/**
	 * 
	 * @param imageUrl
	 *            The image_url
	 */
	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	/**
	 * 
	 * @return The imageUpdateDate
	 */
	public String getImageUpdateDate() {
		return imageUpdateDate;
	}

	/**
	 * 
	 * @param imageUpdateDate
	 *            The image_update_date
	 */
	public void setImageUpdateDate(String imageUpdateDate) {
		this.imageUpdateDate = imageUpdateDate;
	}

	/**
	 * 
	 * @return The key1
	 */
	public String getKey1() {
		return key1;
	}

	/**
	 * 
	 * @param key1
	 *            The key_1
	 */
	public void setKey1(String key1) {
		this.key1 = key1;
	}

	/**
	 * 
	 * @return The key2
	 */
	public String getKey2() {
		return key2;
	}

	/**
	 * 
	 * @param key2
	 *            The key_2
	 */
	public void setKey2(String key2) {
		this.key2 = key2;
	}

	/**
	 * 
	 * @return The key3
	 */
	public String getKey3() {
		return key3;
	}

	/**
	 * 
	 * @param key3
	 *            The key_3
	 */
	public void setKey3(String key3) {
		this.key3 = key3;
	}

	/**
	 * 
	 * @return The description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * 
	 * @param description
	 *            The description
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * 
	 * @return The exchangeStatus
	 */
	public String getExchangeStatus() {
		return exchangeStatus;
	}

	/**
	 * 
	 * @param exchangeStatus
	 *            The exchange_status
	 */
	public void setExchangeStatus(String exchangeStatus) {
		this.exchangeStatus = exchangeStatus;
	}

}
