package com.lorvofen.wemeet.im.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Contact lists are grouped and sorted by the letter index of names, and the search index keeps
 * the full pinyin of each text.
 */
public class PinyinUtilsTest {

    @Test
    public void letterIndexIsPinyinInitialOrHash() {
        // Chinese names give their pinyin initial, Latin names their upper-case first letter after
        // leading spaces. Digits, symbols, empty text and null all give "#".
        assertEquals("Z", CommonUtils.getLetterIndex("张三"));
        assertEquals("L", CommonUtils.getLetterIndex("李四"));
        assertEquals("A", CommonUtils.getLetterIndex("alice"));
        assertEquals("B", CommonUtils.getLetterIndex(" Bob"));
        assertEquals("#", CommonUtils.getLetterIndex("123"));
        assertEquals("#", CommonUtils.getLetterIndex("@home"));
        assertEquals("#", CommonUtils.getLetterIndex(""));
        assertEquals("#", PinyinUtils.firstLetter(null));
    }

    @Test
    public void fullPinyinIsOneLowerCaseToken() {
        // FTS3 splits tokens on non-alphanumerics: a name must stay one token to match "zhang*"
        assertEquals("zhangsanab", PinyinUtils.toPinyin("张三Ab"));
        // ü is written as "v", so the token stays alphanumeric.
        assertEquals("lv", PinyinUtils.toPinyin("吕"));
        assertEquals("", PinyinUtils.toPinyin(null));
    }
}
