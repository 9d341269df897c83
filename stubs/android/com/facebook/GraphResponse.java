// Stand-in for the Facebook SDK's GraphResponse (Facebook login, a sign-in service): the answer to a Graph request, here always an error.
package com.facebook;

public final class GraphResponse {
    private final FacebookException error;

    GraphResponse(FacebookException error) {
        this.error = error;
    }

    @Override
    public String toString() {
        return "GraphResponse{error=" + error.getMessage() + "}";
    }
}
