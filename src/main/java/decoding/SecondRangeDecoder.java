package decoding;

/**
 Maps a byte pair with lead byte 130 and second byte 159..241 to an index from 0.
 */
public class SecondRangeDecoder extends RangeDecoder {

    @Override
    protected int parseSecondByte(byte[] bytes, int offset) {
        int index = -1;
        if ((bytes[offset] & 255) == 130) {
            int second = bytes[offset + 1] & 255;
            if (second >= 159 && second <= 241) {
                index = second - 159;
            }
        }

        return index;
    }
}
