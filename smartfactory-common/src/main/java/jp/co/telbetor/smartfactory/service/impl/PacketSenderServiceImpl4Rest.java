package jp.co.telbetor.smartfactory.service.impl;

import java.util.List;
import java.util.Map;

import javax.ws.rs.core.Response;

import jp.co.telbetor.smartfactory.bean.dto.HttpRequestInfo;
import jp.co.telbetor.smartfactory.bean.dto.HttpResultInfo;
import jp.co.telbetor.smartfactory.bean.dto.PacketBean;
import jp.co.telbetor.smartfactory.service.PacketSenderServiceBase;
import jp.co.telbetor.smartfactory.utils.HttpClientUtil;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

@Service
@Profile(value = {"rest", "default"})
public class PacketSenderServiceImpl4Rest extends PacketSenderServiceBase {

	private static Logger logger = LoggerFactory.getLogger(PacketSenderServiceImpl4Rest.class);

	@Value("${sys.request.url:}")
	private String targetUrl;

	@Override
	protected boolean executeSend(List<PacketBean> packets) {
		// The URL defaults to empty when the property is missing; then no request is made and the
		// send fails.
		if (StringUtils.isEmpty(targetUrl)) {
			logger.warn("(executeSend) API URL is not specified");
			return false;
		}
		HttpRequestInfo requestInfo = this.createHttpRequestInfo(packets);
		HttpResultInfo<String> result = HttpClientUtil.execRequest(requestInfo);
		// Only exactly 200 counts as success; any other status, including other 2xx codes, is
		// logged and returns false.
		if (Response.Status.OK.getStatusCode() == result.getHttpStatus()) {
			logger.debug("(executeSend) Succeeded call API : {}", packets);
			return true;
		}
		logger.warn("(executeSend) API call failed.status code : {}", result.getHttpStatus());
		logger.warn("(executeSend) Http header ========================");
		// Headers are null when the request threw, because the utility then sets only the status.
		if (result.getHeaders() != null) {
			for (Map.Entry<String, List<Object>> ent : result.getHeaders().entrySet()) {
				String key = ent.getKey();
				List<Object> valList = ent.getValue();
				StringBuilder sb = new StringBuilder();
				// One value is logged as is, several as "[ a, b ]", and an empty list as an empty
				// string.
				if (valList.size() == 1) {
					sb.append(valList.get(0));
				} else if (valList.size() > 1) {
					sb.append("[ ");
					for (int i = 0; i < valList.size(); i++) {
						if (i != 0) {
							sb.append(", ");
						}
						sb.append(valList.get(i));
					}
					sb.append(" ]");
				}
				logger.warn("{} : {}", key, sb.toString());
			}
		}
		logger.warn("(executeSend) Http body ==========================");
		logger.warn(result.getRtnObj());
		return false;
	}

	private HttpRequestInfo createHttpRequestInfo(Object jsonObj) {
		// The whole packet list is the POST entity; credentials, proxy and timeouts are added
		// before sending.
		HttpRequestInfo requestInfo = new HttpRequestInfo(HttpRequestInfo.HttpRequestMethod.POST, targetUrl, jsonObj);
		this.setBasicAuthInfo(requestInfo);
		this.setProxyInfo(requestInfo);
		this.setTimeoutInfo(requestInfo);
		return requestInfo;
	}
}
