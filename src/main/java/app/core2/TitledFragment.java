/*
 * Lets a screen receive a title, expose its Store model and reload.
 */
package app.core2;

public interface TitledFragment {
    void setTitle(String title);

    Store getModel();

    void refresh();
}
