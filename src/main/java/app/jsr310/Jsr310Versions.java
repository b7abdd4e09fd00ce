/*
 * Builds once, at class load, the version object that Jsr310Module passes to its superclass.
 */
package app.jsr310;

import com.fasterxml.jackson.core.u_2;

import app.jsonutil.m_2;

public abstract class Jsr310Versions {
    public static final u_2 version = m_2.a("2.13.5", "com.fasterxml.jackson.datatype", "jackson-datatype-jsr310");
}
