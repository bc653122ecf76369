package jp.co.telbetor.smartfactory.service;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Stream;

import javax.annotation.PreDestroy;

import jp.co.telbetor.smartfactory.bean.dto.HttpRequestInfo;
import jp.co.telbetor.smartfactory.bean.dto.PacketBean;
import jp.co.telbetor.smartfactory.component.PacketDataBroker;
import jp.co.telbetor.smartfactory.component.ReceiverInfoCache;
import jp.co.telbetor.smartfactory.constants.SmartFactoryConstants;
import jp.co.telbetor.smartfactory.enums.PacketFormatType;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

/**
 * Buffers, sends, spills to CSV and replays packets; subclasses supply only executeSend.
 */
public abstract class PacketSenderServiceBase implements PacketSenderService {

    private static Logger logger = LoggerFactory.getLogger(PacketSenderServiceBase.class);

    /**
     * Only rolled files named like could_not_sent.NNNN-NN-NN-NN.csv are replayed; other files in
     * the directory are ignored.
     */
    private static final String COULD_NOT_SENT_CSV_PATTERN = "could_not_sent\\.[0-9]{4}-[0-9]{2}-[0-9]{2}-[0-9]{2}.csv";
    /**
     * Evacuated packets are written through this logger, one CSV line each, not to a file opened
     * here.
     */
    private static Logger dataLogger = LoggerFactory.getLogger("COULD_NOT_SENT");

    @Autowired
    private PacketDataBroker broker;

    @Autowired
    private ReceiverInfoCache receiverInfo;

    @Value("${sys.packet.sender.cnt.on.memory}")
    private int packetCntOnMemory;

    @Value("${sys.csv.dir}")
    private String csvDirPath;

    @Value("${sys.interval.checker.alert.threadhold}")
    private long alertTh;

    @Value("${sys.interval.checker.alert.url}")
    private String alertUrl;

    @Value("${sys.basic.user:}")
    private String basicUser;

    @Value("${sys.basic.passwd:}")
    private String basicPassword;

    @Value("${sys.proxy.uri:}")
    private String proxyUri;

    @Value("${sys.proxy.user:}")
    private String proxyUser;

    @Value("${sys.proxy.passwd:}")
    private String proxyPasswd;

    /**
     * Packets taken from the broker but not yet sent; kept after a failed send so the next run
     * retries them.
     */
    private List<PacketBean> targetList = new ArrayList<>();

    /**
     * Consecutive failed sends; selects the back-off in sleep().
     */
    private int errorCnt = 0;

    @Value("${sys.reboot.file.path:}")
    private String rebootFilePath;

    @Value("${sys.connect.timeoutms}")
    private Integer connectionTimeoutMS;

    @Value("${sys.read.timeoutms}")
    private Integer readTimeoutMS;

    @Override
    public void sendSensorData() throws Exception {
        int removeCnt = 0;
        // With nothing new in the broker, packets kept from a failed send wait until new data
        // arrives.
        if (broker.size() == 0) {
            return;
        }
        // Trims the broker to packetCntOnMemory, spilling what poll() returns first; 1200 queued
        // with a limit of 1000 moves 200 to CSV.
        while (packetCntOnMemory < broker.size()) {
            PacketBean bean = null;
            if ((bean = broker.poll()) != null) {
                evacuate2Csv(bean);
                removeCnt++;
            }
        }
        if (removeCnt > 0) {
            logger.warn("(sendSensorData) evacuate {} packets from memory to CSV files.", removeCnt);
        }
        PacketBean bean = null;
        logger.debug("(sendSensorData) broker data num is {}", broker.size());
        while ((bean = broker.poll()) != null) {
            bean.setReceiverMac(receiverInfo.getMacAddress());
            targetList.add(bean);
        }
        logger.debug("(sendSensorData) targetList data num is {}", targetList.size());
        if (targetList.isEmpty()) {
            return;
        }
        // On failure keep the list, spill anything over the memory limit, then back off; errorCnt
        // resets only on success.
        if (!executeSend(targetList)) {
            errorCnt++;
            evacuationData();
            sleep();
        } else {
            targetList.clear();
            errorCnt = 0;
        }
    }

