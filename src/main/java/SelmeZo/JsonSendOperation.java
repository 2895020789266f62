/*
 * Builds a JSON body from paired request-path settings and sends it as a PUT, POST or PATCH to an
 * endpoint picked from the schema and resource. execute configures itself, picks the base URL,
 * then walks the paths: the one matching the schema's id path becomes the resource id that extends
 * the URL, and the rest are written into the body. Afterwards it sets headers and authorization,
 * sends, and stores the response body and a success flag back into the provider settings.
 */
package SelmeZo;

import java.util.ArrayList;

public class JsonSendOperation extends XeroProvider implements XeroHttpAction
{
	@Override
	public String getTemplate()
	 { return ""; }
	
	/**
	 * Reads the inherited settings field, not the ProviderSettings argument; execute calls it only
	 * after configure. Entries with an empty path are skipped together with their value, so the
	 * two lists stay index-aligned.
	 */
	private void loadRequestPaths(final ArrayList<String> requestPaths, final ArrayList<String> requestPathValues)
	throws XeroException
	{
		for (int ii = 0; ii < settings.getCount("xmlRequestPath"); ii++) {
			
			if (!StringUtils.isNullOrEmpty(settings.getIndexedValue("xmlRequestPath", ii))) {
				
				requestPaths.add(settings.getIndexedValue("xmlRequestPath", ii));
				requestPathValues.add(settings.getIndexedValue("xmlRequestPathValue", ii));
				
			}
		}
	}
	
