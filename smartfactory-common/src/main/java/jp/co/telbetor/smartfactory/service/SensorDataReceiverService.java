package jp.co.telbetor.smartfactory.service;

/**
 * Receiving job called on a fixed delay by PacketSenderController.
 */
public interface SensorDataReceiverService {

    void receiveSensorData() throws Exception;
}
