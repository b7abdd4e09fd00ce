/*
 * Fixes the BaseNamespace URI to a constant and creates its own j2.a_2 datatypes object.
 */
package app.xmlschema;

public class RelaxNgNamespace extends BaseNamespace {
    protected final i2.a_2 datatypes;

    public RelaxNgNamespace() {
        super("http://relaxng.org/ns/structure/0.9");
        this.datatypes = new j2.a_2();
    }
}
