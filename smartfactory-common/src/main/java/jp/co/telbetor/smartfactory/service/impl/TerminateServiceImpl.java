package jp.co.telbetor.smartfactory.service.impl;

import jp.co.telbetor.smartfactory.component.PacketDataBroker;
import jp.co.telbetor.smartfactory.service.TerminateService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.stereotype.Service;

@Service
public class TerminateServiceImpl implements TerminateService{

	private static final Logger logger = LoggerFactory.getLogger(TerminateServiceImpl.class);

	@Autowired
	private ThreadPoolTaskScheduler taskScheduler;
	@Autowired
	private ConfigurableApplicationContext context;
	@Autowired
	private PacketDataBroker broker;

	/**
	 * Runs asynchronously, so the caller returns before the delay and the exit below.
	 */
	@Async
	@Override
	public void shutdown() {
		// Sets the stopping flag first, then waits 2 s before the scheduler and context are
		// stopped.
		broker.setStopping(true);
		try {
			Thread.sleep(2000);
		} catch (InterruptedException e) {
			logger.warn("", e);
		}
		taskScheduler.shutdown();
		context.close();
		logger.info("execute shutdown \u2606\u2606\u2606\u2606\u2606\u2606\u2606\u2606\u2606\u2606\u2606\u2606\u2606\u2606\u2606\u2606\u2606\u2606\u2606\u2606\u2606\u2606\u2606");
		// Ends the JVM even if other non-daemon threads are still running.
		System.exit(0);
	}
}
