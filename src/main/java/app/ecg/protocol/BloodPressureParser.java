/*
 * Holds fixed blood-pressure command packets and decodes device replies, with an XOR check over
 * the bytes between the first and the last.
 */
package app.ecg.protocol;

import java.util.HashMap;
import java.util.Map;

public class BloodPressureParser {

    public final static byte[] CMD_START = {2, 0x40, (byte) 0xdc, 0x01, (byte) 0xa1, 60};
    public final static byte[] CMD_STOP = {2, 0x40, (byte) 0xdc, 0x01, (byte) 0xa2, 63};
    public final static byte[] CMD_PAUSE = {2, 0x40, (byte) 0xdc, 0x01, (byte) 0xa3, 62};
    public final static byte[] CMD_RESET = {2, 0x40, (byte) 0xdc, 0x01, (byte) 0xa4, 57};

    public final static String[] ERROR_MESSAGES = {
            "ERR1：传感器震荡异常",
            "ERR2：检测不到足够的心跳或算不出血压",
            "ERR3：测量结果异常",
            "ERR4：袖带过松或漏气",
            "ERR5：气管被堵住",
            "ERR6：测量时压力波动大",
            "ERR7：压力超过上限",
            "ERR8：标定数据异常或未标定"
    };

    public static boolean verifyChecksum(byte[] data) {

        byte lrc = 0;

        // The XOR of bytes 1 to length-2 must equal the last byte; for CMD_START,
        // 0x40^0xDC^0x01^0xA1 = 0x3C = 60.
        for (int i = 1; i < data.length - 1; i++) {
            lrc ^= data[i];
        }
        return lrc == data[data.length-1];
    }

    public static Map<String, Integer> parseBloodPressure(byte[] data) throws Exception {

        // Byte 4 is rendered as eight binary digits and position 2 is its 0x20 bit; 0x20 gives
        // "00100000", so the error text chosen by byte 13 is thrown.
        String error = String.format("%08d", Integer.valueOf(Integer.toBinaryString(data[4] & 0xff))).charAt(2) == '0' ? null : ERROR_MESSAGES[data[13]];

        if (error != null) {
            throw new Exception(error);
        }

        // The readings come from byte pairs 5–6, 7–8 and 11–12.
        Map<String, Integer> map = new HashMap<>(3);
        map.put("Systolic", (data[5] & 0xffff) + (data[6] & 0x00ff));
        map.put("Diastolic", (data[7] & 0xffff) + (data[8] & 0x00ff));
        map.put("PulseRate", (data[11] & 0xffff) + (data[12] & 0x00ff));

        return map;
    }

}
