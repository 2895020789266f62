package SelmeZo;

/**
 * Deletes a Files, Assets or Projects record: DELETE of the address GetAllAction.jsonUrl gives
 * for the ResourceId ("projectId/id" for tasks and time). An association is addressed as
 * Files/{FileId}/Associations/{ObjectId}, with the ObjectId the request carries as "/ObjectId".
 */
public class FileDeleteAction extends DeleteAction
{
	@Override
	protected String buildUrl()
	throws XeroException
	{
		final String url = GetAllAction.jsonUrl(this);
		
		if (schema == XeroSchema.FILES && resource.equals("Associations"))
			for (int ii = 0; ii < settings.getCount("xmlRequestPath"); ii++)
				if (settings.getIndexedValue("xmlRequestPath", ii).equalsIgnoreCase("/ObjectId"))
				{
					final String objectId = settings.getIndexedValue("xmlRequestPathValue", ii);
					checkResourceId(objectId);
					return url + "/" + objectId;
				}
		
		return url;
	}
}