    @Override
    public void checkLastReceiveTime() throws Exception {
        long now = System.currentTimeMillis();
        long receiveTime = broker.getLastReceiveTimeMs();
        // E.g. last receive at 1000 ms and alertTh 600000 triggers once now exceeds 601000. The
        // script is started without waiting for it or reading its output.
        if (receiveTime + alertTh < now) {
            if (!rebootFilePath.isEmpty() && Files.isExecutable(Paths.get(rebootFilePath))) {
                logger.warn("packet-sender will reboot OS due to the alertTh has elapsed since last receive time.");
                ProcessBuilder pb = new ProcessBuilder(rebootFilePath);
                pb.start();
            } else {
                logger.info("packet-sender could't reboot OS due to no such file path");
            }
        }
    }

    private void evacuationData() {
        logger.info("(evacuationData) There are {} packets on memory.", targetList.size());
        int removeCnt = 0;
        // Removes from the front, so the earliest packets go to CSV and the newest stay for the
        // next retry.
        while (targetList.size() > packetCntOnMemory) {
            PacketBean bean = targetList.remove(0);
            evacuate2Csv(bean);
            removeCnt++;
        }
        if (removeCnt > 0) {
            logger.warn("(evacuationData) evacuate {} packets from memory to CSV files.", removeCnt);
        }
    }

    protected abstract boolean executeSend(List<PacketBean> packets);

    @Override
    public void sendHeartBeat() throws Exception {
        // Heartbeat payload is the receiver MAC; signal time is epoch milliseconds as a string.
        PacketBean bean = new PacketBean();
        bean.setPacket(receiverInfo.getMacAddress());
        bean.setFormatType(PacketFormatType.RECEIVER_HEARTBEAT.getCode());
        bean.setSignalTime(String.valueOf(new Date().getTime()));
        bean.setReceiverMac(receiverInfo.getMacAddress());
        if (executeSend(Collections.singletonList(bean))) {
            logger.warn("(sendHeartBeat) Sending receiver's heartbeat succeeded.");
        } else {
            logger.warn("(sendHeartBeat) Sending receiver's heartbeat failed.");
        }
    }


    @Override
    public void sendOldSensorData() throws Exception {
        // Empty lines like this one are skipped when the files are read back.
        dataLogger.info("");
        List<Path> fileList = getCouldNotSentCsvList();
        for (Path path : fileList) {
            if (broker.isStopping()) {return;}
            if (logger.isDebugEnabled()) {logger.debug("(sendOldSensorData) Send {} packets again.", path);}
            List<PacketBean> sendList = new ArrayList<>();
            List<String> lines = Files.readAllLines(path, Charset.forName("UTF-8"));
            boolean sendOK = true;
            while (!lines.isEmpty()) {
                String line = lines.remove(0);
                if (broker.isStopping()) {return;}
                if (StringUtils.isEmpty(line)) {continue;}
                PacketBean bean = csvLine2PacketBean(line);
                if (bean != null) {
                    sendList.add(bean);
                }
                // Batches of 10; after each success the file is rewritten with only the unread
                // lines, so a crash resends at most one batch.
                if (10 > sendList.size()) {
                    continue;
                }
                if (executeSend(sendList)) {
                    sendList.clear();
                    Files.write(path, lines, Charset.forName("UTF-8"));
                    Thread.sleep(1000);
                } else {
                    // The block below retries this failed batch once; a second failure stops all
                    // remaining files for this run.
                    sendOK = false;
                    break;
                }
            }
            // Sends the last partial batch, or retries one that just failed.
            if (!sendList.isEmpty()) {
                if (executeSend(sendList)) {
                    sendList.clear();
                    Files.write(path, lines, Charset.forName("UTF-8"));
                    Thread.sleep(1000);
                } else {
                    sendOK = false;
                    return;
                }
            }
            // Deleted only when every batch succeeded first time; otherwise it stays with the
            // lines not yet sent.
            if (sendOK) {Files.delete(path);}
        }
    }

    /**
     * On shutdown everything in memory, broker and targetList alike, goes to CSV regardless of the
     * limit, for later replay.
     */
    @PreDestroy
    public void predestroy() {
        while (true) {
            PacketBean bean = null;
            if ((bean = broker.poll()) != null) {
                targetList.add(bean);
            } else {
                break;
            }
        }
        logger.info("(predestroy) There are {} packets on memory.", targetList.size());
        int cnt = 0;
        for (PacketBean bean : targetList) {
            evacuate2Csv(bean);
            cnt++;
        }
        if (cnt > 0) {
            logger.info("(predestroy) evacuate {} packets from memory to CSV files.", cnt);
        }
    }

