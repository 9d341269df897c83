package veldedex.seven.common.model.weblogin;

/**
 * Reply of the action mark call; no field of it is read.
 */
public class ActionMarkResponse {
}
