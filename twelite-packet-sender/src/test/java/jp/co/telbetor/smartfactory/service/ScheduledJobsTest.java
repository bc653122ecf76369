package jp.co.telbetor.smartfactory.service;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import jp.co.telbetor.smartfactory.TestSupport;
import jp.co.telbetor.smartfactory.bean.dto.HttpRequestInfo;
import jp.co.telbetor.smartfactory.bean.dto.PacketBean;
import jp.co.telbetor.smartfactory.component.PacketDataBroker;
import jp.co.telbetor.smartfactory.component.ReceiverInfoCache;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The scheduled jobs' services as the application joins them, against a loopback collection
 * server; the schedules themselves are kept out of reach and each job is called directly.
 */
@SpringBootTest(properties = {"csv.dir=target/it-csv", "sys.csv.dir=target/it-csv", "sys.receiver.info.dir=target",
        "sys.packet.sender.cnt.on.memory=2", "sys.basic.user=alice", "sys.basic.passwd=secret",
        "sys.twelite.serial.port=ttyTWEtest", "sys.reply.interval=200",
        "sys.reboot.file.path=target/it-reboot.sh", "sys.interval.checker.alert.threadhold=1000",
        "sys.sensor.receiver.initial.delay=86400000", "sys.packet.sender.initial.delay=86400000",
        "sys.hb.sender.initial.delay=86400000", "sys.old.data.sender.initial.delay=86400000",
        "sys.interval.checker.initial.delay=86400000",
        "logging.level.jp.co.telbetor.smartfactory.aop.LoggingAspect=TRACE"})
