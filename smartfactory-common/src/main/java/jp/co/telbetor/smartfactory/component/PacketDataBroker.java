package jp.co.telbetor.smartfactory.component;

import jp.co.telbetor.smartfactory.bean.dto.PacketBean;

/**
 * Hands received packets to consumers. poll does not block and returns null when nothing is held,
 * and consumers check isStopping to end.
 */
public interface PacketDataBroker {

    /**
     * パケットデータを追加する。
     * 
     * @param packet パケットデータ
     */
    public void offer(PacketBean packet);

    /**
     * パケットデータを取得する。
     * 該当なしの場合「null」が返る。
     * 
     * @return パケットデータ
     */
    public PacketBean poll();

    /**
     * 取得を中止しているか取得する。
     * 
     * @return 取得を中止している場合はtrue
     */
    public boolean isStopping();

    /**
     * パケットデータの取得を中止し終了する場合に「true」を設定する。
     * 
     * @param stopping trueの場合は終了
     */
    public void setStopping(boolean stopping);

    /**
     * 保持データのサイズを取得する。
     * 
     * @return 保持データのサイズ
     */
    public int size();

    /**
     * 受信した最後のパケットデータ時刻（ミリ秒）を取得する。
     * 
     * @return 受信した最後のパケットデータ時刻（ミリ秒）
     */
    public long getLastReceiveTimeMs();
}
