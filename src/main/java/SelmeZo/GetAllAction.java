package SelmeZo;

import com.google.gson.JsonElement;

/**
 * Reads Files, Assets and Projects records (JSON): GET of the address jsonUrl gives, lists with
 * page (and status from AssetStatusValue for Assets). After a write, the answer held in
 * "responseXML" is read instead. The rows are the elements of the list under RepeatElement
 * ("Items" for Files, "items" otherwise), or the answer itself for a single item; a full page of
 * 100 sets "nextPage".
 */
public class GetAllAction extends GetFilteredAction
{
	/**
	 * The address of a Files, Assets or Projects resource with the request's ResourceId:
	 * Files|Folders[/{id}], Files/{FileId}/Associations, Associations/{ObjectId} from a "/ObjectId"
	 * ResourceId, Assets[/{id}], projects[/{id}],
	 * projects/{projectId}/tasks|time[/{id}] from a "projectId[/id]" ResourceId, projectsusers.
	 */
	static String jsonUrl(final XeroProvider action)
	throws XeroException
	{
		final String resourceId = StringUtils.defaultIfEmpty(action.settings.getValue("ResourceId"), "");
		final String[] ids = StringUtils.split(resourceId, '/');
		String path = action.resource;
		
		for (final String id : ids)
			action.checkResourceId(id);
		
		if (action.schema == XeroSchema.FILES && action.resource.equals("Associations"))
			path = resourceId.startsWith("/") ? "Associations" + resourceId : "Files/" + resourceId + "/Associations";
		
		else if (action.resource.equals("tasks") || action.resource.equals("time"))
			path = "projects/" + ids[0] + "/" + action.resource + (ids.length > 1 ? "/" + ids[1] : "");
		
		else if (!resourceId.isEmpty())
			path += "/" + resourceId;
		
		if (action.schema == XeroSchema.FILES)
			return "https://api.xero.com/files.xro/1.0/" + path;
		
		else if (action.schema == XeroSchema.ASSETS)
			return "https://api.xero.com/assets.xro/1.0/" + path;
		
		else
			return "https://api.xero.com/projects.xro/2.0/" + path;
	}
	
	@Override
	protected String buildUrl()
	throws XeroException
	{
		String url = jsonUrl(this) + "?page=" + StringUtils.parseInt(settings.getValue("page"), 1);
		
		if (schema == XeroSchema.ASSETS && !StringUtils.isNullOrEmpty(settings.getValue("AssetStatusValue")))
			url += "&status=" + urlEncode(settings.getValue("AssetStatusValue").toUpperCase());
		
		return url;
	}
	
	@Override
	protected void read(final String body)
	throws XeroException
	{
		final String listName = schema == XeroSchema.FILES ? "Items" : "items";
		final JsonResponseReader reader = new JsonResponseReader(settings);
		
		reader.setListener(this);
		reader.addPath(null, StringUtils.defaultIfEmpty(settings.getValue("RepeatElement"), listName), true);
		forEachPath("xmlResponse", (name, path) -> reader.addPath(name, path, false));
		forEachPath("xmlArrayResponse", reader::addArrayPath);
		
		final JsonElement answer = JsonResponseReader.toJson(body);
		final JsonElement list = answer.isJsonObject() ? answer.getAsJsonObject().get(listName) : null;
		
		if (list != null && list.isJsonArray() && list.getAsJsonArray().size() == PAGE_SIZE)
			nextPage = String.valueOf(StringUtils.parseInt(settings.getValue("page"), 1) + 1);
		
		reader.parse(answer, "/");
	}
}