	@Override
	public void execute(final ProviderSettings providerSettings)
	throws XeroException
	{
		String url;
		
		configure(providerSettings);
		
		if (StringUtils.isNullOrEmpty(resource))
			throw new XeroException("XeroOpsSendJsonData", "Resource must be set.");
		
		// File associations post under the Files endpoint and later get /{FileId}/Associations
		// appended to it.
		boolean isFileAssociations = (schema == XeroSchema.FILES && resource.equals("Associations"));
		
		if (isFileAssociations)
			url = "https://api.xero.com/files.xro/1.0/Files";
		
		else if (schema == XeroSchema.FILES)
			url = "https://api.xero.com/files.xro/1.0/" + resource;
		
		else if (schema == XeroSchema.ASSETS)
			url = "https://api.xero.com/assets.xro/1.0/" + resource;
		
		else if (schema == XeroSchema.PROJECTS)
			url = "https://api.xero.com/projects.xro/2.0/projects";
		
		else
			url = null;
	
		JsonWriter writer = new JsonWriter();
		
		// Counts are compared before any pairing, so a path without a matching value, or the
		// reverse, fails before anything is sent.
		if (providerSettings.getCount("xmlRequestPath") != providerSettings.getCount("xmlRequestPathValue"))
			throw new XeroException("Xero", "You must specify an xmlRequestPath for each xmlRequestPathValue, and vice versa.");
		
		ArrayList<String> requestPaths = new ArrayList<>();
		ArrayList<String> requestPathValues = new ArrayList<>();
		
		loadRequestPaths(requestPaths, requestPathValues);
		
		String resourceId = "";
		String operation = providerSettings.getValue("Operation");
		
		if (StringUtils.isNullOrEmpty(operation))
			throw new XeroException("XeroOpsSendJsonData", "Operation must be set");
		
		operation = operation.toUpperCase();
		String targetRequestPath = null;
		
		// targetRequestPath names the path whose value is taken as the resource id instead of
		// going into the body; while it is null no path is singled out.
		if (isFileAssociations)
			targetRequestPath = "/FileId";
		
		else if (schema == XeroSchema.FILES)
			targetRequestPath = "/Id";
		
		else if (schema == XeroSchema.PROJECTS)
		{
			if (resource.equals("projects"))
			{
				targetRequestPath = "/projectId";
			}
			else if (resource.equals("tasks") || resource.equals("time"))
			{
				if (operation.equals("INSERT"))
					targetRequestPath = "projectId";
				
				else
					resourceId = providerSettings.getValue("ResourceId");
			}
		}
		
		// The prefix is stripped before matching and writing; with FILES, '/Items/Name' becomes
		// 'Name' and is written at '/json/Name'.
		String prefix = "";
		
		if (schema == XeroSchema.FILES)
			prefix = "/Items/";
		
		else if (schema == XeroSchema.ASSETS || schema == XeroSchema.PROJECTS)
			prefix = "items/";
		
		boolean foundStatusField = false;
		
		for (int ii = 0; ii < requestPaths.size(); ii++) {
			
			String path = requestPaths.get(ii);
			
			if (path.startsWith(prefix)) { path = path.substring(prefix.length()); }
			// Any path ending in 'status' switches a projects request to PATCH further down.
			if (path.endsWith("status")) { foundStatusField = true; }
			
			// A projects estimate value is written as a number under estimateAmount; every other
			// path goes in as a string.
			if (path.equals(targetRequestPath)) { resourceId = requestPathValues.get(ii); }
			else if (schema == XeroSchema.PROJECTS && resource.equals("projects") && (path.equals("estimate/value") || path.equals("/estimate/value")))
				{ writer.write("/json/estimateAmount", requestPathValues.get(ii), JsonValueType.NUMBER); }
			else { writer.write("/json/" + path, requestPathValues.get(ii), JsonValueType.STRING); }
		}
		
		// URL suffixes are added only after the loop, once resourceId is known, and
		// checkResourceId runs on each id before it is appended.
		if (schema == XeroSchema.FILES && operation.equals("UPDATE"))
		{
			checkResourceId(resourceId);
			url += "/" + resourceId;
		}
		else if (schema == XeroSchema.PROJECTS)
		{
			if (resource.equals("projects") && operation.equals("UPDATE"))
			{
				checkResourceId(resourceId);
				url += "/" + resourceId;
			}
			else if (resource.equals("tasks") || resource.equals("time"))
			{
				if (operation.equals("INSERT"))
				{
					url += "/" + resourceId + "/" + resource;
				}
				else if (operation.equals("UPDATE"))
				{
					// ResourceId must hold two ids split by '/': for resource tasks, 'p1/t9'
					// appends '/p1/tasks/t9'. Any other count returns without sending or setting
					// success.
					final String[] resourceIds = StringUtils.split(resourceId, '/');
					
					if (resourceIds.length != 2)
						return;
					
					checkResourceId(resourceIds[0]);
					checkResourceId(resourceIds[1]);
					url += "/" + resourceIds[0] + "/" + resource + "/" + resourceIds[1];
				}
			}
		}
		else if (isFileAssociations)
		{
			checkResourceId(resourceId);
			url += "/" + resourceId + "/Associations";
		}
		
		if (schema == XeroSchema.ASSETS)
		{
			//For the assets api we can only use INSERT as the operation is doing an upsert.
			operation = "INSERT";
		}
		
		if (schema == XeroSchema.PROJECTS && resource.equals("projects") && foundStatusField)
		{
			//Projects API does support upsert using a PATCH operation.
			operation = "PATCH";
		}
		
		final XeroDataMap requestSettings = providerSettings.getRequestSettings();
		requestSettings.putAll(providerSettings.getConnectionProperties());
		addUserAgent(requestSettings);
		
		final HttpHeaders header = new HttpHeaders(requestSettings, XeroQueryBuilder.getHttpOptions(providerSettings));
		header.setUrl(url);
		header.setContentType("application/json");
		header.setCharset("UTF-8");
		
		// Assets requests always reach here as INSERT. Any other operation is rejected only at
		// this point, after the URL checks above.
		if (operation.equals("UPDATE") || operation.equals("INSERT") || operation.equals("PATCH"))
		{
			header.setAuthorization(getAuthorizationHeader());
			addTenantHeader(header, resource, true);
			
			final HttpRequestSender request = new HttpRequestSender(header);
			request.setBody(writer.toString().trim());
			
			final HttpResponse response = new HttpResponse();
			
			request.setResponse(response);
			
			try {
				
				// UPDATE maps to PUT, INSERT to POST and PATCH to PATCH.
				if (operation.equals("UPDATE")) { request.put(); }
				else if (operation.equals("INSERT")) { request.post(); }
				else if (operation.equals("PATCH")) { request.patch(); }
				
			} catch (final XeroException xe) {
				
				// ignoreNotFound is cleared before the error is processed, so a 404 is an error.
				ignoreNotFound = false;
				
				processErrorResponse(providerSettings, xe, response, request.getResponseInfo());
				
			} finally {
				
				// Response info is written and the request closed whether the send succeeded or
				// threw.
				ResponseInfoWriter.write(providerSettings, request.getResponseInfo());
				request.close();
				
			}
			
			providerSettings.setValue("success", "true");
			providerSettings.setValue("responseXml", response.getBody());
			providerSettings.complete();
		}
		else
		{
			throw new XeroException("XeroOpsSendData", "Invalid operation type specified.");
		}
	}
}
