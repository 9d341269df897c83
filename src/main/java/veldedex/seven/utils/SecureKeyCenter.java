/*
 * Loads the native key-protector library once, when the class is first used, and hands out keys by
 * enum: getKey turns a KeyId into its integer index and asks the native getDecryptedKey for the
 * string. A null id, a failed library load and any Exception from the native call all yield an
 * empty string, so callers cannot tell a failure apart from an empty key.
 */
package veldedex.seven.utils;

import android.util.Log;

public class SecureKeyCenter {
    private static final String TAG = "SecureKeyCenter";

    // 狀態旗標：追蹤 SO 是否成功載入，這是一個安全網
    private static boolean isLibraryLoaded = false;

    static {
        try {
            // 立即嘗試載入
            System.loadLibrary("key-protector");
            // Reached only if loadLibrary returned normally, so the flag is true only after a
            // successful load.
            isLibraryLoaded = true;
        } catch (UnsatisfiedLinkError e) {
            // 沒有提供對應的 .so 時，會走這裡
            // 這裡只記錄，不要 Throw Exception
            Log.e(TAG, "Native library load failed: " + e.getMessage());
        } catch (Exception e) {
            // Errors other than UnsatisfiedLinkError are not caught here and would fail class
            // initialization.
            Log.e(TAG, "Unexpected error during library load: " + e.getMessage());
        }
    }

    /**
     * 索引需與 native 端對應
     */
    public enum KeyId {
        /**
         * Each constant's index is passed unchanged to the native side, so renumbering or reusing
         * one silently returns a different key.
         */
        aesIdeaNShakeLotto_Ecb_Key(0),
        AES_KEY_FOR_SCAN_GIFT_CARD(1),
        AES_IV_FOR_SCAN_GIFT_CARD(2),
        AES_KEY_FOR_LUCKY_DRAW(3),
        AES_KEY_FOR_LUCKY_BAG(4),
        AES_IV_FOR_LUCKY_BAG(5),
        AES_KEY_FOR_LUCKY_DRAW_GACHA(6),
        AES_IV_FOR_LUCKY_DRAW_GACHA(7),
        AES_KEY_FOR_POKE(8),
        AES_KEY_FOR_COLLECT_BADGE(9),
        AES_KEY_FOR_INVOICE_LUCKY(10),
        AES_KEY_FOR_MISSION(11),
        AES_IV_FOR_MISSION(12),
        AES_KEY_FOR_AesAWSEncryption_DEBUG(13),
        AES_KEY_FOR_AesAWSEncryption_RELEASE(14),
        AES_IV_FOR_AesAWSEncryption_DEBUG(15),
        AES_IV_FOR_AesAWSEncryption_RELEASE(16),
        AES_KEY_FOR_iGift20_DEBUG(17),
        AES_IV_FOR_iGift20_DEBUG(18),
        AES_KEY_FOR_iGift20_RELEASE(19),
        AES_IV_FOR_iGift20_RELEASE(20),
        AES_KEY_FOR_PREORDER_DEBUG(21),
        AES_IV_FOR_PREORDER_DEBUG(22),
        AES_KEY_FOR_PREORDER_RELEASE(23),
        AES_IV_FOR_PREORDER_RELEASE(24),
        AES_KEY_FOR_CDN_DEBUG(25),
        AES_KEY_FOR_CDN_RELEASE(26),
        AES_KEY_FOR_iMAP(27),
        AES_KEY_FOR_CHECK_IN_MAP_RELEASE(28),
        AES_KEY_FOR_CHECK_IN_MAP_DEBUG(29),
        AES_KEY_FOR_REWARD_CHECK_IN(30),
        AES_IV_FOR_REWARD_CHECK_IN(31),
        OP_AES_KEY_DEBUG(32),
        OP_AES_KEY_RELEASE(33),
        OP_AES_IV_DEBUG(34),
        OP_AES_IV_RELEASE(35),
        AES_KEY_FOR_LUCKY_DRAW_ENTRY_DEBUG(36),
        AES_KEY_FOR_LUCKY_DRAW_ENTRY_RELEASE(37),
        AWS_CLIENT_MIMA_DEBUG(38),
        AWS_CLIENT_MIMA_RELEASE(39);

        private final int index;

        KeyId(int index) {
            this.index = index;
        }

        public int getIndex() {
            return index;
        }
    }

    /**
     * 透過此方法獲取密鑰
     */
    public static String getKey(KeyId keyId) {
        if (keyId == null) return "";

        // 如果 SO 沒載入，直接返回空，避免 UnsatisfiedLinkError 導致業務 Crash
        if (!isLibraryLoaded) {
            Log.w(TAG, "Cannot get key: Native library is not loaded.");
            return "";
        }

        // 呼叫 native function
        try {
            // Only Exception is caught; an Error from the native call, such as
            // UnsatisfiedLinkError for a missing symbol, still propagates.
            return getDecryptedKey(keyId.getIndex());
        } catch (Exception e) {
            Log.e(TAG, "Error fetching native key: " + e.getMessage());
            return "";
        }
    }

    // Native 方法宣告
    private native static String getDecryptedKey(int index);
}
