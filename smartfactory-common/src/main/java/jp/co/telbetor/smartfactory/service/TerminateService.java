package jp.co.telbetor.smartfactory.service;

/**
 * Contract for a single shutdown operation.
 */
public interface TerminateService {

    void shutdown();
}
