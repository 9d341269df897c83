/*
 * A value type holding a width and a height that compares by both fields, hashes them together and
 * prints itself as "widthxheight".
 */
package veldedex.seven.utils.zxing;

public final class Dimensions {
	private int width;
	private int height;

	public Dimensions() {

	}


	public int getHeight() {
		return height;
	}


	public int getWidth() {
		return width;
	}



	@Override
	public boolean equals(Object other) {
		if (other instanceof Dimensions) {
			return
					width == ((Dimensions) other).width &&
							height == ((Dimensions) other).height;
		}
		return false;
	}


	@Override
	public int hashCode() {
		// Equal objects always get equal hashes because both fields feed the sum; for example 2x3
		// gives 2 * 32713 + 3 = 65429.
		return width * 32713 + height;
	}


	@Override
	public String toString() {
		return width + "x" + height;
	}
}
