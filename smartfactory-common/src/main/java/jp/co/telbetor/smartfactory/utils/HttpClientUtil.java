package jp.co.telbetor.smartfactory.utils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Response;

import jp.co.telbetor.smartfactory.bean.dto.HttpRequestInfo;
import jp.co.telbetor.smartfactory.bean.dto.HttpResultInfo;

import org.apache.commons.lang3.StringUtils;
import org.glassfish.jersey.apache.connector.ApacheConnectorProvider;
import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.client.ClientProperties;
import org.glassfish.jersey.client.authentication.HttpAuthenticationFeature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP通信を行うクラス
 *
 */
public class HttpClientUtil {
	private static final Logger logger = LoggerFactory.getLogger(HttpClientUtil.class);

	/**
	 * 送信処理(戻り値のBodyを{@link String}型として戻り値を返す)
	 *
	 * @param requestInfo 送信情報
	 * @return 結果情報
	 */
	public static HttpResultInfo<String> execRequest(HttpRequestInfo requestInfo) {

		return execRequest(requestInfo, String.class);
	}

	/**
	 * 送信処理
	 *
	 * @param requestInfo 送信情報
	 * @param clazz HTTP通信結果の変換対象とするクラス
	 * @return 結果情報
	 */
	public static <E> HttpResultInfo<E> execRequest(HttpRequestInfo requestInfo, Class<E> clazz) {
		return execRequest(requestInfo, clazz, null);
	}

	/**
	 * 送信処理
	 *
	 * @param requestInfo 送信情報
	 * @param clazz HTTP通信結果の変換対象とするクラス
	 * @param strategy 命名規則
	 * @return 結果情報
	 */
	public static <E> HttpResultInfo<E> execRequest(HttpRequestInfo requestInfo, Class<E> clazz,
			PropertyNamingStrategy strategy) {
		// A null request is rejected at once rather than reported as a failed result.
		if (requestInfo == null) {
			throw new IllegalArgumentException();
		}

		HttpResultInfo<E> result = new HttpResultInfo<>(clazz);
		Response response = null;
		WebTarget target = null;
		try {
			target = getWebTarget(requestInfo);

			// Methods other than GET and POST send nothing; the result then gets no status,
			// headers or body from a server.
			if (HttpRequestInfo.HttpRequestMethod.GET == requestInfo.getMethod()) {
				response = target.request().get();
			} else if (HttpRequestInfo.HttpRequestMethod.POST == requestInfo.getMethod()) {
				response = target.request().post(requestInfo.getEntity());
			}
			setHttpResultInfo(result, response, clazz, strategy);

		} catch (Exception e) {
			if (logger.isTraceEnabled()) {
				logger.warn("(execRequest) HTTP connection failed.", e);
			} else {
				logger.warn("(execRequest) HTTP connection failed.{}", e.getMessage());
			}
			result.setHttpStatus(Response.Status.BAD_REQUEST.getStatusCode());
			return result;
		} finally {
			// The body has already been read into the result, so closing here loses nothing.
			if (response != null) {
				response.close();
			}
			// Each request has a client of its own, so it is closed with its connection pool here.
			if (target != null) {
				((ClientConfig) target.getConfiguration()).getClient().close();
			}
		}

		return result;
	}

	/**
	 * 送信結果情報のセット
	 *
	 * @param result 送信結果情報
	 * @param response 送信結果
	 * @param clazz HTTP通信結果の変換対象とするクラス
	 */
	private static <E> void setHttpResultInfo(HttpResultInfo<E> result, Response response, Class<E> clazz,
			PropertyNamingStrategy strategy) {
		if (result == null || response == null) {
			return;
		}
		result.setHttpStatus(response.getStatus());
		result.setHeaders(response.getHeaders());
		result.setCookies(response.getCookies());

		// The body is read once as text and only then converted, so the raw stream is never handed
		// on.
		String entityVal = response.readEntity(String.class);

		// If conversion fails, the return object is null while the status and headers are kept.
		if (!String.class.isAssignableFrom(clazz)) {
			result.setRtnObj(convertObject(entityVal, clazz, strategy));
		} else {
			// The cast holds because clazz is String here.
			result.setRtnObj((E) entityVal);
		}
	}

	/**
	 * Stringから対象クラスに変換する
	 *
	 * @param entityVal 文字列JSON
	 * @param clazz 対象クラスの{@link Class}
	 * @param strategy 命名規則
	 * @return 対象クラス
	 */
	private static <E> E convertObject(String entityVal, Class<E> clazz, PropertyNamingStrategy strategy) {
		try {
			// A new mapper per call keeps one caller's naming strategy from affecting another.
			ObjectMapper mapper = new ObjectMapper();
			if (strategy != null) {
				mapper = mapper.setPropertyNamingStrategy(strategy);
			}
			return mapper.readValue(entityVal, clazz);
		} catch (Exception e) {
			logger.warn("(convertObject) an exception has occurred.", e);
			return null;
		}
	}

	/**
	 * {@link WebTarget}の取得
	 *
	 * @param requestInfo 送信情報
	 * @return {@link WebTarget}
	 */
	private static WebTarget getWebTarget(HttpRequestInfo requestInfo) {
		ClientConfig config = new ClientConfig();
		// Proxy settings are passed through the Apache connector and are only applied when a proxy
		// URI is given.
		if (StringUtils.isNotEmpty(requestInfo.getProxyUri())) {
			config.connectorProvider(new ApacheConnectorProvider());
			config.property(ClientProperties.PROXY_URI, requestInfo.getProxyUri());
			if (StringUtils.isNotEmpty(requestInfo.getProxyUser())) {
				config.property(ClientProperties.PROXY_USERNAME, requestInfo.getProxyUser());
			}
			if (StringUtils.isNotEmpty(requestInfo.getProxyPasswd())) {
				config.property(ClientProperties.PROXY_PASSWORD, requestInfo.getProxyPasswd());
			}
		}
		// A null timeout leaves the client's default in place.
		if (requestInfo.getConnectionTimeout() != null) {
			config.property(ClientProperties.CONNECT_TIMEOUT, requestInfo.getConnectionTimeout());
		}
		if (requestInfo.getReadTimeout() != null) {
			config.property(ClientProperties.READ_TIMEOUT, requestInfo.getReadTimeout());
		}
		Client client = ClientBuilder.newClient(config);
		WebTarget target = client.target(requestInfo.getTargetUrl());
		// Basic auth is added only when both user and password are non-empty.
		if (StringUtils.isNotEmpty(requestInfo.getBasicAuthUser())
				&& StringUtils.isNotEmpty(requestInfo.getBasicAuthPasswd())) {
			target = target.register(HttpAuthenticationFeature.basic(requestInfo.getBasicAuthUser(),
					requestInfo.getBasicAuthPasswd()));
		}
		return target;
	}
}
