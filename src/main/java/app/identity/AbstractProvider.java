/*
 * Abstract base provider that hands an empty string to the NamedProvider constructor.
 */
package app.identity;

/**
 * 抽象提供者
 */
public abstract class AbstractProvider extends NamedProvider {

    public AbstractProvider() {
        super("");
    }
}
