// Stand-in for Google+ sign-in (play-services-plus, a sign-in service that no longer exists): nobody is ever signed in.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.model.people.Person;

public final class Plus {
    public static final Api API = new Api("Plus.API");
    public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");
    public static final Scope SCOPE_PLUS_PROFILE = new Scope("https://www.googleapis.com/auth/plus.me");
    public static final People PeopleApi = client -> null;
    public static final Account AccountApi = client -> null;

    private Plus() {
    }

    public interface People {
        /** The signed-in person, or null: here always null. */
        Person getCurrentPerson(GoogleApiClient client);
    }

    public interface Account {
        /** The signed-in account's name, or null: here always null. */
        String getAccountName(GoogleApiClient client);
    }
}
