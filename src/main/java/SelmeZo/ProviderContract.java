package SelmeZo;

/**
 * Marks the classes that act for the provider.
 */
public interface ProviderContract {
}
