package jp.co.telbetor.smartfactory.component.impl;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.test.util.ReflectionTestUtils;

class ReceiverInfoCacheImplTest {

    @TempDir
    Path dir;

    @Test
    void macFromFileWinsElseTheFoundMacIsSaved() throws Exception {
        Path file = dir.resolve("ixacs_receiver_mac.info");
        ReceiverInfoCacheImpl found = new ReceiverInfoCacheImpl();
        ReflectionTestUtils.setField(found, "receiverInfoDir", dir.toString());
        found.init();
        assertThat(found.getMacAddress()).matches("[0-9A-F]{12}");
        assertThat(Files.readAllLines(file)).containsExactly(found.getMacAddress());

        Files.writeString(file, "AABBCCDDEEFF\n");
        ReceiverInfoCacheImpl saved = new ReceiverInfoCacheImpl();
        ReflectionTestUtils.setField(saved, "receiverInfoDir", dir.toString());
        saved.init();
        assertThat(saved.getMacAddress()).isEqualTo("AABBCCDDEEFF");
    }
}
