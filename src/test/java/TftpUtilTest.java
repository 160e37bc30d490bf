/*
 * Checks TftpUtil's big-endian unsigned 16-bit conversions, for example bytes 0xFF, 0xFE giving
 * 255*256+254 = 65534, and opString naming opcodes 1 to 5 while 0 and 6 map to UNKNOWN.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class TftpUtilTest {

    @Test
    void sixteenBitFieldsAndOpcodeNames() {
        byte[] b = {9, 1, 2, (byte) 0xFF, (byte) 0xFE};
        assertEquals(258, TftpUtil.twoBytesToInt(b, 1));
        assertEquals(65534, TftpUtil.twoBytesToInt(b, 3));
        // 65536 + 258 needs 17 bits, and only the low 16 survive as {1, 2}.
        assertArrayEquals(new byte[] {1, 2}, TftpUtil.intToTwoBytes(65536 + 258));
        assertEquals(65534, TftpUtil.twoBytesToInt(TftpUtil.intToTwoBytes(65534), 0));

        String[] names = {"UNKNOWN", "RRQ", "WRQ", "DATA", "ACK", "ERROR", "UNKNOWN"};
        for (int op = 0; op < names.length; op++) {
            assertEquals(names[op], TftpUtil.opString(op));
        }
    }
}
