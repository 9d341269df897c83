package veldedex.seven.utils.zxing.pdf417.encoder;

/**
 * Enumeration for PDF417 compact modes:
 * Compaction.AUTO to let the library guess the encoding mode, or one of Compaction.TEXT, Compaction.BYTE,
 * Compaction.NUMERIC to specify it
 *
 */
public enum Compaction {

    /**
     * 자동 지정
     */
    AUTO,

    /**
     * 텍스트 코드 지정
     */
    TEXT,

    /**
     * 바이트  코드 지정
     */
    BYTE,

    /**
     * 숫자 코드 지정
     */
    NUMERIC;
}
