/*
 * The test swaps System.out for a buffer, runs RegMatcherUtil.main and checks that it printed
 * exactly true. The finally block puts the real stream back even if main throws.
 */
package com.evrefen.android.logan.java.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

public class RegMatcherUtilTest {

    @Test
    public void mainPrintsTrueForItsSampleAddress() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            RegMatcherUtil.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertEquals("true", printed.toString().trim());
    }
}
