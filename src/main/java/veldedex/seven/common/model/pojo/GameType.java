package veldedex.seven.common.model.pojo;

/**
 * One game tab: its tag, order, event type ("SP" for the jackpot), gift event id, gift stock and
 * gifts given, and its items. A tab read back from the database has no stock or items.
 */
public class GameType {
	private String tag;
	private int priority;
	private String type;
	private String giftId;
	private int stock;
	private int drawed;
	private SlotItem[] slotItems;

	public GameType(String tag, int priority, String type, String giftId, int stock, int drawed, SlotItem[] slotItems) {
		this.tag = tag;
		this.priority = priority;
		this.type = type;
		this.giftId = giftId;
		this.stock = stock;
		this.drawed = drawed;
		this.slotItems = slotItems;
	}

	public GameType(String tag, String type, String giftId) {
		this(tag, 0, type, giftId, 0, 0, new SlotItem[0]);
	}

	public String getTag() {
		return tag;
	}

	public int getPriority() {
		return priority;
	}

	public String getType() {
		return type;
	}

	public String getGiftId() {
		return giftId;
	}

	public int getStock() {
		return stock;
	}

	public int getDrawed() {
		return drawed;
	}

	public SlotItem[] getSlotItems() {
		return slotItems;
	}
}
