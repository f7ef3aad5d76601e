/*
 * Keeps one final name fixed at construction, which getName returns unchanged.
 */
package app.identity;

/**
 * A provider known by its name.
 */
public abstract class NamedProvider {
    private final String name;

    public NamedProvider(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
