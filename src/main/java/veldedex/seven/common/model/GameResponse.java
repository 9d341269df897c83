/*
 * Turns the reply's "tag" array into one GameType per tag, each holding that tag's slot items.
 * From these it derives a priority-ordered tab list, a total item count and the jackpot details of
 * the "SP" tag. Everything is computed once in the constructor; the getters only return the stored
 * results.
 */
package veldedex.seven.common.model;

import veldedex.seven.common.json.JSONArray;
import veldedex.seven.common.json.JSONObject;
import veldedex.seven.common.model.pojo.GameType;
import veldedex.seven.common.model.pojo.SlotItem;

import java.util.ArrayList;
import java.util.Collections;

public class GameResponse extends BaseResponse {
	private ArrayList<Tab> sortedTabs;
	private ArrayList<GameType> gameTypes;
	private int count;
	private boolean outOfStock;
	private String jackpotTagName;
	private String jackpotId;
	
	public GameResponse(JSONObject response) {
		super(response);
		// Both lists are created before the success check, so callers get empty lists, not null,
		// when the reply fails.
		sortedTabs = new ArrayList<>(4);
		gameTypes = new ArrayList<>(4);
		if (isSuccess()) {
			JSONArray tags = response.optJSONArray("tag");
			if (tags != null) {
				for (int i = 0; i < tags.length(); i++) {
					JSONObject tag = tags.optJSONObject(i);
					JSONArray items = tag.optJSONArray("item");
					// A tag without an "item" array is skipped completely: it adds no tab, no game
					// type and nothing to count.
					if (items != null) {
						SlotItem[] slotItems = new SlotItem[items.length()];
						// count sums the items of every kept tag, e.g. tags with 3 and 5 items
						// give 8.
						count += items.length();
						for (int j = 0; j < items.length(); j++) {
							JSONObject item = items.optJSONObject(j);
							slotItems[j] = new SlotItem(item.optString("sn"),
									item.optString("name"),
									parseInt(item.optString("calories")),
									parseInt(item.optString("price")),
									item.optString("picurl"),
									parseInt(item.optString("category")));
						}
						GameType gameType = new GameType(tag.optString("TagName"),
								parseInt(tag.optString("TagOrder")),
								tag.optString("type"),
								tag.optString("goodies_event_id"),
								parseInt(tag.optString("GiftTotal")),
								parseInt(tag.optString("GiftSend")),
								slotItems);
						sortedTabs.add(new Tab(gameType.getTag(), gameType.getPriority()));
						// If several tags have type "SP", the last one in the array wins, since
						// each one overwrites all three jackpot fields.
						if ("SP".equals(gameType.getType())) {
							// The jackpot is out of stock once drawn reaches stock, e.g. stock 10
							// and drawn 10 gives 0, which is <= 0.
							outOfStock = gameType.getStock() - gameType.getDrawed() <= 0;
							jackpotTagName = gameType.getTag();
							jackpotId = gameType.getGiftId();
						}
						gameTypes.add(gameType);
					}
				}
				// Sorts ascending by the priority each GameType reports, e.g. priorities 3, 1, 2
				// become 1, 2, 3. Ties keep array order because Collections.sort is stable.
				Collections.sort(sortedTabs);
			}
		}
	}
	
	/**
	 * Null gives -1 and blank gives 0; other text goes to Integer.parseInt, which throws on
	 * non-numeric values.
	 */
	private int parseInt(String value) {
		return value == null ? -1
				: value.trim().isEmpty() ? 0 : Integer.parseInt(value);
	}
	
	public boolean isOutOfStock() {
		return outOfStock;
	}
	
	public int getCount() {
		return count;
	}
	
	public String getJackpotTagName() {
		return jackpotTagName;
	}
	
	public String getJackpotId() {
		return jackpotId;
	}
	
	public ArrayList<Tab> getSortedTabs() {
		return sortedTabs;
	}
	
	public ArrayList<GameType> getGameTypes() {
		return gameTypes;
	}
	
	/**
	 * Pairs a tab name with its priority; ordering compares priorities only, with lower values
	 * first.
	 */
	private class Tab implements Comparable<Tab> {
		private String name;
		private int priority;
		
		public Tab(String name, int priority) {
			this.name = name;
			this.priority = priority;
		}
		
		public String getName() {
			return name;
		}
		
		public int getPriority() {
			return priority;
		}
		
		@Override
		public int compareTo(Tab another) {
			return priority - another.priority;
		}
	}
}
