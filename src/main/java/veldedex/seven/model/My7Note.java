package veldedex.seven.model;

/**
 * A shopping reminder: the my7note row id, its title and the time (epoch millis) it is due. A new
 * note gets its id once its row is inserted.
 */
public class My7Note {
	private int id;
	private String title;
	private long time;

	public My7Note(String title, long time) {
		this.title = title;
		this.time = time;
	}

	public My7Note(int id, String title, long time) {
		this.id = id;
		this.title = title;
		this.time = time;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public long getTime() {
		return time;
	}
}
