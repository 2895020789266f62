package SelmeZo;

/**
 * Turns one provider query into several, or returns null when it has nothing to rewrite.
 */
public interface QueryRewriter
{
	ProviderQuery[] rewrite(ProviderProperties providerSettings, ProviderQuery query) throws XeroException;
}
