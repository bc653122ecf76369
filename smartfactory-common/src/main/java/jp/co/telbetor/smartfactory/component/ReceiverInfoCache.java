package jp.co.telbetor.smartfactory.component;

/**
 * 受信機情報キャッシュインターフェース。
 */
public interface ReceiverInfoCache {

    /**
     * MACアドレスを取得する。
     * 
     * @return MACアドレス
     */
    public String getMacAddress();
}
