package jp.co.telbetor.smartfactory.utils;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;

import jp.co.telbetor.smartfactory.TestSupport;
import jp.co.telbetor.smartfactory.bean.dto.HttpRequestInfo;
import jp.co.telbetor.smartfactory.bean.dto.HttpRequestInfo.HttpRequestMethod;
import jp.co.telbetor.smartfactory.bean.dto.HttpResultInfo;
import jp.co.telbetor.smartfactory.bean.dto.PacketBean;

import org.junit.jupiter.api.Test;

class HttpClientUtilTest {

    private static final String ANSWER = "{\"packet\":\"AB\",\"signal_time\":\"5\"}";

    @Test
    void resultHoldsStatusHeadersAndBody() throws Exception {
        TestSupport.TestHttpServer server = new TestSupport.TestHttpServer();
        server.answer = ANSWER;
        server.statuses.add(201);

        HttpResultInfo<String> result = HttpClientUtil.execRequest(new HttpRequestInfo(HttpRequestMethod.GET, server.url()));

        assertThat(result.getHttpStatus()).isEqualTo(201);
        assertThat(result.getHeaders().getFirst("X-Test")).isEqualTo("a");
        assertThat(result.getRtnObj()).isEqualTo(ANSWER);
    }

    @Test
    void bodyIsConvertedWithTheNamingStrategy() throws Exception {
        TestSupport.TestHttpServer server = new TestSupport.TestHttpServer();
        server.answer = ANSWER;

        HttpResultInfo<PacketBean> result = HttpClientUtil.execRequest(new HttpRequestInfo(HttpRequestMethod.GET, server.url()),
                PacketBean.class, PropertyNamingStrategies.SNAKE_CASE);

        assertThat(result.getRtnObj().getPacket()).isEqualTo("AB");
        assertThat(result.getRtnObj().getSignalTime()).isEqualTo("5");
    }

    @Test
    void refusedConnectionGivesStatus400() throws Exception {
        HttpResultInfo<String> result = HttpClientUtil.execRequest(
                new HttpRequestInfo(HttpRequestMethod.POST, "http://127.0.0.1:" + TestSupport.freePort() + "/packets", "[]"));

        assertThat(result.getHttpStatus()).isEqualTo(400);
        assertThat(result.getHeaders()).isNull();
    }
}
