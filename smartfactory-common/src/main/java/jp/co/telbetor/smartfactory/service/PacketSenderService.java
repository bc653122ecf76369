package jp.co.telbetor.smartfactory.service;

/**
 * Jobs called by PacketSenderController, which logs any exception they throw.
 */
public interface PacketSenderService {

    void sendSensorData() throws Exception;

    void sendHeartBeat() throws Exception;

    void sendOldSensorData() throws Exception;

    void checkLastReceiveTime() throws Exception;

}
