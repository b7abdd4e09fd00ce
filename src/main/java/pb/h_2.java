/*
 * Supplies b(): lead bytes 0x81–0x9F map to rows 0–30 and 0xE0–0xEF to rows 31–46, each row 188
 * wide; any other lead gives -1.
 */
package pb;

public class h_2 extends g_2 {

    @Override
    protected int b(byte[] buf, int start) {
        int firstByte = buf[start] & 0xFF;
        if (firstByte >= 0x81 && firstByte <= 0x9F)
            firstByte -= 0x81;
        else if (firstByte >= 0xE0 && firstByte <= 0xEF)
            firstByte = firstByte - 0xE0 + 31;
        else
            return -1;
        int order = 188 * firstByte;
        int secondByte = buf[start + 1] & 0xFF;
        order += secondByte - 0x40;
        // Trail bytes from 0x80 shift down one, so 0x7F and 0x80 share a slot; for example
        // 0x82,0x80 gives 188 + 64 - 1 = 251.
        if (secondByte >= 0x80)
            order--;
        return order;
    }
}
