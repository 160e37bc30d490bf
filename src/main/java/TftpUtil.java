public class TftpUtil {

    // convert two consecutive bytes to an integer
    public static int twoBytesToInt(byte[] b, int start) {
        // Masking stops sign extension, so {0x01, 0x02} gives 258 and results stay in 0..65535.
        int i = ((b[start] & 0xFF) << 8) // high byte
                + (b[start+1] & 0xFF);   // low byte
        return i & 0xFFFF;
    }

    /**
     * Keeps only the low 16 bits, high byte first: 258 gives {1, 2}.
     */
    public static byte[] intToTwoBytes(int i) {
        byte[] b = new byte[2];
        b[0] = (byte) ((i & 0xFFFF) >> 8); // high byte
        b[1] = (byte) (i & 0xFF);          // low byte
        return b;
    }

    public static String opString(int op) {
        switch (op) {
            case 1: return "RRQ";
            case 2: return "WRQ";
            case 3: return "DATA";
            case 4: return "ACK";
            case 5: return "ERROR";
            default: return "UNKNOWN";
        }
    }
}
