package SelmeZo;

/**
 * Deletes a Files, Assets or Projects record: DELETE of the address GetAllAction.jsonUrl gives
 * for the ResourceId ("projectId/id" for tasks and time).
 */
public class FileDeleteAction extends DeleteAction
{
	@Override
	protected String buildUrl()
	throws XeroException
	{
		return GetAllAction.jsonUrl(this);
	}
}
