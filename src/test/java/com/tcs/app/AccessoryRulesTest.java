/*
 * Plain unit tests of Accessory. They cover the byte layout produced by encode, including its CRC,
 * the mapping of mode codes to Mode values, and lookups of output state by configured address
 * rather than by slot index.
 */
package com.tcs.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.core.Accessory;
import app.core.TcsProtocol;

/** Rules under A12/A13: the accessory record, its modes and its outputs by address. */
public class AccessoryRulesTest {

    @Test
    public void encodePacksEachOutputWithItsOwnSetting() {
        // Accessory key 0x0102 and address 0x0304, mode code 0x11, and two output slots.
        Accessory acc = new Accessory(0x0102, "Lamp", 0x0304, Accessory.Category.LIGHT, 0x11, 2);
        // output addresses that differ from the slot indexes
        acc.configureOutput(0, 5, Accessory.Setting.LEFT.getCode());
        acc.configureOutput(1, 4, Accessory.Setting.STRAIGHT.getCode());
        byte[] data = acc.encode();

        // Both words are little-endian: 0x0102 becomes 2,1 and 0x0304 becomes 4,3. Next come 1,
        // the mode 0x11 and the count 2, then one byte per output with the setting in the high
        // nibble and the address in the low one (0x25 is LEFT with address 5, 0x14 STRAIGHT with
        // address 4), then the name length 4 and the name.
        byte[] head = {2, 1, 4, 3, 1, 0x11, 2, 0x25, 0x14, 4, 'L', 'a', 'm', 'p'};
        assertArrayEquals(head, java.util.Arrays.copyOf(data, head.length));
        // The CRC covers these 14 bytes and is stored low byte first at 14 and 15; the record is
        // 17 bytes long, one byte past the CRC.
        short crc = TcsProtocol.crc16(data, head.length);
        assertEquals((byte) crc, data[14]);
        assertEquals((byte) (crc >> 8), data[15]);
        assertEquals(17, data.length);
    }

    @Test
    public void modeCodesAndSw4Pairs() {
        Accessory acc = new Accessory(1, "A", 1, Accessory.Category.OTHER, 0x15, 8);
        assertEquals(Accessory.Mode.SW4_HOUSE, acc.getMode());
        // SW4_HOUSE keeps 0x10 as the high nibble of the mode byte.
        assertEquals(0x10, acc.getModeByte() & 0xF0);
        acc.setModeByCode(0x04);
        assertEquals(Accessory.Mode.TURNOUT, acc.getMode());
        acc.setModeByCode(0x16);
        // Code 0x16 matches no mode, so the result is NONE.
        assertEquals(Accessory.Mode.NONE, acc.getMode());

        // states follow the output address, not the slot
        acc.configureOutput(0, 1, 1);
        acc.configureOutput(1, 0, 1);
        // Address 0 is configured in slot 1, so setting it changes slot 1's state and leaves slot
        // 0 unchanged.
        acc.setStateForAddress(0, true);
        assertTrue(acc.getStateAt(1));
        assertFalse(acc.getStateAt(0));
        assertEquals(0, acc.getAddressAt(1));
    }
}
