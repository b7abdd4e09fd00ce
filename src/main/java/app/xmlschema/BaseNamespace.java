/*
 * Passes a namespace URI to g_2 and keeps the object from e_2.m() for subclasses.
 */
package app.xmlschema;

import y1.e_2;

import z9.g_2;

public abstract class BaseNamespace extends g_2 {
    protected final e_2 factory;

    protected BaseNamespace(String uri) {
        super(uri);
        this.factory = e_2.m();
    }
}
