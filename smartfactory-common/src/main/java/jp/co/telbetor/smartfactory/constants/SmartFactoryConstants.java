package jp.co.telbetor.smartfactory.constants;

/**
 * Shared string literals for building and splitting text.
 */
public class SmartFactoryConstants {

    public static final String CHAR_SET_UTF8 = "UTF-8";

    public static final String STR_EMPTY = "";
    public static final String STR_SPACE = " ";
    /**
     * Full-width (zenkaku) space, distinct from STR_SPACE; the _ZENKAKU period and slash are
     * full-width too.
     */
    public static final String STR_SPACE_ZENKAKU = "　";
    /**
     * Also the column separator of packets evacuated to CSV.
     */
    public static final String STR_COMMA = ",";
    public static final String STR_SINGLE_QUOTE = "'";
    public static final String STR_PERIOD = ".";
    public static final String STR_PERIOD_ZENKAKU = "．";
    public static final String STR_ZERO = "0";
    public static final String STR_HYPHEN = "-";
    public static final String STR_SLASH = "/";
    public static final String STR_SLASH_ZENKAKU = "／";
    public static final String STR_COLON = ":";
    public static final String STR_PERCENT = "%";
    public static final String STR_QUESTION = "?";
    public static final String STR_AMPERSAND = "&";
    public static final String STR_SHARP = "#";
    public static final String STR_UNDERSCORE = "_";
    public static final String STR_BRACKET_PRE = "[";
    public static final String STR_BRACKET_POST = "]";
    public static final String STR_BRACKET_R_PRE = "(";
    public static final String STR_BRACKET_R_POST = ")";
    public static final String STR_PLUS = "+";
    public static final String STR_EQUAL = "=";

}
