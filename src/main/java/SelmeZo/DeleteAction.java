package SelmeZo;

/**
 * Deletes an Accounting or PayrollAUS record: DELETE {base}/{Resource}/{ResourceId}, or for a
 * Resource "A#B" (ContactGroups#Contacts) DELETE {base}/A/{ResourceId}/B/{DeleteContactId}. It
 * completes one row, with CaughtNotFound "true" when the API no longer has the record.
 */
public class DeleteAction extends XeroProvider implements XeroHttpAction
{
	@Override
	public void execute(final ProviderSettings providerSettings)
	throws XeroException
	{
		configure(providerSettings);
		
		ignoreNotFound = true;
		
		final HttpResponse response = HttpRequestSender.send(this, "DELETE", buildUrl(), null);
		
		// processErrorResponse lets a 404 through.
		if (response.getStatus() == 404)
			providerSettings.setValue("CaughtNotFound", "true");
		
		providerSettings.complete();
	}
	
	protected String buildUrl()
	throws XeroException
	{
		final String resourceId = StringUtils.defaultIfEmpty(settings.getValue("ResourceId"), "");
		final String base = GetFilteredAction.xmlBase(schema);
		final int hashIndex = resource.indexOf('#');
		
		checkResourceId(resourceId);
		
		if (hashIndex < 0)
			return base + resource + "/" + resourceId;
		
		final String subId = StringUtils.defaultIfEmpty(settings.getValue("DeleteContactId"), "");
		
		checkResourceId(subId);
		return base + resource.substring(0, hashIndex) + "/" + resourceId + "/" + resource.substring(hashIndex + 1) + "/" + subId;
	}
}
