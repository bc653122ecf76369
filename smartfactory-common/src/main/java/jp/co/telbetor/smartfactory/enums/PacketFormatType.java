package jp.co.telbetor.smartfactory.enums;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Packet formats keyed by wire code; sensorFormat separates sensor readings from the receiver
 * heartbeat.
 */
public enum PacketFormatType implements CodePropertyKeyEnum<PacketFormatType> {

    /** Twe-Liteからのデータ */
    TWE_LITE("1", "PacketFormatType.TWE_LITE", true),

    /** Bluetoothによる通信データ*/
    BLUETOOTH("2", "PacketFormatType.BLUETOOTH", true),

    /** 受信機の心拍フォーマット */
    RECEIVER_HEARTBEAT("5", "PacketFormatType.RECEIVER_HEARTBEAT", false),
    ;

    private String code;

    private String propKey;

    private boolean sensorFormat;

    private PacketFormatType(String code, String propKey, boolean sensorFormat) {
        this.code = code;
        this.propKey = propKey;
        this.sensorFormat = sensorFormat;
    }

    @Override
    public String getCode() {
        return code;
    }

    @Override
    public String getPropKey() {
        return propKey;
    }

    public boolean isSensorFormat() {
        return sensorFormat;
    }

    public static PacketFormatType getByCode(String code) {
        return CodePropertyKeyEnum.getByCode(PacketFormatType.class, code);
    }

    public static List<String> getCodeList() {
        return CodePropertyKeyEnum.getCodeList(PacketFormatType.class);
    }

    /**
     * Builds a new set on each call, in declaration order, so callers may modify it; currently
     * TWE_LITE and BLUETOOTH.
     */
    public static Set<PacketFormatType> getSensorFormatTypes() {
        Set<PacketFormatType> rtnVal = new LinkedHashSet<>();
        for (PacketFormatType tmp : PacketFormatType.values()) {
            if (tmp.isSensorFormat()) {
                rtnVal.add(tmp);
            }
        }
        return rtnVal;
    }
}
