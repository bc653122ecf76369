package jp.co.telbetor.smartfactory.utils;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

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
    void getParametersAreUrlEncoded() throws Exception {
        TestSupport.TestHttpServer server = new TestSupport.TestHttpServer();

        HttpResultInfo<String> result = HttpClientUtil.execRequest(
                new HttpRequestInfo(HttpRequestMethod.GET, server.url(), Map.of("q", "a b&c=\u00e9")));

        assertThat(result.getHttpStatus()).isEqualTo(200);
        assertThat(server.queries).containsExactly("q=a+b%26c%3D%C3%A9");
    }

    @Test
    void clientIsClosedAfterTheRequest() throws Exception {
        try (ServerSocket proxy = new ServerSocket(0)) {
            HttpRequestInfo requestInfo = new HttpRequestInfo(HttpRequestMethod.POST, "http://collector.invalid/packets", "[]");
            requestInfo.setProxyUri("http://127.0.0.1:" + proxy.getLocalPort());
            CompletableFuture<HttpResultInfo<String>> result = CompletableFuture.supplyAsync(() -> HttpClientUtil.execRequest(requestInfo));
            try (Socket connection = proxy.accept()) {
                connection.setSoTimeout(5000);
                InputStream in = connection.getInputStream();
                in.read();
                connection.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                assertThat(result.get(5, TimeUnit.SECONDS).getHttpStatus()).isEqualTo(200);
                // The rest of the request, then its end; a keep-alive connection left in the pool
                // of an open client times out here instead.
                while (in.read() != -1) {
                }
            }
        }
    }

    @Test
    void refusedConnectionGivesStatus400() throws Exception {
        HttpResultInfo<String> result = HttpClientUtil.execRequest(
                new HttpRequestInfo(HttpRequestMethod.POST, "http://127.0.0.1:" + TestSupport.freePort() + "/packets", "[]"));

        assertThat(result.getHttpStatus()).isEqualTo(400);
        assertThat(result.getHeaders()).isNull();
    }
}
