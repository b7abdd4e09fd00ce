/*
 * Checks that TextFileIo.readStreamWithCharset, given bytes with no declared charset, detects GBK
 * and decodes two Chinese sentences back to exactly the original text.
 */
package com.telvira.android.export;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;

@RunWith(RobolectricTestRunner.class)
public class TextFileIoTest {

    @Test
    public void aGbkFileIsDecodedWithTheDetectedCharset() {
        String text = "今天的会议记录：我们讨论了新产品的设计方案，大家一致同意下周开始测试。"
                + "请各位同事准时参加，并提前准备好自己负责部分的材料。";
        byte[] gbk = text.getBytes(Charset.forName("GBK"));
        assertEquals(text, TextFileIo.readStreamWithCharset(new ByteArrayInputStream(gbk)));
    }
}
