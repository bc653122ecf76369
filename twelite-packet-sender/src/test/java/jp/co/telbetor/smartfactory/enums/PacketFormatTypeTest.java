package jp.co.telbetor.smartfactory.enums;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;

class PacketFormatTypeTest {

    @Test
    void codeLookups() {
        assertThat(PacketFormatType.getByCode("5")).isSameAs(PacketFormatType.RECEIVER_HEARTBEAT);
        assertThat(PacketFormatType.getByCode("3")).isNull();
        assertThat(PacketFormatType.getCodeList()).containsExactly("1", "2", "5");
    }
}
