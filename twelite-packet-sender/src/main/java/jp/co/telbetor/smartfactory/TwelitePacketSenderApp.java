package jp.co.telbetor.smartfactory;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication
@EnableScheduling
@EnableAsync
public class TwelitePacketSenderApp {

    /** CSV出力先 */
    @Value("${csv.dir}")
    private String csvDir;

    /** CSVファイル名のパターン("receive_sensor_data.<yyyy-MM-dd>.csv") */
    private static final Pattern CSV_NAME_PATTERN = Pattern.compile("receive_sensor_data\\.(\\d{4}-\\d{2}-\\d{2})\\.csv");

    /** 指定の日数で削除(日数は月末日扱い) */
    private static final int DAY_OF_MONTH = 31;

    /** 指定の日数以前のファイルを削除 */
    private static final LocalDate CSV_NOT_DELETE_MIN_DATE = LocalDate.now().minusDays(DAY_OF_MONTH);

    /**
     * main<br>
     * TWELITE パケット送受信サービス
     *
     * @param args an array of {@link String}
     */
    public static void main(String[] args) {
        ConfigurableApplicationContext ctx = SpringApplication.run(TwelitePacketSenderApp.class, args);
        // The bean is taken from the context because csvDir is injected only into the
        // Spring-managed instance.
        TwelitePacketSenderApp app = ctx.getBean(TwelitePacketSenderApp.class);
        app.startUp();
    }

    /**
     * 起動処理
     */
    private void startUp() {
        // Errors are swallowed, so a missing csv.dir, or a matching name with an impossible date
        // that makes LocalDate.parse throw, ends the cleanup without stopping startup.
        // The directory listing is closed when the cleanup ends.
        try (Stream<Path> stream = Files.list(Paths.get(csvDir))) {
            // 指定日数前以前のCSVファイルを削除
            stream
                    .filter(path -> {
                        String fileName = path.getFileName().toString();
                        Matcher matcher = CSV_NAME_PATTERN.matcher(fileName);
                        // A file is deleted only when its name date is strictly before the cutoff,
                        // which is fixed at class load as that day minus 31 days. A file dated
                        // exactly 31 days earlier is kept.
                        if (matcher.matches()) {
                            // CSVファイルの出力日を取得
                            LocalDate date = LocalDate.parse(matcher.group(1));
                            // 指定日数以前のCSVファイルを削除
                            return CSV_NOT_DELETE_MIN_DATE.isAfter(date);
                        }
                        return false;
                    })
                    .forEach(path -> {
                        try {
                            Files.delete(path);
                        } catch (Exception ex) {}
                    });
        } catch (Exception e) {}
    }
}
