/*
 * Deprecated subclass of l2.b_2 that adds no members of its own.
 */
package app.legacy;

@Deprecated
public class LegacyApiManager extends l2.b_2{}
