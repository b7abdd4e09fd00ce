/*
 * Same shape as RelaxNgNamespace, but with a different fixed URI and its own new j2.a_2.
 */
package app.xmlschema;

public class XmlSchemaNamespace extends BaseNamespace {
    protected final i2.a_2 datatypes;

    public XmlSchemaNamespace() {
        super("http://www.w3.org/2001/XMLSchema");
        this.datatypes = new j2.a_2();
    }
}
