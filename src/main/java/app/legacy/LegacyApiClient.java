/*
 * Deprecated subclass of m2.a_2 that adds no members of its own.
 */
package app.legacy;

@Deprecated
public class LegacyApiClient extends m2.a_2{}
