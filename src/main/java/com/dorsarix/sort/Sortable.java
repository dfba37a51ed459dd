/*
 * Wraps a string so it can be ordered by pinyin. Each character becomes a Char on demand:
 * characters in the range 0 to 0xFF are kept as they are, and other characters are replaced by
 * their pinyin from PinYinTool when one exists. getCharAt fills the chars cache from the front
 * only as far as it is asked. The static compareTo walks two instances position by position
 * through that cache and falls back to their lengths. The CharSequence methods read the raw string
 * and ignore the cache.
 */
package com.dorsarix.sort;

import com.dorsarix.util.PinYinTool;

/**
 * 带拼音串功能的字符串服务类
 *
 * @see java.lang.CharSequence
 */
public class Sortable implements CharSequence {

    private static final long serialVersionUID = 4098202305817298702L;
    /**
     * 字符串的长度
     */
    private int length;
    /**
     * 原字符串
     */
    private String value;
    /**
     * 形成的字符数组
     */
    private Char[] chars;
    /**
     * 已转换的字符个数
     */
    private int charCount;

    /**
     * 构造函数
     *
     * @param value 字符串值
     */
    public Sortable(String value) {
        this.value = value;
        // A null value is treated as empty, so getCharAt returns null for every index and
        // compareTo sees length 0.
        length = value == null ? 0 : value.length();
        chars = new Char[length];
        charCount = 0;
    }

    /**
     * 获取字符串的值
     */
    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }

    /**
     * 获取字符串的首字符
     */

    public char getFistChar() {
        Char c = getCharAt(0);
        // An empty string yields the char 0 instead of throwing.
        return c != null ? c.toChar() : (char) 0;
    }

    /**
     * 获取某位置上的字符
     *
     * @param index 位置索引
     * @return 该位置上的字符
     */
    public Char getCharAt(int index) {
        // index must not be negative; any index at or past length returns null.
        if (index < length) {
            // 按需把字符转换到 index 为止
            while (index >= charCount) {
                // The local value declared below shadows the field only from its declaration on,
                // so this read still uses the original string.
                char c = value.charAt(charCount);
                int type;
                Object value;
                if (c >= 0 && c <= 0xFF) {
                    // 单字节字符直接保留
                    type = 0;
                    value = c;
                } else {
                    String pY = PinYinTool.getPingyinStr(c);
                    if (pY != null && !pY.equals("")) {
                        // 能转拼音的字符用拼音比较
                        type = 1;
                        value = pY;
                    } else {
                        type = 3;
                        value = c;
                    }
                }
                Char nameChar = new Char(type, value);
                chars[charCount++] = nameChar;
            }
            return chars[index];
        }
        return null;
    }

    /**
     * 具体的比较算法
     *
     * @param name1 字符串1
     * @param name2 字符串2
     * @return 两个字符串的比较结果
     * @see java.lang.String
     */
    public static int compareTo(Sortable name1, Sortable name2) {
        if (name1.length == 0 && name2.length == 0) {
            // 字符串为0个字符的情况
            return 0;
        }
        // Example: "ab" against "abc" compares two positions. Both match, so the result is 2 - 3 =
        // -1 and the shorter string sorts first.
        int minCount = name1.length;
        if (minCount > name2.length) {
            minCount = name2.length;
        }
        for (int i = 0; i < minCount; i++) {
            Char c1 = name1.getCharAt(i);
            Char c2 = name2.getCharAt(i);

            int com = Char.compareTo(c1, c2);
            if (com != 0) {
                // 两个字符已经比较出结果了
                return com;
            }
            // 当前的两个字符相同，那么就比较下一个字符
        }
        return name1.length - name2.length;
    }

    @Override
    public char charAt(int index) {
        return value.charAt(index);
    }

    @Override
    public int length() {
        return value != null ? value.length() : 0;
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        return value != null ? value.subSequence(start, end) : null;
    }
}
