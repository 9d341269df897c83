/*
 * Groups three lists of SlotItem named left, mid and right; the getters return the lists
 * themselves, so callers fill and change them in place.
 */
package veldedex.seven.model;

import java.util.ArrayList;

public class GameType {

	private ArrayList<SlotItem> left = new ArrayList<>();
	private ArrayList<SlotItem> mid = new ArrayList<>();
	private ArrayList<SlotItem> right = new ArrayList<>();

	public ArrayList<SlotItem> getLeft() {
		return left;
	}

	public ArrayList<SlotItem> getMid() {
		return mid;
	}

	public ArrayList<SlotItem> getRight() {
		return right;
	}
}
