/*
 * Supplies b(): a lead byte of 0xA1 or above gives 94 * (lead - 0xA1) + (trail - 0xA1), so
 * 0xB0,0xA1 gives 1410; other leads give -1.
 */
package pb;

public class c_2 extends g_2 {

    @Override
    protected int b(byte[] buf, int start) {
        int firstByte = buf[start] & 0xFF;
        if (firstByte >= 0xA1) {
            return 94 * (firstByte - 0xA1) + (((int) buf[start + 1]) & 0xFF) - 0xA1;
        } else {
            return -1;
        }
    }

}
