package jp.co.telbetor.smartfactory.enums;

import java.util.ArrayList;
import java.util.List;

/**
 * コードとプロパティキーを持つ列挙型のインターフェース。
 *
 * @param <E> 列挙型
 */
public interface CodePropertyKeyEnum<E extends Enum<E> & CodePropertyKeyEnum<E>> {

    /**
     * コードを取得する。
     *
     * @return コード
     */
    public String getCode();

    /**
     * プロパティキーを取得する。
     *
     * @return プロパティキー
     */
    public String getPropKey();

    /**
     * コードに該当する定数を取得する。
     * 該当なしの場合「null」が返る。
     *
     * @param clazz 列挙型のクラス
     * @param code コード
     * @return 定数
     */
    public static <E extends Enum<E> & CodePropertyKeyEnum<E>> E getByCode(Class<E> clazz, String code) {
        for (E tmp : clazz.getEnumConstants()) {
            if (tmp.getCode().equals(code)) {
                return tmp;
            }
        }
        return null;
    }

    /**
     * コードの一覧を宣言順に取得する。
     *
     * @param clazz 列挙型のクラス
     * @return コードの一覧
     */
    public static <E extends Enum<E> & CodePropertyKeyEnum<E>> List<String> getCodeList(Class<E> clazz) {
        List<String> rtnList = new ArrayList<>();
        for (E tmp : clazz.getEnumConstants()) {
            rtnList.add(tmp.getCode());
        }
        return rtnList;
    }
}
