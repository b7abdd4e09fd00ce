/*
 * Configures m_2 with three fixed tables. Each row of nextStates and outputBits is eight small
 * integers packed by k_2.b, while stateGroups is a plain array of 16 values. The constructor wraps
 * the two packed tables in k_2 objects built with identical arguments, so those two differ only in
 * their data.
 */
package app.codec;

import app.codec.k_2;
import app.codec.m_2;

public class ConvolutionalCodec extends m_2 {

    /**
     * Holds 32 rows, each packed from eight values between 0 and 15. Blank lines split the rows
     * into groups of 16, 12 and 4, and the trailing comments number them from 0.
     */
    private static int[] nextStates = {
            k_2.b(1, 1, 1, 1, 1, 1, 1, 1), // 0
            k_2.b(1, 1, 1, 1, 1, 1, 0, 0), // 1
            k_2.b(1, 1, 1, 1, 1, 1, 1, 1), // 2
            k_2.b(1, 1, 1, 0, 1, 1, 1, 1), // 3
            k_2.b(1, 1, 1, 1, 1, 1, 1, 1), // 4
            k_2.b(1, 1, 1, 1, 1, 1, 1, 1), // 5
            k_2.b(1, 1, 1, 1, 1, 1, 1, 1), // 6
            k_2.b(1, 1, 1, 1, 1, 1, 1, 1), // 7
            k_2.b(1, 1, 1, 1, 1, 1, 1, 1), // 8
            k_2.b(1, 1, 1, 1, 1, 1, 1, 1), // 9
            k_2.b(1, 1, 1, 1, 1, 1, 1, 1), // 10
            k_2.b(1, 1, 1, 1, 1, 1, 1, 1), // 11
            k_2.b(1, 1, 1, 1, 1, 1, 1, 1), // 12
            k_2.b(1, 1, 1, 1, 1, 1, 1, 1), // 13
            k_2.b(1, 1, 1, 1, 1, 1, 1, 1), // 14
            k_2.b(1, 1, 1, 1, 1, 1, 1, 1), // 15

            k_2.b(2, 2, 2, 2, 3, 3, 3, 3), // 16
            k_2.b(4, 4, 4, 4, 4, 4, 4, 4), // 17
            k_2.b(4, 4, 4, 4, 4, 4, 4, 4), // 18
            k_2.b(4, 4, 4, 4, 4, 4, 4, 4), // 19
            k_2.b(5, 5, 5, 5, 5, 5, 5, 5), // 20
            k_2.b(5, 5, 5, 5, 5, 5, 5, 5), // 21
            k_2.b(5, 5, 5, 5, 5, 5, 5, 5), // 22
            k_2.b(5, 5, 5, 5, 5, 5, 5, 5), // 23
            k_2.b(0, 0, 6, 6, 6, 6, 6, 6), // 24
            k_2.b(6, 6, 6, 6, 6, 6, 6, 6), // 25
            k_2.b(6, 6, 6, 6, 6, 6, 6, 6), // 26
            k_2.b(6, 6, 6, 6, 6, 6, 6, 6), // 27

            k_2.b(7, 8, 8, 8, 8, 8, 8, 8), // 28
            k_2.b(8, 8, 8, 8, 8, 9, 8, 8), // 29
            k_2.b(10, 11, 11, 11, 11, 11, 11, 11), // 30
            k_2.b(12, 13, 13, 13, 14, 15, 0, 0), // 31
    };

    /**
     * Holds 26 rows, packed the same way, with values from 0 to 12; the trailing comments again
     * number them from 0.
     */
    private static int[] outputBits = {
            k_2.b(1, 0, 1, 1, 1, 1, 12, 10), // 0
            k_2.b(9, 11, 8, 7, 6, 5, 4, 3), // 1
            k_2.b(1, 1, 1, 1, 1, 1, 1, 1), // 2
            k_2.b(1, 1, 1, 1, 1, 1, 1, 1), // 3
            k_2.b(2, 2, 2, 2, 2, 2, 2, 2), // 4
            k_2.b(2, 2, 2, 2, 2, 2, 2, 2), // 5
            k_2.b(1, 1, 5, 5, 5, 5, 1, 1), // 6
            k_2.b(1, 1, 1, 1, 1, 1, 1, 1), // 7
            k_2.b(1, 1, 1, 5, 5, 5, 1, 1), // 8
            k_2.b(1, 1, 1, 1, 1, 1, 1, 1), // 9
            k_2.b(1, 1, 7, 7, 7, 7, 1, 1), // 10
            k_2.b(1, 1, 1, 1, 1, 1, 1, 1), // 11
            k_2.b(1, 1, 1, 1, 7, 7, 1, 1), // 12
            k_2.b(1, 1, 1, 1, 1, 1, 1, 1), // 13
            k_2.b(1, 1, 9, 9, 9, 9, 1, 1), // 14
            k_2.b(1, 1, 1, 1, 1, 1, 1, 1), // 15
            k_2.b(1, 1, 1, 1, 9, 9, 1, 1), // 16
            k_2.b(1, 1, 1, 1, 1, 1, 1, 1), // 17
            k_2.b(1, 1, 12, 12, 12, 12, 1, 1), // 18
            k_2.b(1, 1, 1, 1, 1, 1, 1, 1), // 19
            k_2.b(1, 1, 1, 1, 1, 12, 1, 1), // 20
            k_2.b(1, 1, 1, 1, 1, 1, 1, 1), // 21
            k_2.b(1, 1, 12, 12, 12, 1, 1, 1), // 22
            k_2.b(1, 1, 1, 1, 1, 1, 1, 1), // 23
            k_2.b(1, 1, 0, 0, 0, 0, 1, 1), // 24
            k_2.b(1, 1, 1, 1, 1, 1, 1, 1), // 25
    };

    /**
     * Holds 16 entries, matching the 16 given to the super constructor, with values from 0 to 6.
     */
    private static int[] stateGroups = {
            0, 1, 0, 0,
            0, 0, 2, 3,
            3, 3, 4, 4,
            5, 5, 6, 6
    };

    public ConvolutionalCodec() {
        // Both k_2 objects take 3, 7, 2 and 15, so changing one set of arguments and not the other
        // makes the two tables differ in more than their data.
        super(
                new k_2(3, 7, 2, 15, nextStates),
                16, new k_2(3, 7, 2, 15, outputBits), stateGroups, mb.b.u
        );
    }

}
