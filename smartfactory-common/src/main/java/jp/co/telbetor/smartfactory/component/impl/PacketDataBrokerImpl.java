package jp.co.telbetor.smartfactory.component.impl;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.annotation.PreDestroy;

import jp.co.telbetor.smartfactory.bean.dto.PacketBean;
import jp.co.telbetor.smartfactory.component.PacketDataBroker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class PacketDataBrokerImpl
        implements PacketDataBroker {
    private static Logger logger = LoggerFactory.getLogger(PacketDataBrokerImpl.class);
    private static Logger dataLogger = LoggerFactory.getLogger("SENSOR_DATA");

    /** パケットデータ */
    private final BlockingQueue<PacketBean> queue = new LinkedBlockingQueue<>();
    /** 終了 (read by the receiving threads, so its change must be seen at once) */
    private volatile boolean stopping = false;
    /** 受信した最後のデータ時刻（ミリ秒） */
    private long lastReceiveTimeMs;

    @Override
    public void offer(PacketBean bean) {

        // Null beans are ignored. Once stopping is set, every later packet is dropped without
        // logging.
        if (bean == null || stopping) {
            return;
        }

        // Writes one data log line per packet as "signalTime,formatType,packet", e.g.
        // "1000,1,ABCD". This happens before the packet is queued.
        StringBuilder sb = new StringBuilder();
        sb.append(bean.getSignalTime());
        sb.append(","); // カンマ
        sb.append(bean.getFormatType());
        sb.append(","); // カンマ
        sb.append(bean.getPacket());
        dataLogger.info(sb.toString());

        // The queue has no capacity limit, so offer always accepts the packet.
        this.queue.offer(bean);
        long receiveTime = Long.parseLong(bean.getSignalTime());
        // Only a later signal time moves the value forward, so packets arriving out of order never
        // move it back.
        if (lastReceiveTimeMs < receiveTime) {
            lastReceiveTimeMs = receiveTime;
        }
    }

    @Override
    public PacketBean poll() {
        // Does not block. Returns null when the queue is empty.
        return this.queue.poll();
    }

    @Override
    public boolean isStopping() {
        return stopping;
    }

    @Override
    public void setStopping(boolean stopping) {
        this.stopping = stopping;
    }

    @Override
    public int size() {
        return this.queue.size();
    }

    @Override
    public long getLastReceiveTimeMs() {
        return lastReceiveTimeMs;
    }

    /**
     * 事後処理。
     */
    @PreDestroy
    public void predestroy() {
        logger.info("{} destroyed.", PacketDataBroker.class.getName());
    }
}
