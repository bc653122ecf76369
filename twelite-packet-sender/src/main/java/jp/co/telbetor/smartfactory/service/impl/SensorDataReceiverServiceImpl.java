package jp.co.telbetor.smartfactory.service.impl;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
import com.fazecast.jSerialComm.SerialPortEvent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.annotation.PreDestroy;

import jp.co.telbetor.smartfactory.bean.dto.HttpRequestInfo;
import jp.co.telbetor.smartfactory.bean.dto.PacketBean;
import jp.co.telbetor.smartfactory.component.PacketDataBroker;
import jp.co.telbetor.smartfactory.enums.PacketFormatType;
import jp.co.telbetor.smartfactory.service.SensorDataReceiverService;
import jp.co.telbetor.smartfactory.utils.HttpClientUtil;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * TWELITE パケット受信サービス.
 * <p>
 * 設定でポートが追加されたならフィルタ処理を追加
 * </p>
 */
@Service
public class SensorDataReceiverServiceImpl implements SensorDataReceiverService {

    private static Logger logger = LoggerFactory.getLogger(SensorDataReceiverServiceImpl.class);

    /** シリアルポートの説明(これが直接指定された場合はモノスティック) */
    private static final String DESCRIPTION_MONOSTICK = "MONOSTICK";

    /** 受信時返信コマンド文字列 */
    private static final String REPLY_COMMAND = "7803012C0800FF";

    /** パケット開始文字列 */
    private static final String PACKET_START_CHAR = ":";

    /** パケット終端文字列 */
    private static final String PACKET_END_CHAR = "\r\n";

    /** 受信時返信文字列 */
    private static final String REPLY_STRING;

    static {
        // 文字列の組み立て
        String tmpCheckSum = Integer.toHexString(createCheckSum(REPLY_COMMAND));
        // Integer.toHexString gives lowercase digits with no leading zero.
        REPLY_STRING = PACKET_START_CHAR + REPLY_COMMAND + tmpCheckSum + PACKET_END_CHAR;
    }

    @Autowired
    private PacketDataBroker broker;

    /** シリアルポート */
    @Value("${sys.twelite.serial.port}")
    private String portDescriptor;

    /** ボーレート */
    @Value("${sys.twelite.serial.bps}")
    private int serialBps;

    /** 起動ポート */
    @Value("${server.port}")
    private int appPort;

    /** 受信時返信フラグ */
    @Value("${sys.reply.send}")
    private boolean needReply;

    /** 受信時返信間隔(ミリ秒) */
    @Value("${sys.reply.interval}")
    private long replyInterval;

    @Override
    public void receiveSensorData() throws Exception {
        SerialPort comPort = null;
        try {
            // COMポートの取得
            comPort = this.getCommPort();
            // When no port matches, the app calls its own shutdown endpoint and then returns.
            if (comPort == null) {
                // シャットダウンを要求
                HttpRequestInfo requestInfo = new HttpRequestInfo(HttpRequestInfo.HttpRequestMethod.GET, "http://localhost:" + appPort + "/packet-sender/shutdown");
                HttpClientUtil.execRequest(requestInfo);
                return;
            }
            // COMポートのオープン
            boolean open = comPort.openPort();
            if (!open) {
                return;
            }
            // シリアルデータの取得
            BufferedReader reader = new BufferedReader(new InputStreamReader(comPort.getInputStream()));
            // The listener runs on the serial library's event thread, while this thread stays in
            // the reply loop below.
            comPort.addDataListener(new SerialPortDataListener() {

                @Override
                public int getListeningEvents() {
                    return SerialPort.LISTENING_EVENT_DATA_AVAILABLE;
                }

                @Override
                public void serialEvent(SerialPortEvent event) {
                    // 停止中または受信以外のイベントの場合は処理を終了
                    if (broker.isStopping()) {
                        return;
                    }
                    if (event.getEventType() != SerialPort.LISTENING_EVENT_DATA_AVAILABLE) {
                        return;
                    }
                    String buffer = null;
                    try {
                        // 現メッセージが存在しなければ終了
                        while (reader.ready() && !broker.isStopping()) {
                            buffer = reader.readLine();
                            if (logger.isDebugEnabled()) {
                                logger.debug("(serialEvent) received : [{}]", buffer);
                            }
                            if (StringUtils.isEmpty(buffer)) {
                                buffer = null;
                                continue; // 無視
                            }
                            // パケット情報のセット
                            PacketBean bean = new PacketBean();
                            bean.setSignalTime(String.valueOf(System.currentTimeMillis()));
                            bean.setFormatType(PacketFormatType.TWE_LITE.getCode());
                            // Drops the first character, which is expected to be the ':' packet
                            // start. Blank lines are skipped above, so the line has at least one
                            // character here.
                            bean.setPacket(buffer.substring(1));
                            broker.offer(bean);
                            buffer = null;
                        }
                    } catch (IOException e) {
                        logger.error("(serialEvent) an exception has occurred.[" + buffer + "]", e);
                    }
                }
            });
            // 返信
            while (!broker.isStopping()) {
                if (needReply) {
                    Thread.sleep(replyInterval);
                    // The string is ASCII, so its length equals the byte count.
                    comPort.writeBytes(REPLY_STRING.getBytes(), REPLY_STRING.length());
                }
            }

        } finally {
            if (comPort != null && comPort.isOpen()) {
                comPort.closePort();
            }
        }
    }

