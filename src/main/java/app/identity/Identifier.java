/*
 * Subclasses pass their kind name up to NamedProvider, which stores it, and produce the value
 * itself in fetchId.
 */
package app.identity;

/**
 * One kind of device identifier, named by its kind ("idmd5", "mac").
 */
public abstract class Identifier extends NamedProvider {

    public Identifier(String name) {
        super(name);
    }

    /** The identifier's value, or null when the device has none. */
    public abstract String fetchId();
}
