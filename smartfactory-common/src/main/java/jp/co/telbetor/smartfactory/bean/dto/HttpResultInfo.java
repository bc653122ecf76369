package jp.co.telbetor.smartfactory.bean.dto;

import java.util.Map;

import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.NewCookie;

import jp.co.telbetor.smartfactory.bean.BeanBase;

/**
 * HTTP結果情報。
 *
 * @param <E> 戻り値の型
 */
public class HttpResultInfo<E> extends BeanBase {
    /** 戻り値の変換対象クラス */
    private Class<E> clazz;
    /** HTTPステータス */
    private int httpStatus;
    /** HTTPヘッダ */
    private MultivaluedMap<String, Object> headers;
    /** クッキー */
    private Map<String, NewCookie> cookies;
    /** 戻り値 */
    private E rtnObj;

    public HttpResultInfo(Class<E> clazz) {
        this.clazz = clazz;
    }

    public int getHttpStatus() {
        return httpStatus;
    }

    public void setHttpStatus(int httpStatus) {
        this.httpStatus = httpStatus;
    }

    public MultivaluedMap<String, Object> getHeaders() {
        return headers;
    }

    public void setHeaders(MultivaluedMap<String, Object> headers) {
        this.headers = headers;
    }

    public void setCookies(Map<String, NewCookie> cookies) {
        this.cookies = cookies;
    }

    public E getRtnObj() {
        return rtnObj;
    }

    public void setRtnObj(E rtnObj) {
        this.rtnObj = rtnObj;
    }
}