@ExtendWith(OutputCaptureExtension.class)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ScheduledJobsTest {

    private static final Path CSV_DIR = Paths.get("target/it-csv");
    private static final Path REBOOT_LOG = Paths.get("target/it-reboot.log");
    private static final TestSupport.TestHttpServer server;

    static {
        try {
            server = new TestSupport.TestHttpServer();
            Files.createDirectories(CSV_DIR);
            Files.deleteIfExists(REBOOT_LOG);
            Path script = Files.writeString(Paths.get("target/it-reboot.sh"), "#!/bin/sh\necho run >> " + REBOOT_LOG + "\n");
            script.toFile().setExecutable(true);
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @DynamicPropertySource
    static void requestUrl(DynamicPropertyRegistry registry) {
        registry.add("sys.request.url", server::url);
    }

    @Autowired
    private PacketSenderService sendService;

    @Autowired
    private SensorDataReceiverService receiveService;

    @Autowired
    private PacketDataBroker broker;

    @Autowired
    private ReceiverInfoCache receiverInfo;

    private final ObjectMapper mapper = new ObjectMapper();

    @BeforeEach
    void clear() {
        server.bodies.clear();
        server.auths.clear();
    }

    @Test
    void receiveTurnsLinesIntoPacketsAndRepliesUntilStopping() throws Exception {
        Process device = TestSupport.monostick("ttyTWEtest");
        try {
            CompletableFuture<Void> job = CompletableFuture.runAsync(() -> {
                try {
                    receiveService.receiveSensorData();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            TestSupport.awaitReplyAndSend(device, ":7881150175810000380026C9\r\n\r\n:78811501AB\r\n");
            TestSupport.await(() -> broker.size() == 2);
            List<PacketBean> packets = List.of(broker.poll(), broker.poll());
            assertThat(packets).extracting(PacketBean::getPacket).containsExactly("7881150175810000380026C9", "78811501AB");
            assertThat(packets).extracting(PacketBean::getFormatType).containsOnly("1");
            Path csv = CSV_DIR.resolve("receive_sensor_data." + LocalDate.now() + ".csv");
            assertThat(Files.readAllLines(csv)).contains(packets.get(0).getSignalTime() + ",1,7881150175810000380026C9",
                    packets.get(1).getSignalTime() + ",1,78811501AB");

            broker.setStopping(true);
            job.get(5, TimeUnit.SECONDS);
        } finally {
            broker.setStopping(false);
            device.destroy();
        }
    }

    @Test
    void sendPostsQueuedPacketsWithMacAndKeepsThemWhenTheServerFails() throws Exception {
        server.statuses.add(500);
        offer("A1");
        offer("A2");
        offer("A3");
        // three queued and two allowed in memory: A1 goes to CSV, A2 and A3 fail and stay
        sendService.sendSensorData();
        assertThat(Files.readAllLines(CSV_DIR.resolve("could_not_sent.csv"))).anyMatch(line -> line.endsWith(",1,A1"));
        offer("A4");
        sendService.sendSensorData();

        assertThat(server.bodies).hasSize(2);
        PacketBean[] sent = mapper.readValue(server.bodies.get(1), PacketBean[].class);
        assertThat(sent).extracting(PacketBean::getPacket).containsExactly("A2", "A3", "A4");
        assertThat(sent).extracting(PacketBean::getReceiverMac).containsOnly(receiverInfo.getMacAddress());
        assertThat(server.auths.get(1)).isEqualTo("Basic " + Base64.getEncoder().encodeToString("alice:secret".getBytes()));
    }

    @Test
    void heartBeatSendsTheMacAsFormat5() throws Exception {
        sendService.sendHeartBeat();

        PacketBean[] sent = mapper.readValue(server.bodies.get(0), PacketBean[].class);
        assertThat(sent).hasSize(1);
        assertThat(sent[0].getFormatType()).isEqualTo("5");
        assertThat(sent[0].getPacket()).isEqualTo(receiverInfo.getMacAddress()).isNotEmpty();
    }

    /**
     * Runs first, before any packet goes to the live could_not_sent.csv, which an hourly roll
     * would otherwise add to the files sent again.
     */
    @Test
    @Order(1)
    void resendSendsRolledFileInBatchesOfTenAndKeepsWhatFailed() throws Exception {
        Path rolled = CSV_DIR.resolve("could_not_sent.2020-01-01-00.csv");
        List<String> lines = new ArrayList<>();
        for (int i = 1; i <= 12; i++) {
            lines.add("100" + i + ",1,P" + i);
        }
        lines.add(5, "");
        lines.add("2000,1,AB,CD");
        Files.write(rolled, lines);
        server.statuses.addAll(List.of(200, 500));

        sendService.sendOldSensorData();
        assertThat(Files.readAllLines(rolled)).containsExactly("10011,1,P11", "10012,1,P12", "2000,1,AB,CD");
        sendService.sendOldSensorData();

        assertThat(rolled).doesNotExist();
        assertThat(server.bodies).hasSize(3);
        assertThat(mapper.readValue(server.bodies.get(0), PacketBean[].class)).hasSize(10);
        assertThat(mapper.readValue(server.bodies.get(2), PacketBean[].class)).extracting(PacketBean::getPacket)
                .containsExactly("P11", "P12", "AB,CD");
    }

    @Test
    void intervalCheckRunsRebootScriptOnlyAfterThreshold() throws Exception {
        offer("B1");
        broker.poll();
        sendService.checkLastReceiveTime();
        Thread.sleep(500);
        assertThat(REBOOT_LOG).doesNotExist();

        Thread.sleep(1000);
        sendService.checkLastReceiveTime();
        TestSupport.await(() -> Files.exists(REBOOT_LOG));
    }

    @Test
    void callTraceLogsServiceCallsAndParameters(CapturedOutput output) {
        HttpRequestInfo info = new HttpRequestInfo(HttpRequestInfo.HttpRequestMethod.GET, "http://localhost/x");
        String parameter = info.toString();
        ((PacketSenderServiceBase) sendService).setTimeoutInfo(info);

        assertThat(output).contains("(around) Start : protected void " + PacketSenderServiceBase.class.getName()
                + ".setTimeoutInfo(" + HttpRequestInfo.class.getName() + ")")
                .contains("(around) Parameter[0] : " + parameter);
    }

    private void offer(String packet) {
        PacketBean bean = new PacketBean();
        bean.setSignalTime(String.valueOf(System.currentTimeMillis()));
        bean.setFormatType("1");
        bean.setPacket(packet);
        broker.offer(bean);
    }
}
