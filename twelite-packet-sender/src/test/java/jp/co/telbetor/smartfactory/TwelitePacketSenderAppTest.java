package jp.co.telbetor.smartfactory;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The application started as its users start it, as a child process on the test classpath.
 */
class TwelitePacketSenderAppTest {

    @TempDir
    Path dir;

    private int port;

    private Process app;

    @AfterEach
    void stop() {
        if (app != null) {
            app.destroyForcibly();
        }
    }

    @Test
    void startDeletesOldCsvAndStopsItselfWithoutSerialPort() throws Exception {
        LocalDate today = LocalDate.now();
        List<Path> files = new ArrayList<>();
        for (LocalDate date : List.of(today.minusDays(32), today.minusDays(31), today.minusDays(1))) {
            files.add(Files.createFile(dir.resolve("receive_sensor_data." + date + ".csv")));
        }
        files.add(Files.createFile(dir.resolve("receive_sensor_data.old.csv")));

        app = start("--sys.twelite.serial.port=ttyNOTHING");

        assertThat(app.waitFor(60, TimeUnit.SECONDS)).isTrue();
        assertThat(app.exitValue()).isZero();
        assertThat(Files.readString(dir.resolve("out.log"))).contains("execute shutdown");
        assertThat(files.get(0)).doesNotExist();
        assertThat(files.subList(1, 4)).allMatch(Files::exists);
    }

    @Test
    void shutdownAnswersAtOnceAndWritesMqttPacketsLeftInMemory() throws Exception {
        Process device = TestSupport.monostick("ttyTWEapp");
        try {
            app = start("--spring.profiles.active=mqtt", "--sys.twelite.serial.port=ttyTWEapp",
                    "--sys.reply.interval=200", "--sys.packet.sender.initial.delay=500");
            TestSupport.awaitReplyAndSend(device, ":AB01\r\n:AB02\r\n");
            Path log = dir.resolve("out.log");
            TestSupport.await(() -> Files.readString(log).contains("(evacuationData) There are 2 packets on memory."));

            long begin = System.currentTimeMillis();
            HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest
                    .newBuilder(URI.create("http://localhost:" + port + "/packet-sender/shutdown")).build(),
                    HttpResponse.BodyHandlers.ofString());
            assertThat(response.statusCode()).isEqualTo(200);
            assertThat(System.currentTimeMillis() - begin).isLessThan(2000);

            assertThat(app.waitFor(60, TimeUnit.SECONDS)).isTrue();
            assertThat(app.exitValue()).isZero();
            assertThat(Files.readAllLines(dir.resolve("could_not_sent.csv")))
                    .anyMatch(line -> line.endsWith(",1,AB01")).anyMatch(line -> line.endsWith(",1,AB02"));
        } finally {
            device.destroy();
        }
    }

    private Process start(String... args) throws Exception {
        port = TestSupport.freePort();
        List<String> command = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), TwelitePacketSenderApp.class.getName(),
                "--server.port=" + port, "--csv.dir=" + dir, "--sys.csv.dir=" + dir,
                "--sys.receiver.info.dir=" + dir, "--sys.sensor.receiver.initial.delay=500"));
        command.addAll(Arrays.asList(args));
        File log = dir.resolve("out.log").toFile();
        return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
    }
}
