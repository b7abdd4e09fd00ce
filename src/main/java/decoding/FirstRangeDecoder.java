package decoding;

/** Maps a byte pair with lead byte 164 and second byte 161..243 to an index from 0. */
public class FirstRangeDecoder extends RangeDecoder {


    @Override
    protected int parseSecondByte(byte[] bytes, int offset) {
        int index = -1;
        if ((bytes[offset] & 255) == 164) {
            offset = bytes[offset + 1] & 255;
            if (offset >= 161 && offset <= 243) {
                index = offset - 161;
            }
        }

        return index;
    }
}
