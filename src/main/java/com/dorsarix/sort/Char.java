package com.dorsarix.sort;

/**
 * 姓名中的一个字符（分类后），按拼音比较。
 * One classified character of a name. ASCII holds the Character itself, CHINESE holds its
 * pinyin String, and UNKNOWN holds the Character for characters with no pinyin.
 */
public class Char {
	public static final int TYPE_ASCII = 0;
	public static final int TYPE_CHINESE = 1;
	public static final int TYPE_UNKNOWN = 3;
	private int type;
	private Object value;
	public Char(int type, Object value) {
		this.type = type;
		this.value = value;
	}
	public char toChar() {
		// For a Chinese character this returns the first letter of its pinyin, which lets it
		// be compared with ASCII letters.
		return (type == TYPE_CHINESE) ? ((String) value).charAt(0) : ((Character) value).charValue();
	}
	/**
	 * Compares letters case-insensitively first and puts lowercase before uppercase only when
	 * they are the same letter. For example 'a' vs 'A' gives -1, and 'B' vs 'a' compares 'b'
	 * with 'a' and gives a positive result. Other characters keep plain code-point order, placed
	 * against letters as if every letter were lowercase.
	 */
	private static int compareChar(Character c1, Character c2) {
		int temp = c1.compareTo(c2);
		if (temp == 0) return 0;
		int temp1 = c1>='a'&&c1<='z'?1:(c1>='A'&&c1<='Z'?2:0); // 判斷大小寫，大寫為2，小寫為1，其他為0
		int temp2 = c2>='a'&&c2<='z'?1:(c2>='A'&&c2<='Z'?2:0);
		if (temp1 != temp2) {
			/*
			 * 大寫字母按小寫比較；兩個字母忽略大小寫相同時，小寫在前
			 */
			temp = (temp1 == 2 ? c1 + ('a' - 'A') : c1) - (temp2 == 2 ? c2 + ('a' - 'A') : c2);
			if (temp == 0) return temp1==1?-1:1;
			else return temp;
		} else return temp;
	}
	public static int compareTo(Char c1, Char c2) {
		if (c1.type == c2.type) {
			if (c1.type == TYPE_ASCII) {
				Character cc1 = (Character) c1.value;
				Character cc2 = (Character) c2.value;
				return compareChar(cc1, cc2);
			} else if (c1.type != TYPE_UNKNOWN) {
				String pin1 = (String) c1.value;
				String pin2 = (String) c2.value;
				int min = pin1.length();
				if (min > pin2.length()) min = pin2.length();
				for (int j=0; j<min; j++) {
					int temp = compareChar(Character.valueOf(pin1.charAt(j)), Character.valueOf(pin2.charAt(j)));
					if (temp != 0) return temp;
				}
				return pin1.length() - pin2.length();
			} else {
				Character cc1 = (Character) c1.value;
				Character cc2 = (Character) c2.value;
				return cc1.charValue() - cc2.charValue();
			}
		} else {
			// Mixed types: characters without pinyin always sort after the rest.
			if (c1.type == TYPE_UNKNOWN) return 1;
			else if (c2.type == TYPE_UNKNOWN) return -1;
			
			char cc1 = Character.toUpperCase(c1.toChar());
			char cc2 = Character.toUpperCase(c2.toChar());
			// When an ASCII letter and a Chinese character share the same uppercase initial,
			// the smaller type, ASCII (0), comes first. For example, 'z' against a character
			// whose pinyin starts with 'z' gives 0 - 1 = -1.
			if (cc1 == cc2) return c1.type - c2.type;
			else return compareChar(c1.toChar(), c2.toChar());
		}
	}
}
