/*
 * Stand-in for TinyPinyin's city-name dictionary, which Maven Central does not serve under this
 * name. The stand-in Pinyin converts character by character and has no use for word lists.
 */
package com.github.promeg.tinypinyin.lexicons.android.cncity;

import android.content.Context;

public final class CnCityDict {
    private static final CnCityDict INSTANCE = new CnCityDict();

    private CnCityDict() {
    }

    public static CnCityDict getInstance(Context context) {
        return INSTANCE;
    }
}
