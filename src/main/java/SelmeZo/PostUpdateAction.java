package SelmeZo;

/**
 * Writes Accounting and PayrollAUS records (XML): Operation INSERT sends PUT {base}/{Resource},
 * UPDATE sends POST {base}/{Resource}[/{ResourceId}], and a Resource "A#B" sends PUT
 * {base}/A/{ResourceId}/B. The body is the XML of the xmlRequestPath/xmlRequestPathValue pairs
 * (empty paths skipped) with the raw xmlRequestAggregateValue at xmlRequestAggregatePath. The
 * completed row carries "success" and, for an answer below 400, "responseXML".
 */
public class PostUpdateAction extends XeroProvider implements XeroHttpAction
{
	@Override
	public void execute(final ProviderSettings providerSettings)
	throws XeroException
	{
		configure(providerSettings);
		
		if (StringUtils.isNullOrEmpty(resource))
			throw new XeroException("XeroOpsSendData", "Resource must be set.");
		
		final String operation = StringUtils.defaultIfEmpty(providerSettings.getValue("Operation"), "").toUpperCase();
		final String resourceId = StringUtils.defaultIfEmpty(providerSettings.getValue("ResourceId"), "");
		final String base = GetFilteredAction.xmlBase(schema);
		final int hashIndex = resource.indexOf('#');
		
		checkResourceId(resourceId);
		
		if (hashIndex > 0)
			write("PUT", base + resource.substring(0, hashIndex) + "/" + resourceId + "/" + resource.substring(hashIndex + 1), operation);
		
		else if (operation.equals("INSERT"))
			write("PUT", base + resource, operation);
		
		else if (operation.equals("UPDATE"))
			write("POST", base + resource + (resourceId.isEmpty() ? "" : "/" + resourceId), operation);
		
		else
			throw new XeroException("XeroOpsSendData", "Invalid operation type specified.");
	}
	
	/**
	 * Sends the body to the url and completes the row. Only an INSERT treats a 404 as an error; an
	 * UPDATE of a record the API does not have affects no rows.
	 */
	protected void write(final String method, final String url, final String operation)
	throws XeroException
	{
		ignoreNotFound = !operation.equals("INSERT");
		
		final HttpResponse response = HttpRequestSender.send(this, method, url, buildBody());
		
		settings.setValue("success", "true");
		
		if (response.getStatus() < 400)
			settings.setValue("responseXML", response.getBody());
		
		settings.complete();
	}
	
	private String buildBody()
	{
		final XmlNode body = new XmlNode();
		
		for (int ii = 0; ii < settings.getCount("xmlRequestPath"); ii++) {
			
			if (!StringUtils.isNullOrEmpty(settings.getIndexedValue("xmlRequestPath", ii)))
				body.add(settings.getIndexedValue("xmlRequestPath", ii), settings.getIndexedValue("xmlRequestPathValue", ii));
		}
		
		if (!StringUtils.isNullOrEmpty(settings.getValue("xmlRequestAggregatePath")))
			body.addXml(settings.getValue("xmlRequestAggregatePath"), settings.getValue("xmlRequestAggregateValue"));
		
		return body.toString();
	}
}
