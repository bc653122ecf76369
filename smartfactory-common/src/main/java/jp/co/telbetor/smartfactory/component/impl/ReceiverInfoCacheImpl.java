package jp.co.telbetor.smartfactory.component.impl;

import java.io.IOException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.annotation.PostConstruct;

import jp.co.telbetor.smartfactory.component.ReceiverInfoCache;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class ReceiverInfoCacheImpl
        implements ReceiverInfoCache {
    /** ロガー */
    private static Logger logger = LoggerFactory.getLogger(ReceiverInfoCacheImpl.class);
    /** MACアドレスファイル名 */
    private static final String MAC_FILE_NM = "ixacs_receiver_mac.info";

    /** MACアドレス */
    private String macAddress = null;

    /** 受信機情報保持ディレクトリ */
    @Value("${sys.receiver.info.dir}")
    private String receiverInfoDir;

    /**
     * 初期化。
     */
    @PostConstruct
    public void init() {

        // A MAC address saved in the file takes precedence over scanning the interfaces, which
        // keeps the value stable across restarts.
        this.macAddress = getMacAddressFromFile();

        if (StringUtils.isNotEmpty(this.macAddress)) {
            logger.info("(init) MAC address : {}", this.macAddress);
            return;
        }

        try {
            Enumeration<NetworkInterface> nics = NetworkInterface.getNetworkInterfaces();
            while (nics.hasMoreElements()) {
                NetworkInterface nic = nics.nextElement();
                if (nic == null) {
                    continue;
                }

                // Only the first interface that is up, non-loopback, non-point-to-point and
                // non-virtual is used. It must also have a 6-byte hardware address and at least
                // one address, and its display name must not contain "Virtual".
                if (!nic.isUp() || nic.isLoopback() || nic.isPointToPoint() || nic.isVirtual()
                        || nic.getHardwareAddress() == null || nic.getHardwareAddress().length != 6
                        || nic.getInterfaceAddresses().isEmpty() || nic.getDisplayName().indexOf("Virtual") >= 0) {
                    continue;
                }

                byte[] hwAddress = nic.getHardwareAddress();
                StringBuilder sb = new StringBuilder();
                for (byte segment : hwAddress) {
                    // Each byte becomes two uppercase hex digits with no separators. For example,
                    // bytes 00 1A 2B 3C 4D 5E give "001A2B3C4D5E".
                    sb.append(String.format("%02X", segment));
                }

                this.macAddress = sb.toString();
                logger.info("(init) MAC address : {}", this.macAddress);
                saveMacAddresToFile();
                break;
            }
        } catch (SocketException e) {
            // If no interface qualifies or the lookup fails, macAddress stays null or empty.
            logger.warn("(init) an exception has occurred.", e);
        }
    }

    /**
     * MACアドレスを取得する。
     * 
     * @return MACアドレス
     */
    @Override
    public String getMacAddress() {

        // While the address is null or empty, every call repeats the file read and interface scan.
        if (StringUtils.isEmpty(macAddress)) {
            init();
        }

        return this.macAddress;
    }

    /**
     * ファイルからMACアドレスを取得する。
     * 
     * @return MACアドレス
     */
    private String getMacAddressFromFile() {

        try {
            Path targetFile = Paths.get(this.receiverInfoDir, MAC_FILE_NM);
            // A missing file, a non-regular file or an empty file all yield null. Only the first
            // line is used.
            if (Files.notExists(targetFile)) {
                return null;
            }

            if (!Files.isRegularFile(targetFile)) {
                return null;
            }

            List<String> lines = Files.readAllLines(targetFile, Charset.forName("UTF-8"));
            if (lines.isEmpty()) {
                return null;
            }

            return lines.get(0);
        } catch (IOException e) {
            logger.warn("(getMacAddressFromFile) an exception has occurred.", e);
            return null;
        }
    }

    /**
     * MACアドレスをファイルに保存する。
     */
    private void saveMacAddresToFile() {

        try {
            // createDirectory makes only the last level of the path, so the parent must already
            // exist.
            Path dir = Paths.get(this.receiverInfoDir);
            if (Files.notExists(dir)) {
                Files.createDirectory(dir);
            }
            // A non-directory that sits at the directory path is deleted and replaced by a
            // directory.
            if (!Files.isDirectory(dir)) {
                Files.delete(dir);
                Files.createDirectory(dir);
            }
            Path targetFile = Paths.get(this.receiverInfoDir, MAC_FILE_NM);
            // Deletes the old file first, so the new file holds only the current address.
            if (Files.exists(targetFile)) {
                Files.delete(targetFile);
            }

            Files.write(targetFile, Collections.singletonList(this.macAddress), Charset.forName("UTF-8"));
        } catch (IOException e) {
            // A failed save is only logged. The address is still kept in memory.
            logger.warn("(saveMacAddresToFile) an exception has occurred.", e);
        }
    }
}
