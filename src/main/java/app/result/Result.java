/*
 * A result exposes only a Status, which StatusResultCallback inspects to choose between onSuccess
 * and onFailure.
 */
package app.result;

import com.google.android.gms.common.api.Status;

/**
 * 裝載執行狀態的結果介面，成功或失敗以狀態區別。
 */
public interface Result {

    Status getStatus();

}
