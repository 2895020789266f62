package SelmeZo;

/**
 * Base class of the provider's HTTP actions.
 */
public class ProviderBase {
}
