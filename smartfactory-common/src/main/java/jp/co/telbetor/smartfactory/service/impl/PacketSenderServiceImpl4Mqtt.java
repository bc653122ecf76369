package jp.co.telbetor.smartfactory.service.impl;

import java.util.List;

import jp.co.telbetor.smartfactory.bean.dto.PacketBean;
import jp.co.telbetor.smartfactory.service.PacketSenderServiceBase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

@Service
@Profile(value = {"mqtt"})
public class PacketSenderServiceImpl4Mqtt extends PacketSenderServiceBase {

	private static Logger logger = LoggerFactory.getLogger(PacketSenderServiceImpl4Mqtt.class);

	// Always reports failure, so under the "mqtt" profile nothing is sent and every send is
	// treated as failed.
	@Override
	protected boolean executeSend(List<PacketBean> packets) {
		return false;
	}

}
