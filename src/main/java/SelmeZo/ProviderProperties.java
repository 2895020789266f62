package SelmeZo;

/**
 * The properties of a provider connection.
 */
public interface ProviderProperties extends TableGroupSettings {
}
