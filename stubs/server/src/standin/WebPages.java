package standin;

import com.google.gson.JsonObject;

/**
 * The stand-in's endpoints for the web pages of the services tab, the JS bridge and deep links. The
 * web pages themselves load nothing under Robolectric; what the app's own code fetches of them are the
 * documents they link to (the PDF views download them), kept by host and path in
 * data-webpages.json ("web_files").
 */
final class WebPages {

    private WebPages() {
    }

    static void register() {
        for (String path : StandInServer.state().getAsJsonObject("web_files").keySet()) {
            StandInServer.page(path, StandInServer.get((exchange, body) -> file(path)));
        }
    }

    /** The stored document; one removed from the state is not found. */
    private static String file(String path) throws StandInServer.Status {
        JsonObject files = StandInServer.state().getAsJsonObject("web_files");
        if (!files.has(path)) {
            throw new StandInServer.Status(404);
        }
        return files.get(path).getAsString();
    }
}
