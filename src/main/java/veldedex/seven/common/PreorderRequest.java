/*
 * Holds a menu category, a preorder number and an ibon number, each set once in the constructor
 * and exposed through getters without setters. Two instances are equal when all three strings
 * match, with null matching only null.
 */
package veldedex.seven.common;

public class PreorderRequest {

    private String menuCategory;
    private String preorderNumber;
    private String ibonNumber;

    public PreorderRequest(String menuCategory,  String preorderNumber, String ibonNumber) {
        this.menuCategory = menuCategory;
        this.preorderNumber = preorderNumber;
        this.ibonNumber = ibonNumber;
    }

    public String getMenuCategory() {
        return menuCategory;
    }

    public String getPreorderNumber() {
        return preorderNumber;
    }

    public String getIbonNumber() {
        return ibonNumber;
    }

    /**
     * The getClass check means a subclass instance is never equal to a PreorderRequest, even if
     * its fields match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PreorderRequest that = (PreorderRequest) o;

        if (menuCategory != null ? !menuCategory.equals(that.menuCategory) : that.menuCategory != null)
            return false;
        if (preorderNumber != null ? !preorderNumber.equals(that.preorderNumber) : that.preorderNumber != null)
            return false;
        return !(ibonNumber != null ? !ibonNumber.equals(that.ibonNumber) : that.ibonNumber != null);

    }

    /**
     * Each null field contributes 0. For example, with category "a" (hash 97) and the others null,
     * the result is 97 → 3007 → 93217.
     */
    @Override
    public int hashCode() {
        int result = menuCategory != null ? menuCategory.hashCode() : 0;
        result = 31 * result + (preorderNumber != null ? preorderNumber.hashCode() : 0);
        result = 31 * result + (ibonNumber != null ? ibonNumber.hashCode() : 0);
        return result;
    }
}
