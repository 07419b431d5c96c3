package com.lorvofen.wemeet.im.util;

import java.util.Locale;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Chinese text to pinyin (pinyin4j's dictionary): the full pinyin is the search index's second
 * column, the first letter is the contact/group letter index that lists are sorted and grouped by.
 */
public class PinyinUtils {

    /**
     * One shared format, set once in the static block and only read after that.
     */
    private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();

    static {
        FORMAT.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        // WITH_V writes ü as "v", so 绿 gives "lv".
        FORMAT.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    /**
     * Full pinyin of the text, lower case, without tones or separators ("张三ab" gives
     * "zhangsanab"); a character with several readings takes its first one, other characters are
     * kept as they are (letters lower-cased). Null gives "".
     */
    public static String toPinyin(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            String pinyin = pinyinOf(c);
            // Characters that are not Han pass through. English lower-casing keeps letters such as
            // "I" locale-independent.
            builder.append(pinyin != null ? pinyin : String.valueOf(c).toLowerCase(Locale.ENGLISH));
        }
        return builder.toString();
    }

    /**
     * Letter index of a name: the upper-case first letter of its pinyin (or of the name itself),
     * "#" when that is no letter A-Z or the name is empty.
     */
    public static String firstLetter(String name) {
        if (name == null) {
            return "#";
        }
        String trimmed = name.trim();
        if (trimmed.length() == 0) {
            return "#";
        }
        char first = trimmed.charAt(0);
        String pinyin = pinyinOf(first);
        // A Latin first character is used as it is; digits, symbols and full-width letters give
        // "#".
        char letter = Character.toUpperCase(pinyin != null ? pinyin.charAt(0) : first);
        if (letter >= 'A' && letter <= 'Z') {
            return String.valueOf(letter);
        }
        return "#";
    }

    private static String pinyinOf(char c) {
        // Only the basic CJK block U+4E00 to U+9FA5 is looked up; other characters are treated as
        // not Chinese.
        if (c < 0x4e00 || c > 0x9fa5) {
            return null;
        }
        try {
            String[] readings = PinyinHelper.toHanyuPinyinStringArray(c, FORMAT);
            // pinyin4j gives null for a character it has no reading for.
            if (readings != null && readings.length > 0 && readings[0].length() > 0) {
                return readings[0];
            }
        } catch (BadHanyuPinyinOutputFormatCombination e) {
            // Only tone marks combined with a non-Unicode ü raise this, and the format set above
            // uses neither.
            Logger.logError("pinyin format: " + e.getMessage());
        }
        return null;
    }
}
