package SelmeZo;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.function.BiConsumer;

/**
 * Reads Accounting and PayrollAUS records (XML): GET {base}/{Resource}/{ResourceId}, or a list
 * with where, page (offset for Journals) and If-Modified-Since from updateddateutc or
 * modifiedafter. After a write, the answer held in "responseXML" is read instead, without a
 * request. Each RepeatElement record, or each of its SubRepeatElement lines, is a row of the
 * registered response paths; the rows of a full page of 100 records carry "nextPage".
 */
public class GetFilteredAction extends XeroProvider implements XeroHttpAction
{
	protected static final int PAGE_SIZE = 100;
	
	/** The page (for Journals the offset) that follows the one read; null when none does. */
	protected String nextPage;
	
	private int rowCount;
	
	/**
	 * The address of the Accounting or PayrollAUS resources, ending in "/".
	 */
	static String xmlBase(final XeroSchema schema)
	{
		return schema == XeroSchema.PAYROLLAUS ? "https://api.xero.com/payroll.xro/1.0/" : "https://api.xero.com/api.xro/2.0/";
	}
	
	@Override
	public void execute(final ProviderSettings providerSettings)
	throws XeroException
	{
		configure(providerSettings);
		
		// An action may run again, e.g. once per Assets status.
		nextPage = null;
		rowCount = 0;
		
		String body = providerSettings.getValue("responseXML");
		final boolean isWriteAnswer = !StringUtils.isNullOrEmpty(body);
		
		if (!isWriteAnswer)
		{
			ignoreNotFound = true;
			final HttpResponse response = HttpRequestSender.send(this, "GET", buildUrl(), null, "If-Modified-Since", modifiedSince());
			
			// processErrorResponse lets a 404 through: a record the API does not have gives no rows.
			if (response.getStatus() >= 400)
				return;
			
			body = response.getBody();
		}
		
		read(body);
		
		// A write whose answer holds none of the table's records still completes one (empty) row,
		// which carries the write's count.
		if (isWriteAnswer && rowCount == 0)
			providerSettings.complete();
	}
	
	protected String buildUrl()
	throws XeroException
	{
		final String url = xmlBase(schema) + resource;
		final String resourceId = settings.getValue("ResourceId");
		
		if (!StringUtils.isNullOrEmpty(resourceId))
		{
			checkResourceId(resourceId);
			return url + "/" + resourceId;
		}
		
		String query = "";
		
		if (!StringUtils.isNullOrEmpty(settings.getValue("where")))
			query = "where=" + urlEncode(settings.getValue("where")) + "&";
		
		if (isJournals())
			return url + "?" + query + "offset=" + StringUtils.parseInt(settings.getValue("offset"), 0);
		
		return url + "?" + query + "page=" + StringUtils.parseInt(settings.getValue("page"), 1);
	}
	
	private boolean isJournals()
	{
		return StringUtils.isEqual(resource, "Journals", true);
	}
	
	// An ISO date or date-time (UTC) becomes an RFC 1123 date; other text is sent as it is.
	private String modifiedSince()
	{
		final String since = StringUtils.defaultIfEmpty(settings.getValue("updateddateutc"), settings.getValue("modifiedafter"));
		
		if (StringUtils.isNullOrEmpty(since))
			return null;
		
		try {
			
			final String s = since.trim().replace(' ', 'T');
			final LocalDateTime time = s.length() > 10 ? LocalDateTime.parse(s.substring(0, Math.min(19, s.length()))) : LocalDate.parse(s).atStartOfDay();
			return DateTimeFormatter.RFC_1123_DATE_TIME.format(time.atOffset(ZoneOffset.UTC));
			
		} catch (final RuntimeException e) {
			
			return since;
			
		}
	}
	
	/**
	 * Reads the rows of an XML answer. A list answer (no ResourceId) with a full page sets nextPage.
	 */
	protected void read(final String body)
	throws XeroException
	{
		final String repeatElement = StringUtils.defaultIfEmpty(settings.getValue("RepeatElement"), "");
		final XmlResponseReader reader = new XmlResponseReader(settings);
		
		reader.setListener(this);
		reader.addPath(null, repeatElement, true);
		
		if (!StringUtils.isNullOrEmpty(settings.getValue("SubRepeatElement")))
			reader.addPath(null, settings.getValue("SubRepeatElement"), true);
		
		forEachPath("xmlResponse", (name, path) -> reader.addPath(name, path, false));
		forEachPath("xmlArrayResponse", reader::addArrayPath);
		reader.setInput(body);
		
		if (StringUtils.isNullOrEmpty(settings.getValue("ResourceId")) && reader.getValues(repeatElement).size() == PAGE_SIZE)
		{
			// Journals continue after the last JournalNumber read.
			if (isJournals())
			{
				final List<String> numbers = reader.getValues(repeatElement + "/JournalNumber");
				nextPage = numbers.get(numbers.size() - 1).trim();
			}
			else
				nextPage = String.valueOf(StringUtils.parseInt(settings.getValue("page"), 1) + 1);
		}
		
		reader.parse();
	}
	
	/**
	 * Hands each registered response path of a list ("xmlResponse", "xmlArrayResponse") to add as
	 * (column name, path).
	 */
	protected void forEachPath(final String list, final BiConsumer<String, String> add)
	{
		for (int ii = 0; ii < settings.getCount(list + "Path"); ii++)
			add.accept(settings.getIndexedValue(list + "AttrName", ii), settings.getIndexedValue(list + "Path", ii));
	}
	
	@Override
	public void onRow(final ProviderSettings providerSettings)
	throws XeroException
	{
		// While an error answer is read, its row is the error payload.
		if (handlingResponse)
		{
			super.onRow(providerSettings);
			return;
		}
		
		if (nextPage != null)
			providerSettings.setValue("nextPage", nextPage);
		
		rowCount++;
		providerSettings.complete();
	}
}
