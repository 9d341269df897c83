/*
 * Extends BaseRecord with an index field that starts at -1 until setIndex is called.
 */
package app.response;

import app.model.BaseRecord;

public class IndexedRecord extends BaseRecord {
    private int index = -1;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
