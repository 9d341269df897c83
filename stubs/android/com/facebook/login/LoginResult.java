// Stand-in for the Facebook SDK's LoginResult (Facebook login, a sign-in service); the stand-in LoginManager never succeeds, so none is made.
package com.facebook.login;

public final class LoginResult {
    private LoginResult() {
    }
}