    /**
     * Unset properties arrive as empty strings through the ':' defaults.
     */
    protected void setBasicAuthInfo(HttpRequestInfo requestInfo) {
        if (requestInfo == null) {throw new IllegalArgumentException();}
        requestInfo.setBasicAuthUser(basicUser);
        requestInfo.setBasicAuthPasswd(basicPassword);
    }

    protected void setTimeoutInfo(HttpRequestInfo requestInfo) {
        if (requestInfo == null) {throw new IllegalArgumentException();}
        requestInfo.setConnectionTimeout(connectionTimeoutMS);
        requestInfo.setReadTimeout(readTimeoutMS);
    }

    protected void setProxyInfo(HttpRequestInfo requestInfo) {
        if (requestInfo == null) {throw new IllegalArgumentException();}
        requestInfo.setProxyUri(proxyUri);
        requestInfo.setProxyUser(proxyUser);
        requestInfo.setProxyPasswd(proxyPasswd);
    }

    /**
     * 10 s for the first five consecutive failures, 60 s from the sixth.
     */
    private void sleep() {
        long interval = 0;
        if (errorCnt > 5) {
            interval = 60 * 1000;
        } else {
            interval = 10 * 1000;
        }
        try {
            Thread.sleep(interval);
        } catch (InterruptedException e) {
            logger.debug("(sleep) There was an interruption during sleep.{}", e.getMessage());
        }
    }

    /**
     * Empty when the directory is missing, is not a directory, or cannot be listed; Files.list
     * gives no order, so files are not necessarily replayed oldest first.
     */
    private List<Path> getCouldNotSentCsvList() {
        List<Path> rtnList = new ArrayList<>();
        Path targetDir = new File(csvDirPath).toPath();
        if (Files.notExists(targetDir)) {
            logger.warn("(getCouldNotSentCsvList) {} does not exist.", targetDir.toString());
            return rtnList;
        }
        if (!Files.isDirectory(targetDir)) {
            logger.warn("(getCouldNotSentCsvList) {} is not directory.", targetDir.toString());
            return rtnList;
        }
        try (Stream<Path> stream = Files.list(targetDir)) {
            // Symbolic links are excluded.
            stream.filter(path -> Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS))
                    .filter(path -> path.getFileName()
                            .toString()
                            .matches(COULD_NOT_SENT_CSV_PATTERN))
                    .forEach(rtnList::add);
        } catch (IOException e) {
            logger.warn("(getCouldNotSentCsvList) an exception has occurred.", e);
        }
        return rtnList;
    }

    /**
     * Writes signalTime,formatType,packet unquoted; the packet may itself contain commas, and a
     * null field is written as "null".
     */
    private void evacuate2Csv(PacketBean bean) {
        StringBuilder sb = new StringBuilder();
        sb.append(bean.getSignalTime());
        sb.append(SmartFactoryConstants.STR_COMMA);
        sb.append(bean.getFormatType());
        sb.append(SmartFactoryConstants.STR_COMMA);
        sb.append(bean.getPacket());
        dataLogger.info(sb.toString());
    }

    /**
     * MAC is the current receiver's, not the one at capture. split drops trailing empty columns:
     * "t,1," yields an empty packet and "t,1,a,," yields packet "a"; one column returns null.
     */
    private PacketBean csvLine2PacketBean(String line) {
        PacketBean bean = new PacketBean();
        bean.setReceiverMac(receiverInfo.getMacAddress());
        String[] datas = line.split(SmartFactoryConstants.STR_COMMA);
        if (datas.length == 2) {
            bean.setSignalTime(datas[0]);
            bean.setFormatType(datas[1]);
            bean.setPacket(SmartFactoryConstants.STR_EMPTY);
        } else if (datas.length == 3) {
            bean.setSignalTime(datas[0]);
            bean.setFormatType(datas[1]);
            bean.setPacket(datas[2]);
        } else if (datas.length > 3) {
            bean.setSignalTime(datas[0]);
            bean.setFormatType(datas[1]);
            // the packet itself contains commas, so rejoin the remaining columns
            StringBuilder sb = new StringBuilder(datas[2]);
            for (int i = 3; i < datas.length; i++) {
                sb.append(SmartFactoryConstants.STR_COMMA).append(datas[i]);
            }
            bean.setPacket(sb.toString());
        } else {
            return null;
        }
        return bean;
    }
}
