/*
 * Pairs each of seven languages with a numeric index and a three-letter language code, held as
 * package-private constants.
 */
package com.solsatra.android.ANMP.GloftGTFM;

public class LangDefines {
    /**
     * Indices run from 1 (English) to 7 (Korean) with no gaps, and none uses 0.
     */
    static final int LANG_DE_IDX = 3;
    static final String LANG_DE_STR = "deu";
    static final int LANG_EN_IDX = 1;
    static final String LANG_EN_STR = "eng";
    static final int LANG_FR_IDX = 2;
    static final String LANG_FR_STR = "fra";
    static final int LANG_IT_IDX = 5;
    static final String LANG_IT_STR = "ita";
    static final int LANG_JP_IDX = 6;
    static final String LANG_JP_STR = "jpn";
    static final int LANG_KR_IDX = 7;
    static final String LANG_KR_STR = "kor";
    static final int LANG_SP_IDX = 4;
    static final String LANG_SP_STR = "spa";
}
