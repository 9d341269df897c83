// Stand-in for Google+ sign-in's Person (a sign-in service that no longer exists); the stand-in Plus never returns one.
package com.google.android.gms.plus.model.people;

public interface Person {
    boolean hasBirthday();

    String getBirthday();

    String getDisplayName();

    int getGender();
}
