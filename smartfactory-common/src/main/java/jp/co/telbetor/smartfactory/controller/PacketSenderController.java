package jp.co.telbetor.smartfactory.controller;

import jp.co.telbetor.smartfactory.service.PacketSenderService;
import jp.co.telbetor.smartfactory.service.SensorDataReceiverService;
import jp.co.telbetor.smartfactory.service.TerminateService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Drives the receive and send jobs on timers set by sys.* properties; with a fixed delay, each run
 * of a job starts only after its previous run ends.
 */
@Controller
public class PacketSenderController {

    private static final Logger logger = LoggerFactory.getLogger(PacketSenderController.class);

    @Autowired
    private SensorDataReceiverService receiveService;

    @Autowired
    private PacketSenderService sendService;

    @Autowired
    private TerminateService terminateService;

    @Scheduled(initialDelayString = "${sys.sensor.receiver.initial.delay}", fixedDelayString = "${sys.sensor.receiver.fixed.delay}")
    public void receiveSensorData() throws Exception {
        // Each job logs its own exception with the job name; the next run still follows after the
        // fixed delay.
        try {
            receiveService.receiveSensorData();
        } catch (Exception e) {
            logger.error("(receiveSensorData) an exception has occurred.", e);
        }
    }

    @Scheduled(initialDelayString = "${sys.packet.sender.initial.delay}", fixedDelayString = "${sys.packet.sender.fixed.delay}")
    public void sendPacket() {
        try {
            sendService.sendSensorData();
        } catch (Exception e) {
            logger.error("(sendPacket) an exception has occurred.", e);
        }
    }

    @Scheduled(initialDelayString = "${sys.hb.sender.initial.delay}", fixedDelayString = "${sys.hb.sender.fixed.delay}")
    public void sendHeartBeat() {
        try {
            sendService.sendHeartBeat();
        } catch (Exception e) {
            logger.error("(sendHeartBeat) an exception has occurred.", e);
        }
    }

    @Scheduled(initialDelayString = "${sys.old.data.sender.initial.delay}", fixedDelayString = "${sys.old.data.sender.fixed.delay}")
    public void sendOldPacket() {
        try {
            sendService.sendOldSensorData();
        } catch (Exception e) {
            logger.error("(sendOldPacket) an exception has occurred.", e);
        }
    }

    /**
     * Triggers the check that may reboot the OS when no data has arrived for too long.
     */
    @Scheduled(initialDelayString = "${sys.interval.checker.initial.delay}", fixedDelayString = "${sys.interval.checker.fixed.delay}")
    public void checkInterval() {
        try {
            sendService.checkLastReceiveTime();
        } catch (Exception e) {
            logger.error("(checkInterval) an exception has occurred.", e);
        }
    }

    /**
     * Stops the application; the shutdown runs asynchronously, so the request is answered at once.
     */
    @GetMapping("/packet-sender/shutdown")
    @ResponseBody
    public void shutdown() {
        terminateService.shutdown();
    }

}
