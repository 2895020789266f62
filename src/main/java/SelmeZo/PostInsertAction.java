package SelmeZo;

/**
 * Adds a History record to one record: PUT {base}/{History}/{ResourceId}/History, where the
 * request's "History" names the underlying resource, with the body of the request paths, e.g.
 * &lt;HistoryRecords&gt;&lt;HistoryRecord&gt;&lt;Details&gt;..&lt;/Details&gt;&lt;/HistoryRecord&gt;&lt;/HistoryRecords&gt;.
 */
public class PostInsertAction extends PostUpdateAction
{
	@Override
	public void execute(final ProviderSettings providerSettings)
	throws XeroException
	{
		configure(providerSettings);
		
		final String resourceId = StringUtils.defaultIfEmpty(providerSettings.getValue("ResourceId"), "");
		
		checkResourceId(resourceId);
		write("PUT", GetFilteredAction.xmlBase(schema) + providerSettings.getValue("History") + "/" + resourceId + "/History", "INSERT");
	}
}
