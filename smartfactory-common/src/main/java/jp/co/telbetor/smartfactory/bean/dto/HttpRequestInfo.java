package jp.co.telbetor.smartfactory.bean.dto;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Form;

import jp.co.telbetor.smartfactory.bean.BeanBase;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * HTTPリクエスト情報。
 */
public class HttpRequestInfo extends BeanBase {
    /** リクエストメソッド */
    private HttpRequestMethod method;
    /** リクエストパス */
    private String targetUrl;
    /** パラメータマップ */
    private Map<String, String> paramMap;
    /** JSONオブジェクト */
    private Object jsonObj;
    /** プロキシURI */
    private String proxyUri;
    /** プロキシユーザ */
    private String proxyUser;
    /** プロキシパスワード */
    private String proxyPasswd;
    /** 接続タイムアウト（ミリ秒） */
    private Integer connectionTimeout;
    /** 読込タイムアウト（ミリ秒） */
    private Integer readTimeout;
    /** ベーシック認証ユーザ */
    private String basicAuthUser;
    /** ベーシック認証パスワード */
    private String basicAuthPasswd;

    /**
     * Throws IllegalArgumentException when the method is null or the URL is null or empty.
     */
    public HttpRequestInfo(HttpRequestMethod method, String targetUrl) {

        if (method == null || StringUtils.isEmpty(targetUrl)) {
            throw new IllegalArgumentException();
        }

        this.method = method;
        this.targetUrl = targetUrl;
    }

    /**
     * The map is stored as given, not copied. A GET sends it as a URL-encoded (UTF-8) query string
     * and a POST sends it as a form body.
     */
    public HttpRequestInfo(HttpRequestMethod method, String targetUrl, Map<String, String> paramMap) {
        this(method, targetUrl);
        this.paramMap = paramMap;
    }

    /**
     * For a POST, a non-null JSON object takes precedence over any parameter map.
     */
    public HttpRequestInfo(HttpRequestMethod method, String targetUrl, Object jsonObj) {
        this(method, targetUrl);
        this.jsonObj = jsonObj;
    }

    /** HTTPメソッド */
    public enum HttpRequestMethod {
        /** GET */
        GET,
        /** POST */
        POST,
    }

    public HttpRequestMethod getMethod() {
        return method;
    }

    public String getTargetUrl() {

        if (HttpRequestMethod.GET == method && paramMap != null && !paramMap.isEmpty()) {
            StringBuilder sb = new StringBuilder(targetUrl);
            sb.append("?");

            int cnt = 0;

            for (Map.Entry<String, String> ent : paramMap.entrySet()) {
                if (cnt != 0) {
                    sb.append("&");
                }
                sb.append(URLEncoder.encode(ent.getKey(), StandardCharsets.UTF_8));
                sb.append("=");
                sb.append(URLEncoder.encode(ent.getValue(), StandardCharsets.UTF_8));
                cnt++;
            }

            return sb.toString();
        }

        // A POST, or a GET with no parameters, always gets the bare URL.
        return targetUrl;
    }

    public Map<String, String> getParamMap() {
        return paramMap;
    }

    public Object getJsonObj() {
        return jsonObj;
    }

    public String getProxyUri() {
        return proxyUri;
    }

    public void setProxyUri(String proxyUri) {
        this.proxyUri = proxyUri;
    }

    public String getProxyUser() {
        return proxyUser;
    }

    public void setProxyUser(String proxyUser) {
        this.proxyUser = proxyUser;
    }

    public String getProxyPasswd() {
        return proxyPasswd;
    }

    public void setProxyPasswd(String proxyPasswd) {
        this.proxyPasswd = proxyPasswd;
    }

    public Integer getConnectionTimeout() {
        return connectionTimeout;
    }

    public void setConnectionTimeout(Integer connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public Integer getReadTimeout() {
        return readTimeout;
    }

    public void setReadTimeout(Integer readTimeout) {
        this.readTimeout = readTimeout;
    }

    public String getBasicAuthUser() {
        return basicAuthUser;
    }

    public void setBasicAuthUser(String basicAuthUser) {
        this.basicAuthUser = basicAuthUser;
    }

    public String getBasicAuthPasswd() {
        return basicAuthPasswd;
    }

    public void setBasicAuthPasswd(String basicAuthPasswd) {
        this.basicAuthPasswd = basicAuthPasswd;
    }

    /**
     * A GET has no body and returns null. A POST with neither JSON nor parameters still sends an
     * empty form body.
     */
    public Entity<?> getEntity() {

        if (HttpRequestMethod.GET == method) {
            return null;
        }

        if (jsonObj != null) {
            return Entity.json(jsonObj);
        }

        if (paramMap != null) {
            Form form = new Form();
            for (Map.Entry<String, String> ent : paramMap.entrySet()) {
                form.param(ent.getKey(), ent.getValue());
            }
            return Entity.form(form);
        }

        return Entity.form(new Form());
    }

    @Override
    public int hashCode() {
        // The basic auth user and password are not part of the hash. This keeps it consistent with
        // equals.
        return new HashCodeBuilder().append(method).append(targetUrl).append(paramMap).append(jsonObj).append(proxyUri)
                .append(proxyUser).append(proxyPasswd).append(connectionTimeout).append(readTimeout).toHashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Uses an exact class match, so a subclass instance never equals a base instance.
        if (getClass() != obj.getClass()) {
            return false;
        }
        HttpRequestInfo other = (HttpRequestInfo) obj;
        return new EqualsBuilder().append(method, other.method).append(targetUrl, other.targetUrl)
                .append(paramMap, other.paramMap).append(jsonObj, other.jsonObj).append(proxyUri, other.proxyUri)
                .append(proxyUser, other.proxyUser).append(proxyPasswd, other.proxyPasswd)
                .append(connectionTimeout, other.connectionTimeout).append(readTimeout, other.readTimeout).isEquals();
    }
}
