package jp.co.telbetor.smartfactory.bean.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import jp.co.telbetor.smartfactory.bean.BeanBase;

/**
 * データ送信（パケット）用のJavaBeanクラス。
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PacketBean extends BeanBase {

	/** 受信機MACアドレス */
	private String receiverMac;
	/** パケット文字列（HEX） */
	private String packet;
	/** 発信機の信号受信時刻 */
	private String signalTime;
	/** 受信形式(1:64bit想定, 2:96bit想定) */
	private String formatType;

	public String getReceiverMac() {
		return receiverMac;
	}
	public void setReceiverMac(String receiverMac) {
		this.receiverMac = receiverMac;
	}
	public String getPacket() {
		return packet;
	}
	public void setPacket(String packet) {
		this.packet = packet;
	}
	/**
	 * The broker parses signalTime as a decimal count of milliseconds.
	 */
	public String getSignalTime() {
		return signalTime;
	}
	public void setSignalTime(String signalTime) {
		this.signalTime = signalTime;
	}
	public String getFormatType() {
		return formatType;
	}
	public void setFormatType(String formatType) {
		this.formatType = formatType;
	}
}
