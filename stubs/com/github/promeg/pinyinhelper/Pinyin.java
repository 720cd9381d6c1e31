/*
 * Stand-in for the TinyPinyin library (com.github.promeg.pinyinhelper.Pinyin), which Maven Central
 * does not serve under this name. It hands each character on to pinyin4j (com.belerweb:pinyin4j):
 * upper case, no tone, "v" for u-umlaut, the first reading of a character.
 */
package com.github.promeg.pinyinhelper;

import com.github.promeg.tinypinyin.lexicons.android.cncity.CnCityDict;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;

public final class Pinyin {
    private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();

    static {
        FORMAT.setCaseType(HanyuPinyinCaseType.UPPERCASE);
        FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        FORMAT.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    private Pinyin() {
    }

    public static String toPinyin(char c) {
        String[] readings = readings(c);
        return readings == null || readings.length == 0 ? String.valueOf(c) : readings[0];
    }

    public static boolean isChinese(char c) {
        String[] readings = readings(c);
        return readings != null && readings.length > 0;
    }

    public static Config newConfig() {
        return new Config();
    }

    public static void init(Config config) {
    }

    private static String[] readings(char c) {
        try {
            return PinyinHelper.toHanyuPinyinStringArray(c, FORMAT);
        } catch (Exception e) {
            return null;
        }
    }

    public static final class Config {
        public Config with(CnCityDict dict) {
            return this;
        }
    }
}
