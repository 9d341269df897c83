/*
 * Holds a fixed table of eight menu rows, each with a full verb, a one-character short verb and a
 * list of nouns, and returns one column of it per call. Pass VERB or ABBR for one string per row,
 * or NOUN with a row index for that row's noun list.
 */
package veldedex.seven.common;

public class Rule {
    public static final int VERB = 0;
    public static final int ABBR = 1;
    public static final int NOUN = 2;

    public static String[] getMy7NoteString(int i, int j){
        String[][][] noteText ={
                { {"買"}, {"買"}, {"早餐", "中餐", "晚餐", "咖啡", "生鮮蔬果", "..."} },
                { {"購票"}, {"買"}, {"客運票", "旅遊票", "展覽票", "演唱會", "樂園票", "電影票", "高鐵票", "餐券", "台鐵票", "..."} },
                { {"領取"}, {"取"}, {"網購商品", "宅急便", "交通票", "門市預購", "錢", "旅遊票", "全店贈品", "票", "..."} },
                { {"繳費"}, {"繳"}, {"停車費", "信用卡", "分期付款", "瓦斯費", "交通罰單", "電信費", "E-tag", "有線電視", "水電費", "學雜費", "加值卡", "保險費", "..."} },
                { {"儲值"}, {"存"}, {"ICASH","錢", "悠遊卡","一卡通", "E-tag", "遊戲點數", "數位商品", "..."} },
                { {"列印"}, {"印"}, {"文件","相片","掃描","海報","..."} },
                { {"寄"}, {"寄"}, {"宅急便", "交貨便", "退貨", "預購", "..."} },
                { {"..."}, {""}, {"..."} }
        };
        String[] str = null;
        // Any i other than the three constants falls through and returns null. j is read only for
        // NOUN and must be 0 to 7, or indexing throws.
        switch (i) {
            case VERB :
            case ABBR :
                // The constant doubles as the column index, so VERB reads column 0 and ABBR column
                // 1, giving eight strings in row order.
                str = new String[noteText.length];
                for (int m = 0; m < noteText.length; m++)
                    str[m] = noteText[m][i][0];
                break;
            case NOUN :
                str = noteText[j][NOUN];break;
        }
        return str;
    }
}
