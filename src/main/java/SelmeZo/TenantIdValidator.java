package SelmeZo;

/**
 * Checks a tenant id before it is sent or placed inside a quoted SQL literal.
 */
public class TenantIdValidator
{
	/**
	 * Only GUID characters [0-9A-Fa-f-] are valid, so the value can never close a quote.
	 */
	public static boolean isValid(final String tenantId)
	 { return (tenantId != null) && tenantId.matches("[0-9A-Fa-f-]+"); }
}