    /**
     * 破棄
     */
    @PreDestroy
    public void predestroy() {
        logger.info("{} destroyed.", SensorDataReceiverServiceImpl.class.getName());
    }

    /**
     * シリアルポートを取得
     * @return シリアルポート
     */
    private SerialPort getCommPort() {
        logger.info("(getCommPort) setting port ID:" + portDescriptor);
        logger.info("(getCommPort) baudrate[bps]:" + serialBps);
        // ポート取得
        SerialPort[] ports = SerialPort.getCommPorts();
        if (ports == null || ports.length == 0) {
            return null;
        }
        SerialPort comPort = null;
        // 接続されているシリアルポートを取得
        for (SerialPort port : ports) {
            // ポート情報の出力
            logger.info("=========================================================");
            logger.info("SystemPortName[{}]", port.getSystemPortName());
            logger.info("DescriptivePortName[{}]", port.getDescriptivePortName());
            logger.info("PortDescription[{}]", port.getPortDescription());
            // An empty setting or "MONOSTICK" selects by port description. Any other value must
            // equal the system port name exactly. The first match wins.
            if (StringUtils.isEmpty(portDescriptor) || DESCRIPTION_MONOSTICK.equals(portDescriptor)) {
                // 監視対象のポートを判別
                if (DESCRIPTION_MONOSTICK.equals(port.getPortDescription())) {
                    comPort = port;
                    break;
                }
            } else if (port.getSystemPortName().equals(portDescriptor)) {
                comPort = port;
                break;
            }
        }
        if (comPort == null) {
            logger.info("(getCommPort) Opening the port failed.");
            return null;
        }
        logger.info("(getCommPort) port ID:" + comPort.getSystemPortName());
        // ポートパラメータの設定
        comPort.setComPortParameters(serialBps,
            Byte.SIZE,
            SerialPort.ONE_STOP_BIT,
            SerialPort.NO_PARITY);
        // Semi-blocking with timeout 0 makes reads wait until at least one byte arrives.
        comPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING,
            0,
            0);
        return comPort;
    }

    /**
     * チェックサムを作成
     *
     * @param data 文字列
     * @return チェックサム
     */
    private static int createCheckSum(String data) {

        // The input must be an even number of hex digits, read as byte pairs; with an odd length
        // the last pair throws.
        String[] ary = data.split("");
        int body = 0;
        for (int i = 0; i < ary.length; i += 2) {
            body += Integer.decode("0x" + ary[i] + ary[i + 1]);
        }

        // Takes the two's complement of the low byte of the byte sum. For "7803012C0800FF" the
        // bytes add up to 431, the low byte is 0xAF, and the result is 0x51, so REPLY_STRING ends
        // in "51\r\n".
        body &= 0xFF;
        body = (~body) + 1;
        return body & 0xFF;
    }

}
