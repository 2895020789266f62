package SelmeZo;

/**
 * Reads the History records of one record: GET {base}/{History}/{ResourceId}/History, where the
 * request's "History" names the underlying resource. Each row's id column (XeroKeyAttr) holds
 * the ResourceId.
 */
public class GetByIdAction extends GetFilteredAction
{
	@Override
	protected String buildUrl()
	throws XeroException
	{
		final String resourceId = StringUtils.defaultIfEmpty(settings.getValue("ResourceId"), "");
		
		checkResourceId(resourceId);
		return xmlBase(schema) + settings.getValue("History") + "/" + resourceId + "/History";
	}
	
	@Override
	public void onRow(final ProviderSettings providerSettings)
	throws XeroException
	{
		if (!handlingResponse && !StringUtils.isNullOrEmpty(settings.getValue("XeroKeyAttr")))
			providerSettings.setValue(settings.getValue("XeroKeyAttr"), settings.getValue("ResourceId"));
		
		super.onRow(providerSettings);
	}
}
