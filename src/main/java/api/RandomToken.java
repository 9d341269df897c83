package api;

import java.util.Random;

/**
 * 產生隨機英數字 Token。
 */
public class RandomToken {

    private String value;
    private String shortValue;

    private RandomToken(String value) {
        this.value = value;
        this.shortValue= value.substring(5,20);
    }

    /**
     * generate a new random token with the specified length
     *
     * @param length target length expected
     * @return a random token with specified length
     */
    public static RandomToken generate(int length) {

        Random random = new Random();
        random.setSeed(System.currentTimeMillis());
        char[] chars = new char[length];
        String charset= "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        for (int i=0;i<chars.length;i++){
            int offset= random.nextInt(charset.length());
            chars[i]= charset.charAt(offset);
        }
        return new RandomToken(String.valueOf(chars));
    }

    public String getValue() {
        return this.value;
    }

    public String getShortValue(){
        return this.shortValue;
    }
}
