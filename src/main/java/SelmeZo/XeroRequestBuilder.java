package SelmeZo;

import SelmeZo.XeroProvider.XeroSchema;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Builds and sends Xero requests for a query and turns response rows into result rows. execute()
 * runs one or more request passes; processResponse() receives each row. Fields carry state between
 * the rows of one execute().
 */
public class XeroRequestBuilder extends XeroRequestBase implements XeroHttpAction, XeroResultHandler {

    /** Column-to-XML-path mapping for the target table; populated in execute(). */
    private FieldMapping fieldMap;

    /** The action being executed for the current request (Get/Post/Merge/Delete). */
    protected String action;

    /** The action handed to the settings once the request has been prepared. */
    protected XeroHttpAction httpAction;

    /** Base XML element path prefix derived from the schema ("/Response" or "/"). */
    private String basePath;

    /** Xero tenant identifier taken from the query's TenantId condition or inserted value. */
    private String tenantId;

    /** XML path for the repeating element of the Get response (top-level collection). */
    protected String repeatElement;

    /** XML path for the repeating sub-element of the Get response (nested collection, e.g. Lines). */
    protected String subRepeatElement;

    /** Name of the column holding the Xero identifier. */
    protected String idField = "";

    /** Identifier of the record targeted by the current request. */
    protected String resourceId = "";

    /** Path segment appended to the base path for Accounting posts. */
    protected String pathSuffix = "";

    /** Position of the nested line targeted by the request, as text. */
    protected String lineSequence = "";

    /** Running position of the current row within its parent record; used for the injected "Id" column. */
    protected int linePosition = 1;

    /** Identifier of the parent record of the previously processed row. */
    protected String lastIdValue = "";

    /** Lower-case names of array columns outside the sub repeat element. */
    protected ArrayList<String> arrayPaths = new ArrayList<>();

    /** Lower-case names of array columns inside the sub repeat element. */
    protected ArrayList<String> subArrayPaths = new ArrayList<>();

    /** Names of columns marked Required; checked on Post. */
    protected ArrayList<String> requiredColumns = new ArrayList<>();

    /** Resource ids collected from the subquery for multi-row requests. */
    protected ArrayList<String> resourceIds = new ArrayList<>();

    /** Result rows collected for multi-row requests; written out at the end of execute(). */
    protected Vector<XeroDataMap> aggregatedRows = new Vector<>();

    /** Session that reads the subquery rows and receives the collected result rows. */
    protected DataSourceSession session;

    /** Subquery of a filtered query; used for row iteration in multi-row operations. */
    protected XeroQuery queryStatement;

    /** Row limit of the select; -1 when there is none. */
    protected int maxRows = -1;

    /** Number of leading rows that are not emitted. */
    protected int outputOffset = 0;

    /** Number of rows processed so far; restored from the rows@next token. */
    protected int rowCounter = 0;

    /** Number of passes made when building the request paths. */
    protected int expectedRows = 0;

    /** Count of rows affected by the current write operation. */
    protected int affectedRowCount = 0;

    /** True after a write until its response has been processed. */
    protected boolean hasPendingWrite = false;

    /** True while Assets are fetched once per status value. */
    protected boolean assetStatusPass = false;

    /** True for the Files, Assets and Projects schemas. */
    protected boolean isFileEndpoint = false;

    /** True when the query is filtered by a subquery; requests are then made per resource id. */
    protected boolean isMultiRow = false;

    /** True when a single record is addressed by its resource id; suppresses the rows@next token. */
    protected boolean isSingleRecord = false;

    /** Line item ids sent with the request; response rows carrying one of them are not emitted. */
    protected Hashtable<String, String> sentLineItemIds = new Hashtable<>();

    /** Name of the column flagged as the line item id. */
    protected String lineItemIdColumn;

    @Override
    public String getTemplate() {
        return "";
    }

    @Override
    public void execute(ProviderSettings providerSettings) throws XeroException {
        this.initialize(providerSettings);

        this.action = this.requestMap.get("Action");
        this.repeatElement = Utils.orDefault(this.requestMap.get("RepeatElement"), "");
        this.subRepeatElement = Utils.orDefault(this.requestMap.get("SubRepeatElement"), "");
        // The base path is cut from the front of mapped paths.
        // "/Response/Invoices/Invoice/InvoiceID" becomes "/Invoices/Invoice/InvoiceID".
        this.isFileEndpoint = this.schema == XeroSchema.FILES || this.schema == XeroSchema.ASSETS || this.schema == XeroSchema.PROJECTS;
        if (this.isFileEndpoint) {
            this.basePath = "/";
        } else {
            this.basePath = "/Response";
        }
        String rt = this.requestMap.get("Resource");

        // restore the paging position from the "rows@next" token ("rowCounter|page");
        // Journals page by offset, all other resources by page.
        if (!Utils.isEmpty(this.requestMap.get("rows@next"))) {
            // Example: token "100|2" restores rowCounter 100 and sets page 2, or offset 2 for
            // Journals.
            String[] pc = Utils.split(this.requestMap.get("rows@next"), "|");
            if (Utils.equalsIgnoreCase(rt, "Journals")) {
                this.rowCounter = Utils.toInt(pc[0], 0);
                this.requestMap.put("offset", pc[1]);
            } else {
                this.rowCounter = Utils.toInt(pc[0], 0);
                this.requestMap.put("page", pc[1]);
            }
        }

        XeroQuery query = this.queryInfo.getQuery();
        if (query instanceof FilteredXeroQuery) {
            this.queryStatement = ((FilteredXeroQuery) query).getSubquery();
            // The session is created once and reused for every cursor over the subquery and for
            // the final result rows.
            this.isMultiRow = this.queryStatement != null;
            if (this.isMultiRow) {
                this.resourceIds = new ArrayList<>();
                this.session = this.connection.createSession();
            }
        }
        TableRef metadata = query.getTableRef();

        // initialize the column-name-to-XML-path mapping
        ColumnDefinition[] columnDefs = XeroQueryBuilder.getColumns(
            this.connection, metadata.getCatalog(), metadata.getSchema(), metadata.getTable());
        // fieldMap must exist before findXeroIdColumn and scanColumnMetadata, which both read it.
        this.fieldMap = new FieldMapping(columnDefs);
        this.idField = findXeroIdColumn();

        // Uses the repeat elements set above, before any singular override. Array columns are
        // classed against the plural paths.
        scanColumnMetadata();

        // prepare environment variables
        this.requestMap.put("XeroKeyAttr", this.idField);

        // a select on a table with a slice column takes the resource id from that column's condition
        XeroConnection conn = (XeroConnection)providerSettings.getObject("connection");
        if (query instanceof SelectQuery &&
            SliceQueryRewriter.hasSliceColumn(conn, metadata.getTable())) {
            String sliceColumn = SliceQueryRewriter.getSliceColumn(conn, metadata.getTable());
            this.resourceId = XeroQueryBuilder.findValue((Condition) query.getWhere(), sliceColumn);
        }

        // take TenantId from the WHERE clause
        if (query instanceof SelectQuery ||
            query instanceof UpdateQuery ||
            query instanceof DeleteQuery) {

            this.tenantId = XeroQueryBuilder.findValue((Condition)query.getWhere(), "TenantId");
        }
        // for inserts take TenantId from the inserted values
        else if (query instanceof InsertQuery) {
            // The first non-empty TenantId value wins; the column name is matched
            // case-insensitively.
            for (XeroField fld : query.getFields())
                if (Utils.equalsIgnoreCase(fld.getName() , "tenantid") && fld.getExpression() != null) {
                    String s = fld.getExpression().getValue().getString("");
                    if (!Utils.isEmpty(s)) {
                        this.tenantId = s;
                        break;
                    }
                }
        }

        // always pass TenantId in the request.
        if (!Utils.isEmpty(this.tenantId)) {
            // check that the tenant id is valid
            if(!TenantIdValidator.isValid(this.tenantId)) {
                // The tenant id is validated before it is put into the request map, so an invalid
                // value is never sent.
                throw new XeroException("Xero", "Provided TenantId value '" + this.tenantId + "' is not valid, check the Tenants view.");
            }
            this.requestMap.put("TenantId", this.tenantId);
        }

        // Accounting History tables name the underlying resource in the History setting
        boolean isHistoryTable = false;
        // rt is replaced by the History setting, so later checks compare the underlying resource.
        // For example, History "Invoices" gives Resource "HistoryInvoices" and rt "Invoices".
        if (this.schema == XeroSchema.ACCOUNTING &&
            Utils.equalsIgnoreCase(rt , "History")) {
            isHistoryTable = true;
            rt = this.requestMap.get("History");
            this.requestMap.put("Resource", "History" + rt);
        }

        // number of requests: one per collected resource id (multi-row), otherwise one
        int requestCount = 1;
        // When the query gives values for the id column, their distinct values are collected and
        // one pass runs per id. Otherwise the subquery rows are only counted and a single pass
        // handles them all.
        if(this.isMultiRow && Utils.isEmpty(this.resourceId)) {
            if(query.findValues(this.idField, null).size() > 0) {
                this.resourceIds = collectResourceIds(query, this.session, this.idField, this.fieldMap, true);
                requestCount = this.resourceIds.size();
            }
            else {
                this.resourceIds = collectResourceIds(query, this.session, this.idField, this.fieldMap, false);
                requestCount = 1;
            }
        }
        else {
            this.expectedRows = 1; // its a single row
        }

        // keep a copy of the request map; each request starts from it
        XeroDataMap savedRequestMap = this.settings.createMap();
        Utils.copyValues(this.requestMap, savedRequestMap, false);

        for(int rowIndex = 0; rowIndex < requestCount; rowIndex++) {
            this.affectedRowCount = 0;

            // re-initialize the request map from the saved copy for each iteration
            this.requestMap = this.settings.createMap();
            Utils.copyValues(savedRequestMap, this.requestMap, false);

            // in multi-row mode, reset sequence tracking and advance the resourceId to this row's value
            if(this.isMultiRow) {
                this.lineSequence = "";
                // Post switches this.action to Merge when a record id is present. Reading it again
                // from the saved map lets each multi-row pass start from the original action.
                this.action = this.requestMap.get("Action");
                if(this.resourceIds.size() > 0) {
                    // rowIndex stays below resourceIds.size(), because requestCount was set from
                    // that size.
                    this.resourceId = this.resourceIds.get(rowIndex);
                }
            }

            // Fallback order: slice value or collected id, then the Id condition, then the id
            // column's condition.
            if(Utils.isEmpty(this.resourceId)) {
                this.resourceId = QueryValues.getValue(query, "Id");
            }
            if(Utils.isEmpty(this.resourceId)) {
                this.resourceId = QueryValues.getValue(query, this.idField);
            }
            // a resource id addresses a single record unless the action is Post
            this.isSingleRecord = Utils.isEmpty(this.resourceId) == false && this.action.equals("Post") == false;

            // for Files associations use the ObjectId prefixed with a forward slash
            if (Utils.isEmpty(this.resourceId) &&
                this.schema == XeroSchema.FILES &&
                rt.equals("Associations"))
            {
                // "abc" becomes "/abc".
                this.resourceId = QueryValues.getValue(query, "ObjectId");
                if (Utils.isEmpty(this.resourceId) == false) {
                    this.resourceId = "/" + this.resourceId;
                }
            }
            // clear resourceId (null) for Accounting Contact Groups inserts
            if (this.schema == XeroSchema.ACCOUNTING &&
                rt.equals("ContactGroups") &&
                query instanceof InsertQuery) {
                // A null id sends ContactGroups inserts through the insert branch of Post.
                this.resourceId = null;
                this.isSingleRecord = true;
            }
            // Projects
            if (this.schema == XeroSchema.PROJECTS &&
                (query instanceof InsertQuery) == false)
            {
                String projectId = QueryValues.getValue(query, "ProjectId");
                String subId = null;
                if (rt.equals("tasks")) {
                    subId = "TaskId";
                } else if (rt.equals("time")) {
                    subId = "TimeEntryId";
                }
                if (subId != null) {
                    String subIdValue = QueryValues.getValue(query, subId);
                    // Example: ProjectId "p1" and TaskId "t9" give "p1/t9". Only a combined path
                    // suppresses paging; a bare project id keeps the rows@next token.
                    if (Utils.isEmpty(projectId) == false && Utils.isEmpty(subIdValue) == false) {
                        this.resourceId = projectId + "/" + subIdValue;
                    } else if (Utils.isEmpty(projectId) == false && Utils.isEmpty(this.resourceId)) {
                        this.resourceId = projectId;
                    }
                    this.isSingleRecord = this.resourceId != null && this.resourceId.contains("/");
                }
            }
            if (this.schema == XeroSchema.PROJECTS &&
                rt.equals("projectsusers"))
            {
                // projectsusers is never addressed by an id.
                this.resourceId = null;
                this.isSingleRecord = false;
            }
            if(Utils.isEmpty(this.resourceId)) {
                // Xero History tables must have a resourceId
                if(isHistoryTable && this.action.equals("Get")) {
                    throw new XeroException("Xero", "A " + this.idField + " is required when using this history table");
                }
            }
            // a single record uses the singular repeat elements
            if(this.isSingleRecord) {
                // A configured singular element replaces the plural one. These are fields, so the
                // choice stays for later passes.
                this.repeatElement = Utils.orDefault(this.requestMap.get("SingularRepeatElement"), this.repeatElement);
                this.subRepeatElement = Utils.orDefault(this.requestMap.get("SingularSubRepeatElement"), this.subRepeatElement);
            }
            // for resources with nested lines split "line|id" into its two parts
            if(Utils.isEmpty(this.subRepeatElement) == false && Utils.isEmpty(this.resourceId) == false) {
                // Splits at the first "|". "2|abc" gives lineSequence "2" and resourceId "abc",
                // matching the "position|id" value emitted in the Id column.
                if(this.resourceId.contains("|")) {
                    int separator = this.resourceId.indexOf("|");
                    this.lineSequence = this.resourceId.substring(0, separator);
                    this.resourceId = this.resourceId.substring(separator + 1);
                }
            }
            // history tables use the part after the slash
            else if(isHistoryTable) {
                // Keeps the part after the first slash, so "x/abc" becomes "abc".
                if(Utils.isEmpty(this.resourceId) == false && this.resourceId.contains("/")) {
                    int separator = this.resourceId.indexOf("/");
                    this.resourceId = this.resourceId.substring(separator+1);
                }
            }

            // action-specific request handling
            if(this.action.equals("Get")) {
                // select the action used to fetch the data
                if (this.isFileEndpoint) {
                    this.httpAction = new GetAllAction();
                } else if (isHistoryTable) {
                    this.httpAction = new GetByIdAction();
                } else {
                    this.httpAction = new GetFilteredAction();
                }

                // only Accounting and PayrollAUS resources that support it get a where parameter
                boolean hasWhere = (this.schema == XeroSchema.ACCOUNTING || this.schema == XeroSchema.PAYROLLAUS) && Utils.toBoolean(this.requestMap.get("SupportsWhere"), false);
                boolean hasSpecialFilter = Utils.toBoolean(this.requestMap.get("HasSpecialFilter"), false);

                // for specific resourceId paths
                if (Utils.isEmpty(this.resourceId) == false) {
                    this.requestMap.put("ResourceId", this.resourceId);
                    if (hasSpecialFilter) {
                        // resources with a special filter still pass their conditions
                        try {
                            // The returned where text is not used on this path.
                            this.whereBuilder.build(this.queryInfo.getSelect(), this.fieldMap, this.requestMap);
                        } catch (XeroException xe) {
                            throw xe;
                        } catch (Exception e) {
                            throw new XeroException("Xero", ExceptionMessages.getMessage(e), e);
                        }
                    }
                } else if (hasWhere) {
                    // Only run this for Accounting or PayrollAUS
                    this.requestMap.put("updateddateutc", "");

                    String where = "";
                    try {
                        where = this.whereBuilder.build(this.queryInfo.getSelect(), this.fieldMap, this.requestMap);
                        // Stored as the text "true" or "false".
                        this.requestMap.put("isOrClause", this.whereBuilder.isOrClause() + "");
                    } catch (XeroException xe) {
                        throw xe;
                    } catch (Exception e) {
                        throw new XeroException("Xero", ExceptionMessages.getMessage(e), e);
                    }

                    if (Utils.isEmpty(where) == false)
                        this.requestMap.put("where", where);

                } else if (this.schema == XeroSchema.ACCOUNTING || this.schema == XeroSchema.PAYROLLAUS) {
                    // without where support pass modifiedafter and createddateutc
                    this.requestMap.put("modifiedafter", "");
                    this.requestMap.put("createddateutc", "");

                    try {
                        this.whereBuilder.build(this.queryInfo.getSelect(), this.fieldMap, this.requestMap);
                    } catch (XeroException xe) {
                        throw xe;
                    } catch (Exception e) {
                        throw new XeroException("Xero", ExceptionMessages.getMessage(e), e);
                    }

                } else if (this.schema == XeroSchema.ASSETS && rt.equals("Assets")) {
                    // Assets take their filter parameters from the WHERE clause
                    try {
                        this.whereBuilder.build(this.queryInfo.getSelect(), this.fieldMap, this.requestMap);
                    } catch (XeroException xe) {
                        throw xe;
                    } catch (Exception e) {
                        throw new XeroException("Xero", ExceptionMessages.getMessage(e), e);
                    }
                }

                // skip rows before OutputOffset
                if (!Utils.isEmpty(this.requestMap.get("OutputOffset"))) {
                    // A value that does not parse gives -1, and then every counted row is emitted.
                    this.outputOffset = Utils.toInt(this.requestMap.get("OutputOffset"), -1);
                }
                // set the row limit for Get requests except for file endpoints
                if (!this.isFileEndpoint && this.whereBuilder.hasRowLimit()) {
                    // maxRows stays -1, meaning no limit, unless the select has a positive limit.
                    if (this.queryInfo.getSelect().getLimit() > 0) {
                        this.maxRows = this.queryInfo.getSelect().getLimit();
                    }
                }

                // register the response paths
                addResponsePaths(this.requestMap);

                // without a status filter Assets are fetched once per status
                if (this.schema == XeroSchema.ASSETS && rt.equals("Assets") && Utils.isEmpty(this.resourceId)) {
                    // Without a status filter, one request is made per status. httpAction is then
                    // cleared so the request below is not sent a fourth time.
                    if (Utils.isEmpty(this.requestMap.get("AssetStatusValue"))) {
                        this.assetStatusPass = true;
                        this.requestMap.put("AssetStatusValue", "Registered");
                        this.settings.execute(this.httpAction, this.requestMap, this);
                        this.requestMap.put("AssetStatusValue", "Draft");
                        this.settings.execute(this.httpAction, this.requestMap, this);
                        this.requestMap.put("AssetStatusValue", "Disposed");
                        this.settings.execute(this.httpAction, this.requestMap, this);
                        this.httpAction = null; // the three requests replace the default one
                    }
                }

            } else if (this.action.equals("Post")) {
                if(Utils.isEmpty(this.resourceId) == false) {
                    this.requestMap.put(this.idField, this.resourceId);
                    // Files associations are always inserted
                    if (this.schema == XeroSchema.FILES && rt.equals("Associations")) {
                        this.requestMap.put("ResourceId", this.resourceId);
                        this.requestMap.put("Operation", "INSERT");
                    } else {
                        this.requestMap.put("ResourceId", this.resourceId);
                        this.requestMap.put("Operation", "UPDATE");
                        // Setting Merge here changes how buildRequestPaths treats nulls and line
                        // inserts.
                        this.action = "Merge";
                    }
                }
                else { //New record to be inserted
                    this.requestMap.put("Operation", "INSERT");
                }

                XeroHttpAction postAction;
                if (this.isFileEndpoint) {
                    postAction = new JsonSendOperation();
                } else if (isHistoryTable) {
                    postAction = new PostInsertAction();
                } else {
                    postAction = new PostUpdateAction();
                }

                try {
                    // PaySlip rows of this query type take their values from the key values
                    if (rt.equals("PaySlip") && query instanceof DeleteQuery) {
                        // Key values supply the PaySlip fields for this query type.
                        this.buildRequestPaths(this.requestMap, this.queryInfo.getKeyValues().getFieldList());
                    } else {
                        this.buildRequestPaths(this.requestMap, this.queryInfo.getInsertValues().getFieldList());
                    }
                } catch (XeroException xe) {
                    throw xe;
                } catch (Exception e) {
                    throw new XeroException("Xero", ExceptionMessages.getMessage(e), e);
                }

                // apply special handling for the ContactGroups and Invoices resources
                if (this.schema == XeroSchema.ACCOUNTING) {
                    // These rewrite the request paths, so they must run after buildRequestPaths.
                    if (rt.equals("ContactGroups")) {
                        applyContactGroupInsert(this.requestMap, this.queryInfo.getInsertValues().getFieldList());
                    }
                    else if (rt.equals("Invoices") && !isHistoryTable) {
                        applyLineItemDiscount(this.requestMap, this.queryInfo.getInsertValues().getFieldList(), this.lineSequence);
                    }

                    // collect the line item ids sent with the request
                    mapRequestPaths(this.requestMap);
                }

                // invoke the request
                XeroDataMap[] responses = this.settings.send(postAction, this.requestMap);
                // keep the raw response XML
                if(!Utils.isEmpty(responses[0].get("responseXML"))) {
                    this.requestMap.put("responseXML", responses[0].get("responseXML"));
                }
                // Registered after the send, so the follow-up read below can map its rows.
                addResponsePaths(this.requestMap);

                // the response rows are replaced by the affected-row count
                this.hasPendingWrite = true;

                // method used to retrieve the data after the post completes is dependent on the resource
                if(this.isFileEndpoint) {
                    this.httpAction = new GetAllAction();
                } else if(isHistoryTable) {
                    this.httpAction = new GetByIdAction();
                } else {
                    this.httpAction = new GetFilteredAction();
                }

            } else if (this.action.equals("Merge")) {
                this.requestMap.put("Operation", "UPDATE");
                if (Utils.isEmpty(this.resourceId) == false) {
                    this.requestMap.put(this.idField, this.resourceId);
                    this.requestMap.put("ResourceId", this.resourceId);
                }

                XeroHttpAction postAction;
                if (this.isFileEndpoint) {
                    postAction = new JsonSendOperation();
                } else {
                    postAction = new PostUpdateAction();
                }

                try {
                    this.buildRequestPaths(this.requestMap, this.queryInfo.getUpdateValues().getFieldList());
                } catch (XeroException xe) {
                    throw xe;
                } catch (Exception e) {
                    throw new XeroException("Xero", ExceptionMessages.getMessage(e), e);
                }

                if (this.schema == XeroSchema.ACCOUNTING) {
                    if (rt.equals("Accounts")) {
                        filterAccountStatus(this.requestMap, this.queryInfo.getUpdateValues().getFieldList());
                    } else if (rt.equals("ContactGroups")) {
                        applyContactGroupUpdate(this.requestMap, this.queryInfo.getUpdateValues().getFieldList());
                        // Only line 1 of a group sends the group update. For any other line
                        // execute ends here, without the remaining passes or the final writeRows.
                        if(this.lineSequence.equals("1") == false) {
                            return;
                        }
                    } else if (rt.equals("Invoices")) {
                        applyLineItemDiscount(this.requestMap, this.queryInfo.getUpdateValues().getFieldList(), this.lineSequence);
                    }
                }
                // Projects: Status cannot be combined with other fields
                if (this.schema == XeroSchema.PROJECTS && rt.equals("projects")) {
                    filterProjectStatus(this.requestMap, this.queryInfo.getUpdateValues().getFieldList());
                }

                // invoke the request
                XeroDataMap[] responses = this.settings.send(postAction, this.requestMap);
                // keep the raw response XML
                if(!Utils.isEmpty(responses[0].get("responseXML"))) {
                    this.requestMap.put("responseXML", responses[0].get("responseXML"));
                }

                this.hasPendingWrite = true;
                addResponsePaths(this.requestMap);

                if(this.isFileEndpoint) {
                    this.httpAction = new GetAllAction();
                } else {
                    this.httpAction = new GetFilteredAction();
                }

            } else if (this.action.equals("Delete")) {
                this.requestMap.put("Operation", "DELETE");
                if (Utils.isEmpty(this.resourceId) == false) {
                    this.requestMap.put(this.idField, this.resourceId);
                    this.requestMap.put("ResourceId", this.resourceId);
                }

                try {
                    buildRequestPaths(this.requestMap, this.queryInfo.getKeyValues().getFieldList());
                } catch (Exception e) {
                    throw new XeroException("Xero", ExceptionMessages.getMessage(e));
                }
                // look up the contact to remove from the ContactGroup
                if(this.schema == XeroSchema.ACCOUNTING && rt.equals("ContactGroups")) {
                    try {
                        addContactGroupDelete(this.requestMap, this.resourceId, this.lineSequence);
                    }
                    catch(Exception e) {
                        throw new XeroException("Xero", "Could not get contact ID for ContactGroup ID: " + Utils.describe(e));
                    }
                }
                this.hasPendingWrite = true;

                if(this.isFileEndpoint) {
                    this.httpAction = new FileDeleteAction();
                } else {
                    this.httpAction = new DeleteAction();
                }

            } else {
                throw new RequestException("Only Get, Post, Merge, and Delete are valid actions.");
            }

            // run the request; its rows come back through processResponse()
            if(this.httpAction != null) {
                // The response rows come back through processResponse. A null action means the
                // requests were already sent above.
                this.settings.execute(this.httpAction, this.requestMap, this);
            }
        }

        // flush the written rows
        if(this.isMultiRow) {
            // The collected result rows are written to the session once, after all passes.
            XeroRequestBuilder.writeRows(null, this.session, this.aggregatedRows);
        }
    }

    /**
     * Collects the line item ids present in the request paths so that response rows
     * carrying them are not emitted.
     */
    private void mapRequestPaths(XeroDataMap request) throws XeroException {
        String lineItemIdPath = "";
        for(int x = 0; x < this.fieldMap.size(); x++) {
            // The first column flagged as the line item id is used; without one, nothing is
            // collected.
            if(Utils.toBoolean(this.fieldMap.getProperty(x, "other:xeroLineItemId"), false)) {
                lineItemIdPath =  this.fieldMap.getProperty(x, "other:xpath");
                this.lineItemIdColumn = this.fieldMap.getName(x);
                break;
            }
        }
        if(Utils.isEmpty(lineItemIdPath)) {
            return;
        }

        for(int x=0; x < request.count("xmlRequestPath"); x++) {
            String path = request.getAt("xmlRequestPath", x);
            // Only the first bracket pair is removed. ".../LineItem[0]/LineItemID" becomes
            // ".../LineItem/LineItemID" and is compared by suffix with the mapped xpath.
            int y = path.indexOf('[');
            if(y == -1) {
                continue;
            }
            // remove the index brackets from the path
            int z = path.indexOf(']');
            String xPath = path.substring(0, y) + path.substring(z+1);
            String value = request.getAt("xmlRequestPathValue", x);
            if(xPath.endsWith(lineItemIdPath)) {
                // Hashtable rejects null, so each matched path must carry a value. The map is used
                // as a set of ids.
                this.sentLineItemIds.put(value, value);
            }
        }
    }

    /**
     * Apply special handing for the ContactGroups resource.
     */
    private void applyContactGroupInsert(XeroDataMap r, XeroFieldList<XeroField> intf) throws XeroException
    {
        // check which kinds of fields are provided
        boolean hasContactID = false;
        boolean hasContacts = false;
        boolean hasOtherCols = false;

        // TenantId is ignored, and any other non-contact column blocks a contacts insert.
        for(XeroField bt : intf) {
            String n = bt.getName().toLowerCase();
            if(n.equals("tenantid")) {
                continue;
            }
            else if (n.equals("contactgroupid")) {
                hasContactID = true;
            } else if (n.startsWith("contact_contactid")) {
                hasContacts = true;
            } else if (n.startsWith("contactaggregate")) {
                hasContacts = true;
            } else {
                hasOtherCols = true;
            }
        }

        // contacts require a contact group ID and no other fields
        if(hasContacts && hasContactID == false) {
            throw new XeroException("Xero", "ContactGroupID must be provided when inserting contacts into a group");
        } else if(hasContacts && hasOtherCols) {
            throw new XeroException("Xero", "Xero does does not allow contacts to be inserted with other fields. Please insert just the fields starting with [Contact_].");
        }
        // no contacts identified so just return - continue with normal processing
        if(hasContacts == false) {
            return;
        }
        String cgId = null;
        ArrayList<String> contactIds = new ArrayList<>();
        for(int up=0; up < r.count("xmlRequestPath"); up++) {
            String xpath = r.getAt("xmlRequestPath", up);
            String val = r.getAt("xmlRequestPathValue", up);
            if(xpath.endsWith("ContactGroupID")) {
                cgId = val;
            }
            else if(xpath.endsWith("ContactID")) {
                contactIds.add(val);
            }
        }
        // must be an ID on the ContactGroup
        if(Utils.isEmpty(cgId)) {
            throw new XeroException("Xero", "ContactGroupID cannot be NULL or empty when inserting contacts.");
        }
        // contacts are sent as an aggregate, so replace the request paths
        r.remove("xmlRequestPath");
        r.remove("xmlRequestPathValue");

        // Example: ids "a" and "b" give two <Contact><ContactID>…</ContactID></Contact> nodes,
        // followed by any aggregate value already present. Ids are XML-escaped.
        StringBuilder sb = new StringBuilder();
        for(int per=0; per < contactIds.size(); per++) {
            sb.append("<Contact><ContactID>");
            sb.append(Utils.escapeXml(contactIds.get(per)));
            sb.append("</ContactID></Contact>");
        }
        String contactsAggregate = r.get("xmlRequestAggregateValue");
        if(Utils.isEmpty(contactsAggregate) == false) {
            sb.append(contactsAggregate);
        }
        r.put("xmlRequestAggregateValue", sb.toString());
        r.put("xmlRequestAggregatePath", "/Contacts");
        r.put("Operation", "INSERT");
        r.put("Resource", "ContactGroups#Contacts");
        r.put("ResourceId", cgId);
    }

    /**
     * Used to update Contact Groups.
     */
    private void applyContactGroupUpdate(XeroDataMap r, XeroFieldList<XeroField> intf) throws XeroException
    {
        // contacts in a group cannot be changed by an update
        for(XeroField bt : intf) {
            String n = bt.getName().toLowerCase();

            if(n.startsWith("contact_contactid")) {
                throw new XeroException("Xero", "Contacts already within a group cannot be updated, please delete them and re-insert them");
            }
        }
        String cgId = null;
        String cgName = null;
        String cgStatus = null;
        // A later path with the same suffix overwrites an earlier value.
        for(int up=0; up < r.count("xmlRequestPath"); up++) {
            String xpath = r.getAt("xmlRequestPath", up);
            String val = r.getAt("xmlRequestPathValue", up);
            if(xpath.endsWith("ContactGroupID")) {
                cgId = val;
            }
            else if(xpath.endsWith("Name")) {
                cgName = val;
            }
            else if(xpath.endsWith("Status")) {
                cgStatus = val;
            }

        }
        // rebuild the request paths with only the group's own fields
        r.remove("xmlRequestPath");
        r.remove("xmlRequestPathValue");
        // The rebuilt paths are numbered from 0 in the order ID, Name, Status; empty values are
        // skipped.
        int p = 0;
        if(Utils.isEmpty(cgId) == false) {
            r.putAt("xmlRequestPath", "/ContactGroups/ContactGroup/ContactGroupID", p);
            r.putAt("xmlRequestPathValue", cgId, p++);
        }
        if(Utils.isEmpty(cgName) == false) {
            r.putAt("xmlRequestPath", "/ContactGroups/ContactGroup/Name", p);
            r.putAt("xmlRequestPathValue", cgName, p++);
        }
        if(Utils.isEmpty(cgStatus) == false) {
            r.putAt("xmlRequestPath", "/ContactGroups/ContactGroup/Status", p);
            r.putAt("xmlRequestPathValue", cgStatus, p++);
        }
        r.put("ResourceId", this.resourceId);
    }

    /**
     * Looks up the contact of a ContactGroup row and sets up the request to remove it from the group.
     */
    private void addContactGroupDelete(XeroDataMap request, String cgId, String cgLineId) throws Exception
    {
        // get the contactID to delete
        String sql1 = Utils.format("SELECT Contact_ContactId FROM ContactGroups WHERE Id = '{0}|{1}'", new String[]{quoteLiteral(cgLineId), quoteLiteral(cgId)});
        ResultRows rs = this.connection.getExecutor().prepare(this.connection, 1, sql1).run(this.listener);
        try {
            if (rs.next() == false) {
                throw new XeroException("Xero", "ContactGroup ID '" + cgLineId + "|" + cgId + "' does not exist");
            }
            String cId = (String)rs.getObject(0);
            if (Utils.isEmpty(cId)) {
                throw new XeroException("Xero", "ContactGroup ID '" + cgLineId + "|" + cgId + "' does not refer to a contact");
            }
            request.put("Resource", "ContactGroups#Contacts");
            request.put("ResourceId", cgId);
            request.put("DeleteContactId", cId);
        } finally {
            // The result is closed even when the lookup throws.
            rs.close();
        }
    }

    /**
     * Xero does not allow Status to be updated with other fields. Without Status in the update
     * the Status paths are dropped; with it only the AccountID and Status paths are kept.
     */
    private void filterAccountStatus(XeroDataMap r, XeroFieldList<XeroField> intf) throws XeroException
    {
        boolean isStatusFound = false;
        for(XeroField bt : intf) {
           if(Utils.equalsIgnoreCase(bt.getName(), "Status")) {
               isStatusFound = true;
           }
        }
        // Status not updated: remove its paths
        if(isStatusFound == false) {
            // Paths are blanked in place rather than removed, so each remaining path keeps the
            // same index as its value in xmlRequestPathValue.
            for(int up=0; up < r.count("xmlRequestPath"); up++) {
                String xpath = r.getAt("xmlRequestPath", up);
                if(xpath.endsWith("/Status")) {
                    r.putAt("xmlRequestPath", "", up);
                }
            }
        }
        else { // Status must be the only field
            // Any second field in the statement triggers the error, whatever its name.
            if (intf.size() > 1) {
                throw new XeroException("Xero", "Xero does not allow Accounts.Status to be set with other fields. Please update only the Status field.");
            }

            // remove all fields except AccountID and Status
            for (int up = 0; up < r.count("xmlRequestPath"); up++) {
                String xpath = r.getAt("xmlRequestPath", up);
                if(xpath.endsWith("/AccountID") == false &&
                   xpath.endsWith("/Status") == false)
                {
                    r.putAt("xmlRequestPath", "", up);
                }
            }
        }
    }

    /**
     * Xero does not allow status to be updated with other fields. Without Status in the update
     * the status paths are dropped; with it only the projectId and status paths are kept.
     */
    private void filterProjectStatus(XeroDataMap r, XeroFieldList<XeroField> intf) throws XeroException
    {
        boolean isStatusFound = false;
        for(XeroField bt : intf) {
            if(Utils.equalsIgnoreCase(bt.getName(), "Status")) {
                isStatusFound = true;
            }
        }
        // Status not updated: remove its paths
        if(isStatusFound == false) {
            for(int up=0; up < r.count("xmlRequestPath"); up++) {
                String xpath = r.getAt("xmlRequestPath", up);
                // The path suffixes are compared case-sensitively in lower case, while the
                // field-name check above ignores case.
                if(xpath.endsWith("/status")) {
                    r.putAt("xmlRequestPath", "", up);
                }
            }
        }
        else { // Status must be the only field
            if (intf.size() > 1) {
                throw new XeroException("Xero", "Xero does not allow Projects.Status to be set with other fields. Please update only the Status field.");
            }
            // remove all fields except projectId and status
            for (int up = 0; up < r.count("xmlRequestPath"); up++) {
                String xpath = r.getAt("xmlRequestPath", up);
                if(xpath.endsWith("/projectId") == false &&
                   xpath.endsWith("/status") == false)
                {
                    r.putAt("xmlRequestPath", "", up);
                }
            }
        }
    }

    /**
     * Only one of LineItem_DiscountAmount, LineItem_DiscountRate or LineItem_LineAmount may be set.
     * On the targeted line the paths of the other two are dropped; on the other lines
     * DiscountAmount wins over DiscountRate, which wins over LineAmount.
     */
    private void applyLineItemDiscount(XeroDataMap r, XeroFieldList<XeroField> intf, String lineSequence) throws XeroException
    {
        int p = Utils.toInt(lineSequence, -1);
        boolean isLineAmount = false;
        boolean isDiscountRate = false;
        boolean isDiscountAmount = false;
        int setCount = 0;
        for(XeroField bt : intf) {
            // NULL values do not count as set, so a statement may send NULL for the other two
            // columns.
            if(bt.getExpression().getValue().getType() == XeroValueType.NULL) {
                continue;
            }
            if(Utils.equalsIgnoreCase(bt.getName(), "LineItem_DiscountRate")) {
                isDiscountRate = true;
                setCount++;
            } else if(Utils.equalsIgnoreCase(bt.getName(), "LineItem_DiscountAmount")) {
                isDiscountAmount = true;
                setCount++;
            } else if(Utils.equalsIgnoreCase(bt.getName(), "LineItem_LineAmount")) {
                isLineAmount = true;
                setCount++;
            }
        }
        // only one can be specified
        if (setCount > 1) {
            throw new XeroException("Xero", "Can only set one of LineItem_DiscountAmount, LineItem_DiscountRate or LineItem_LineAmount");
        }
        // count the total nodes in the request
        int numNodes = 0;
        // map indicates the order of the location of the nodes in the request
        Hashtable<String, Integer> nodeMap = new Hashtable<>();

        // subRepeatElement must be at least as long as basePath here, or substring throws.
        String linePath = this.subRepeatElement.substring(this.basePath.length());
        for(int up=0; up < r.count("xmlRequestPath"); up++) {
            String xpath = r.getAt("xmlRequestPath", up);
            if(xpath.startsWith(linePath) == false) {
                continue;
            }
            // Every path under linePath must carry a bracketed index. Without one, indexOf returns
            // -1 and substring throws. Paths "X[0]/…" and "X[2]/…" give numNodes 3.
            String indexText = xpath.substring(xpath.indexOf('[')+1, xpath.indexOf(']'));
            int index = Utils.toInt(indexText, -1);
            if(index+1 > numNodes) {
                numNodes = index + 1;
            }
            nodeMap.put(xpath, up);
        }

        for(int x=0; x < numNodes; x++) {
            // Lookups are exact, so only paths of the form linePath[x]/LineAmount, /DiscountRate
            // and /DiscountAmount take part.
            String lineAmountPath = linePath + "[" + x + "]/LineAmount";
            String discountRatePath = linePath + "[" + x + "]/DiscountRate";
            String discountAmountPath = linePath + "[" + x + "]/DiscountAmount";

            int k1 = -1;
            if(nodeMap.containsKey(lineAmountPath)) {
                k1 = nodeMap.get(lineAmountPath).intValue();
            }
            int k2 = -1;
            if(nodeMap.containsKey(discountRatePath)) {
                k2 = nodeMap.get(discountRatePath).intValue();
            }
            int k3 = -1;
            if(nodeMap.containsKey(discountAmountPath)) {
                k3 = nodeMap.get(discountAmountPath).intValue();
            }
            // lineSequence is 1-based and bracket indexes are 0-based, so line 2 is the node
            // "[1]". With an empty lineSequence p is -1, no line counts as targeted, and every
            // line follows the precedence rule.
            if(x+1 == p) {
                if(isLineAmount) {
                    if(k3 > -1) {
                        r.putAt("xmlRequestPath", "", k3);
                    }
                    if(k2 > -1) {
                        r.putAt("xmlRequestPath", "", k2);
                    }
                }
                else if(isDiscountAmount) {
                    if(k1 > -1) {
                        r.putAt("xmlRequestPath", "", k1);
                    }
                    if(k2 > -1) {
                        r.putAt("xmlRequestPath", "", k2);
                    }
                }
                else if(isDiscountRate) {
                    if(k1 > -1) {
                        r.putAt("xmlRequestPath", "", k1);
                    }
                    if(k3 > -1) {
                        r.putAt("xmlRequestPath", "", k3);
                    }
                }
            }
            else {
                // On lines not targeted, an existing DiscountAmount drops LineAmount and
                // DiscountRate; otherwise an existing DiscountRate drops LineAmount.
                if(k3 > -1) {
                    if(k1 > -1) {
                        r.putAt("xmlRequestPath", "", k1);
                    }
                    if(k2 > -1) {
                        r.putAt("xmlRequestPath", "", k2);
                    }
                }
                else if(k2 > -1) {
                    if(k1 > -1) {
                        r.putAt("xmlRequestPath", "", k1);
                    }
                }
            }
        }
    }

    /**
     * Handles each response row. After a write the row is replaced by the affected-row count;
     * then paging, the tenant, the nested "Id" column and the output offset are applied before
     * the row is emitted.
     */
    @Override
    public void processResponse(XeroDataMap row) throws XeroException {
        ((XeroResponseMap)row).getElements().clear();

        // After a write, the first response row is turned into the affected-row count. The saved
        // copy then puts the response values back so the same row can continue as a data row.
        if(this.hasPendingWrite) {
            // create a temp. map to save the response values
            XeroDataMap savedRow = this.settings.createMap();
            savedRow.setDefinition(row.getDefinition());
            Utils.copyValues(row, savedRow, true);
            // The id must be read before the current row is cleared, because it becomes the "id"
            // of the multi-row result.
            String oldIdValue = this.settings.getCurrentRow().get(this.idField);

            // a "CaughtNotFound" response affects no rows
            if(Utils.equalsIgnoreCase(savedRow.get("CaughtNotFound"), "true")) {
                this.affectedRowCount = 0;
            }

            // clear the current row and add the affected row count
            this.settings.getCurrentRow().remove("*");
            this.settings.setValue("@affectedrows", Utils.intToString(this.affectedRowCount));

            // collect a result row for multi-row requests
            if(this.isMultiRow) {
                XeroDataMap resultRow = this.settings.createMap();

                resultRow.put("AffectedRows", Utils.intToString(this.affectedRowCount));
                resultRow.put("Success", "true");
                resultRow.put("id", oldIdValue);
                this.aggregatedRows.add(resultRow);
            }

            this.settings.emitRow();

            // continue with the saved response values in the current row
            this.hasPendingWrite = false;
            row = this.settings.getCurrentRow();

            row.setDefinition(savedRow.getDefinition());
            Utils.copyValues(savedRow, row, true);
        }

        // when Assets are fetched per status, copy the values into a reset current row
        if(this.assetStatusPass) {
            // For Asset status passes, each row is rebuilt in a reset current row from the
            // response values.
            this.settings.getCurrentRow().reset(false);
            for(String k : row.keys()) {
               this.settings.setValue(k, row.get(k));
            }
            row = this.settings.getCurrentRow();
        }

        // rows without an id value are skipped
        if(Utils.isEmpty(this.idField) == false &&
           Utils.isEmpty(row.get(this.idField)) == true)
        {
            return;
        }

        // Offset and limit are applied per row, not per request. With OutputOffset 10 and a limit
        // of 5, rows 1 to 15 are counted and only rows 11 to 15 are emitted. A maxRows of -1 means
        // every row is counted.
        if(this.maxRows < 0 || this.rowCounter < this.maxRows + this.outputOffset) {
            this.rowCounter++;
            String nextPage = row.get("nextPage");

            // inject the rows@next token while the row limit has not been reached
            if(Utils.isEmpty(nextPage) == false) {
                // No rows@next token is added on the row that reaches the limit, so paging stops
                // there. The token "rowCounter|nextPage" is read back at the top of execute().
                if(this.rowCounter < this.maxRows + this.outputOffset || this.maxRows < 0) {
                    // not for requests addressing a single record
                    if(this.isSingleRecord == false) {
                        row.put("rows@next", this.rowCounter + "|" + nextPage);
                    }
                }
            }
            if(Utils.isEmpty(this.tenantId) == false) {
                row.put("TenantId", this.tenantId);
            }

            // inject a custom "Id" column when the resource contains a nested
            // element. Example: Id=1 for Lines[0], Id=2 for Lines[1], and so on.
            if(Utils.isEmpty(this.subRepeatElement) == false) {
                // Rows of one parent must arrive one after another. Parent "A" gives "1|A", "2|A",
                // then "B" gives "1|B". A parent that appears again later restarts at 1.
                String idv = Utils.orDefault(row.get(this.idField), "");
                if(idv.equals(this.lastIdValue) == true) {
                    this.linePosition++;
                } else {
                    this.linePosition = 1;
                    this.lastIdValue = idv;
                }
                // combine the line position and the parent id as "position|id"
                row.put("Id", this.linePosition + "|" + this.lastIdValue);
            }

            // skip rows whose line item id was sent with the request
            if(Utils.isEmpty(this.lineItemIdColumn) == false) {
                String results = row.get(this.lineItemIdColumn);
                if(results != null && this.sentLineItemIds.containsKey(results)) {
                    return;
                }
            }
            // wait until we come across the line number listed in the query String
            if(this.action.equalsIgnoreCase("Get") &&
                Utils.isEmpty(this.lineSequence) == false)
            {
                // if the line does not match then leave
                if(Utils.toInt(this.lineSequence, 1) != this.linePosition) {
                    return;
                }
            }

            // emit only rows past the output offset
            if(this.rowCounter > this.outputOffset) {
                this.settings.emitRow();
            }
        }
    }

    /**
     * Registers the response paths of all mapped columns on the request.
     */
    private void addResponsePaths(XeroDataMap r) throws XeroException {
        for(int t = 0; t < this.fieldMap.size(); t++) {
            String cn = Utils.orDefault(this.fieldMap.getName(t), "");
            String xp = Utils.orDefault(this.fieldMap.getProperty(t, "other:xPath"), "");
            String rp = Utils.orDefault(this.fieldMap.getProperty(t, "other:valueformat"), "");

            // relative paths are placed under the repeat element
            if(Utils.isEmpty(xp) == false) {
                r.put("valueFormat#", rp);
                if(xp.startsWith("/") == false) {
                    xp = this.repeatElement + "/" + xp;
                }
                if(this.arrayPaths.contains(cn.toLowerCase()) == false) {
                    r.put("xmlResponsePath#", xp);
                    r.put("xmlResponseAttrName#", cn);
                } else {
                    r.put("xmlArrayResponsePath#", xp);
                    r.put("xmlArrayResponseAttrName#", cn);
                }
            }
            else if(Utils.equalsIgnoreCase(cn, "Id") == false) {
                r.put("valueFormat#", rp);
                r.put("xmlResponsePath#", this.repeatElement + "/" + cn);
                r.put("xmlResponseAttrName#", cn);
            }
        }
    }

    /**
     * Returns back the column name containing the Xero ID.
     */
    private String findXeroIdColumn() throws XeroException {
        // #1 a column flagged as the Xero id takes precedence
        for(int jj=0; jj < this.fieldMap.size(); jj++) {
            // The first flagged column wins here. An empty result turns off the id checks in
            // processResponse.
            if(Utils.toBoolean(this.fieldMap.getProperty(jj, "other:xeroId"), false)) {
                return this.fieldMap.getName(jj);
            }
        }
        // #2 fall back to the key column
        for(int jj=0; jj < this.fieldMap.size(); jj++) {
            if(this.fieldMap.isKey(jj)) {
                return this.fieldMap.getName(jj);
            }
        }
        return "";
    }

    /**
     * Builds the request paths and values for a write. For an existing record its current
     * values are read first and overlaid with the values of the statement; nested line values
     * are numbered, aggregates are assembled and required columns are checked.
     */
    private void buildRequestPaths(XeroDataMap r,
                                   XeroFieldList<XeroField> intf) throws XeroException, Exception
    {
        // default parent element or REST path to insert nodes under to:
        // /"Response" or just "/"
        String h = this.basePath;
        String xeroIdColumn = "";
        String subKey = "";
        // && binds tighter than ||, so Merge counts as an insert only when the operation is
        // INSERT. A set line sequence always makes this false, because the write then addresses an
        // existing line.
        boolean isInsert = Utils.isEmpty(this.lineSequence) && (this.action.equalsIgnoreCase("Post") || this.action.equalsIgnoreCase("Merge") && this.queryInfo.getType() == StatementType.INSERT);
        // Accounting posts append the path suffix
        if(this.schema == XeroSchema.ACCOUNTING && this.action.equals("Post")) {
            // With an empty pathSuffix, h becomes "/Response/".
            h = h + "/" + this.pathSuffix;
        }
        // index of each mapped column by lower-case name
        Hashtable<String, Integer> hm = new Hashtable<>();
        for(int x1 = 0; x1 < this.fieldMap.size(); x1++) {
            hm.put( this.fieldMap.getName(x1).toLowerCase(), x1);
            // key property
            if(Utils.toBoolean(this.fieldMap.getProperty(x1, "other:xeroId"), false) == true) {
                xeroIdColumn = this.fieldMap.getName(x1);
            }
        }

        // column names and values of the request
        ArrayList<String> arF = new ArrayList<>();
        ArrayList<String> arV = new ArrayList<>();
        String aggregatePath = null;
        String aggregateValue = null;
        String lineNumber = "1";
        int x = 0;

        String payslipRecordId = null;
        int lineOffset = 0;
        if(Utils.isEmpty(this.resourceId) == false) {
            // read the existing record's values; nested lines can span several rows
            subKey = Utils.isEmpty(this.subRepeatElement) ? "" : this.subRepeatElement.substring(h.length());
            String resource = r.get("resource");
            boolean isPayslip = Utils.equalsIgnoreCase(resource, "PaySlip");

            if(isPayslip) {
                resource = this.queryInfo.getQuery().getTableName();
            }

            String sql1 = Utils.format("SELECT * FROM {0} WHERE {1}='{2}'",
                    new String[]{resource,
                    xeroIdColumn,
                    quoteLiteral(this.resourceId)});

            if(!Utils.isEmpty(this.tenantId)) {
                sql1 = sql1 + " AND TenantId='" + quoteLiteral(this.tenantId) + "'";
            }

            // PaySlip rows of this query type exclude the row being written
            if(isPayslip && this.queryInfo.getQuery() instanceof DeleteQuery) {
                String payslipRowId = QueryValues.getValue(this.queryInfo.getQuery(), "Id");
                payslipRecordId = payslipRowId.substring(0, payslipRowId.indexOf("|"));
                sql1 = sql1 + " AND Id!='" + quoteLiteral(payslipRowId) + "'";
            }

            ResultRows existingRows = this.connection.getExecutor().prepare(this.connection, 1, sql1).run(this.listener);
            ColumnDefinition[] cols = existingRows.getColumns();

            while(existingRows.next()) {
                x++; // move down one row
                // take the line position from the "Id" column ("position|id")
                int tx = 0;
                while(tx < existingRows.getColumnCount()) {
                    if (Utils.equalsIgnoreCase(cols[tx].getName(), "Id")) {
                        // The Id column must be non-null here. When its value has no "|",
                        // lineNumber keeps the position of the previous row.
                        String v = existingRows.getObject(tx).toString();
                        if (v.contains("|")) {
                            lineNumber = v.substring(0, v.indexOf("|"));

                            // the excluded PaySlip row shifts the later positions down
                            if (payslipRecordId != null) {
                                int t = Utils.parseInt(lineNumber);
                                if (t > Utils.parseInt(payslipRecordId)) {
                                    lineNumber = Utils.intToString(t - 1);
                                }
                            }
                        }
                        break;
                    }
                    else {
                        tx++;
                    }
                }
                // load all of the column pairs for this row
                for (int u = 0; u < existingRows.getColumnCount(); u++) {
                    // NULL and empty read-back values are not carried into the request.
                    String as = cols[u].getName();
                    Object ob = existingRows.getObject(u);
                    String v = ob + "";
                    // skip NULL and empty values
                    boolean iNotNull = ob != null && Utils.isEmpty(v) == false;

                    if (iNotNull == false) {
                        continue;
                    }
                    if (hm.containsKey(as.toLowerCase())) {
                        String pathq = resolvePath(hm.get(as.toLowerCase()).intValue(), h);
                        // nested array columns carry their line position
                        if (this.subArrayPaths.contains(as.toLowerCase()) && pathq.startsWith(subKey)) {
                            arF.add(as.toLowerCase() + "#" + lineNumber);
                        } else {
                            arF.add(as.toLowerCase());
                        }
                        int columnType = this.fieldMap.getTypeOf(as);

                        // BOOLEAN values are lower-cased, and DATE and TIMESTAMP values are
                        // reformatted as "yyyy-MM-dd'T'HH:mm:ss".
                        if (columnType == Types.BOOLEAN) {
                            arV.add(existingRows.getObject(u).toString().toLowerCase());
                        } else if (columnType != Types.DATE && columnType != Types.TIMESTAMP) {
                            arV.add(existingRows.getObject(u) + "");
                        } else {
                            arV.add(DateValue.parse(existingRows.getObject(u).toString(), false, true).format("yyyy-MM-dd'T'HH:mm:ss"));
                        }
                    }
                }
            }
            existingRows.close();
            // an insert goes to the line after the highest existing one
            if(isInsert) {
                // The line positions continue after the last row read. With no rows, lineNumber
                // becomes "0", so lineSequence is "1" and lineOffset is 0. If the last row was
                // "3|abc", lineSequence becomes "4" and lineOffset 3, so a statement column "x#1"
                // is written as "x#4".
                lineNumber = x <= 0 ? "0" : lineNumber;
                this.lineSequence = Utils.intToString(Utils.toInt(lineNumber, 1) + 1);

                // offset of the new lines
                lineOffset = Utils.toInt(lineNumber, 0);
            }
        }
        RowCursor subqueryRows = null;
        ColumnBinding binding = null;
        if(this.isMultiRow) {
            subqueryRows = this.session.openCursor(this.queryStatement.getTableRef());
            binding = new ColumnBinding(subqueryRows, this.queryStatement.getFields(), this.queryInfo.getQuery().getFields(), null, this.fieldMap, null,  true);
        }

        for(int times=0; times < this.expectedRows; times++) {
            if(this.isMultiRow) {
                // Without an id, each pass takes the next subquery row and the next line number,
                // stopping when the rows run out.
                if (Utils.isEmpty(this.resourceId)) {
                    // use next entry, move across rows
                    this.lineSequence = Utils.intToString(Integer.parseInt(Utils.orDefault(this.lineSequence, "0")) + 1);
                    if (subqueryRows.next() == false) break;
                } else {
                    // after the first pass advance to the next line
                    if (times > 0) {
                        this.lineSequence = Utils.intToString(Integer.parseInt(Utils.orDefault(this.lineSequence, "0")) + 1);
                    }
                    // stop once the subquery has no further row for this resource id
                    if (hasMatchingRow(subqueryRows, binding, this.resourceId, this.idField) == false) break;
                }
            }
            // walk through the columns of the statement and collect their values
            for(int j=0; j < intf.size(); j++) {
                XeroField bt = intf.get(j);
                String cName = bt.getName();
                String kp = cName;

                // never allow the tenantid to be processed by the add/update process building
                if(Utils.equalsIgnoreCase(cName, "tenantid") == true) {
                    continue;
                }
                if(hm.containsKey(kp.toLowerCase())) {
                    int ccId = hm.get(kp.toLowerCase()).intValue();
                    // The last aggregate column in the statement wins, and its value is not added
                    // as a column.
                    if (Utils.toBoolean(this.fieldMap.getProperty(ccId, "other:insertAggregate"), false)) {
                        aggregateValue = bt.getValue().getString(null);
                        aggregatePath = this.fieldMap.getProperty(ccId, "other:xpath");
                        continue;
                    } else {
                        // nested array columns carry the line sequence
                        String pathq = resolvePath(hm.get(kp.toLowerCase()).intValue(), h);
                        if (this.subArrayPaths.contains(kp.toLowerCase()) && pathq.startsWith(subKey)) {
                            kp = kp + "#" + Utils.orDefault(this.lineSequence, "1");
                        }
                    }
                }
                String vStrValue = null;
                try {
                    // a "#" in the column name carries a line position, shifted on inserts
                    String colName = cName;
                    int hashPos = -1;
                    // On inserts the line number in the name is shifted past the existing lines.
                    // For example, "LineItem_Quantity#2" with lineOffset 3 becomes
                    // "LineItem_Quantity#5".
                    if (colName.contains("#")) {
                        hashPos = colName.indexOf('#');
                        colName = colName.substring(0, hashPos);
                        if (isInsert) {
                            int line = Utils.toInt(cName.substring(hashPos + 1), 0);
                            kp = colName + "#" + (line + lineOffset);
                        }
                    }
                    boolean isDt = this.fieldMap.getTypeOf(colName) == Types.DATE;
                    boolean isStartDate = Utils.toBoolean(this.fieldMap.getPropertyOf(colName, "other:dateasdatetime"), false);
                    boolean isArray = Utils.toBoolean(this.fieldMap.getPropertyOf(colName, "other:isarray"), false);

                    XeroFieldValue xv = bt.getValue();
                    // In multi-row mode a NULL is replaced by the subquery row's value for the
                    // column of the same name, when that row holds one.
                    if (xv.getType() == XeroValueType.NULL) {
                        // in multi-row mode take the value from the subquery row
                        if(this.isMultiRow) {
                            vStrValue = xv.getString(null);
                            for(int col=0; col < binding.columns.length; col++) {
                                int ui = binding.positions[col];
                                if(Utils.equalsIgnoreCase(binding.columns[col].getName(), cName) && subqueryRows.hasValue(ui)) {
                                    vStrValue = subqueryRows.getString(ui);
                                    break;
                                }
                            }
                        }
                        else {
                            vStrValue = null;
                        }
                    }
                    else if(isDt && isStartDate) {
                        DateValue hdt = xv.getDate(null);
                        vStrValue = hdt.format("yyyy-MM-dd") + "T00:00:00";
                    }
                    else if(isArray == false && isDt) {
                        DateValue hdt = xv.getDate(null);
                        vStrValue = hdt.format("yyyy-MM-dd");
                    }
                    else {
                        vStrValue = xv.getString(null);
                    }
                } catch (Exception e) {
                    throw new XeroException("", ExceptionMessages.getMessage(e));
                }
                // null values are left out of inserts
                if (vStrValue == null && this.action.equals("Post")) {
                    continue;
                }
                // on updates a null is sent as an empty string for VARCHAR columns (except for
                // file endpoints); other nulls are dropped
                if (vStrValue == null && this.action.equals("Merge")) {
                    boolean isInvalidColumn = true;

                    if(!this.isFileEndpoint) {
                        for (int col = 0; col < this.fieldMap.size(); col++) {
                            if (this.fieldMap.getName(col).toLowerCase().equals(cName.toLowerCase())) {
                                if (this.fieldMap.getDataType(col) == Types.VARCHAR) {
                                    vStrValue = "";
                                    isInvalidColumn = false;
                                }
                            }
                        }
                    }
                    if(isInvalidColumn) {
                        continue;
                    }
                }
                // substitute value for existing one (if record exists)
                int colIndex = arF.indexOf(kp.toLowerCase());
                if(colIndex >= 0) {
                    arV.set(colIndex, vStrValue);
                } else {
                    arF.add(kp.toLowerCase());
                    arV.add(vStrValue);
                }
            }
            // One count per completed pass. A pass that stops at the cursor break is not counted.
            this.affectedRowCount++;
        }
        // if insert is being evaluated then verify that each required column is present
        if(this.action.equalsIgnoreCase("Post") && aggregateValue == null) {
            // Read-back values also satisfy this check. For nested columns only line 1 ("name#1")
            // is looked for.
            for(String i : this.requiredColumns) {
                if(arF.contains(i.toLowerCase()) == false &&
                   arF.contains(i.toLowerCase() + "#" + 1) == false)
                {
                    throw new XeroException("XeroADO", "Missing required column: " + i);
                }
            }
        }
        boolean isAggregate = Utils.isEmpty(aggregateValue) == false;

        // without a mapped aggregate path use the parent of the sub repeat element
        if (isAggregate && Utils.isEmpty(aggregatePath)) {
            if(this.subRepeatElement.endsWith("/")) {
                this.subRepeatElement = this.subRepeatElement.substring(0, this.subRepeatElement.length()-1);
            }
            int atx = this.subRepeatElement.lastIndexOf('/');
            aggregatePath = this.subRepeatElement.substring(h.length(), atx);
        }
        boolean isPut = (Utils.isEmpty(this.resourceId) == false);

        // Only an existing record sends an aggregate together with numbered values folded into it.
        // For any other write, the numbered values would reach the throw below.
        if(isPut && isAggregate == true) {
            if (isInsert) {
                // move the numbered values into aggregate nodes placed before the aggregate value
                ArrayList<XmlNode> aggArr = new ArrayList<>();
                StringBuilder sb = new StringBuilder();

                int rCount = 0;
                int masterLen = arF.size();
                // Numbered values move into one XmlNode per line position, and each removal shifts
                // the list by one. For arF ["a", "b#1", "c#2"], "a" stays, "b#1" goes into node 0
                // and "c#2" into node 1. i + rCount always points at the entry not yet examined.
                for(int i=0; i < masterLen; i++) {
                    String k1 = arF.get(i + rCount);
                    int p = k1.indexOf("#");
                    if (p == -1) {
                        continue;
                    }

                    // "#n" is 1-based, so "x#3" lands in node index 2. Positions with no values
                    // leave null slots, which are skipped when the nodes are assembled.
                    int pos = Utils.toInt(k1.substring(p + 1), 1) - 1;
                    while (aggArr.size() <= pos) {
                        aggArr.add(null);
                    }

                    if (aggArr.get(pos) == null) {
                        aggArr.set(pos, new XmlNode());
                        aggArr.get(pos).setSingle(false);
                    }
                    String colName = k1.substring(0, p);
                    // A numbered column with no mapping keeps its entry in arF. Its node slot may
                    // still be created, but it stays empty.
                    if (hm.containsKey(colName) == false) {
                        continue;
                    }
                    String path = resolvePath(hm.get(colName).intValue(), h);
                    // make the path relative to the aggregate path
                    path = path.replace(aggregatePath, "");
                    // path should start with a slash
                    if (path.startsWith("/") == false) {
                        path = "/" + path;
                    }

                    aggArr.get(pos).add(path, arV.get(i + rCount));
                    // remove aggregate values from the request statement
                    arF.remove(i + rCount);
                    arV.remove(i + rCount);
                    // one entry was removed so shift the index for the next iteration
                    rCount--;
                }
                // assemble the aggregate nodes in sequential order
                for (XmlNode at : aggArr) {
                    if (at == null) {
                        continue;
                    }
                    sb.append(at.toString());
                }
                sb.append(aggregateValue);
                aggregateValue = sb.toString();
            } else {
                // just remove the numbered values from the request
                int km = 0;
                int q = arF.size();
                for (int i = 0; i < q; i++) {
                    if (arF.get(i + km).contains("#")) {
                        arF.remove(i + km);
                        arV.remove(i + km);
                        km--;
                    }
                }
            }
        }
        // inject the record ID for existing records
        if(Utils.isEmpty(this.resourceId) == false) {
            // The id path is added before any column path, and only when the id column is mapped.
            if (hm.containsKey(this.idField.toLowerCase())) {
                int loc = hm.get(this.idField.toLowerCase()).intValue();
                String path = resolvePath(loc, h);
                r.put("xmlRequestPath#", path);
                r.put("xmlRequestPathValue#", this.resourceId);
            }
        }
        // at least one aggregated element exists within the collection
        if(isAggregate) {
            if(Utils.isEmpty(aggregatePath)) {
                if(this.subRepeatElement.endsWith("/")) {
                    this.subRepeatElement = this.subRepeatElement.substring(0, this.subRepeatElement.length()-1);
                }
                int atx = this.subRepeatElement.lastIndexOf('/');
                aggregatePath = this.subRepeatElement.substring(h.length(), atx);
            }
            r.put("xmlRequestAggregatePath", aggregatePath);
            r.put("xmlRequestAggregateValue", aggregateValue);
        }
        //
        // walk through the collected columns and add their request paths
        //
        for(String ds : arF) {
            String columnKey = ds;
            // A null value is written as an empty string.
            String dsV = arV.get(arF.indexOf(ds)) == null ? "" : arV.get(arF.indexOf(ds));
            int line = 0;
            int hashPos = columnKey.indexOf("#");
            // the number after "#" is the 1-based line position
            if(hashPos >= 0) {
                line = Utils.toInt(columnKey.substring(hashPos+1), 0);
                columnKey = columnKey.substring(0, hashPos);
            }
            if(hm.containsKey(columnKey.toLowerCase())) {
                int it = hm.get(columnKey.toLowerCase()).intValue();
                int dType = this.fieldMap.getColumn(it).getType();
                // synthetic columns are not written
                if(this.fieldMap.getColumn(it).isSynthetic()) {
                    continue;
                }
                String pathNameFinal = resolvePath(it, h);

                // a column with an other:Category property ("name=value") adds that node next to it
                String catValue = Utils.orDefault(this.fieldMap.getProperty(it, "other:Category"), "");
                // Example: "Kind=A" adds a sibling node ".../Kind" with value "A". The split is at
                // the last "=".
                if(Utils.isEmpty(catValue) == false) {
                    String catNodePath = pathNameFinal.substring(0, pathNameFinal.lastIndexOf("/"));
                    int px = catValue.lastIndexOf("=");
                    String categoryNodeValue = catValue.substring(px+1);
                    String categoryNodeName = catValue.substring(0, px);
                    r.put("xmlRequestPath#", catNodePath + "/" + categoryNodeName);
                    r.put("xmlRequestPathValue#", categoryNodeValue);
                }
                // add the parent path, array position, and child path to the request
                if(line > 0) {
                    // aggregate values and line item values cannot be combined
                    if(aggregateValue != null) {
                        // Numbered values and an aggregate cannot both be sent. For an existing
                        // record the numbered values were already removed above, so this is only
                        // reached otherwise.
                        throw new XeroException("Xero", "Cannot provide both insert aggregate and line item values");
                    }
                    String subPath = this.subRepeatElement.substring(h.length());
                    if(pathNameFinal.startsWith(subPath)) {
                        int l = subPath.length();
                        String q = pathNameFinal.substring(l + 1);
                        // Example: key "lineitem_quantity#2" with subPath
                        // "/Invoices/Invoice/LineItems/LineItem" gives
                        // "/Invoices/Invoice/LineItems/LineItem[1]/Quantity". A numbered value
                        // whose path is not under subPath is not written.
                        r.put("xmlRequestPath#", subPath + "[" + (line - 1) + "]/" + q);
                        if(dType == Types.BOOLEAN) {
                            r.put("xmlRequestPathValue#", dsV.toLowerCase());
                        }
                        else if(dType == Types.TIMESTAMP) {
                            r.put("xmlRequestPathValue#", DateValue.parse(dsV, false, true).format("yyyy-MM-dd'T'HH:mm:ss"));
                        }
                        else {
                            r.put("xmlRequestPathValue#", dsV);
                        }
                    }
                }
                else { // array columns hold comma separated values
                    if(this.arrayPaths.contains(ds.toLowerCase())) {
                        int p1 = pathNameFinal.lastIndexOf("/");
                        // parent node
                        String pathPart = pathNameFinal.substring(0, p1);
                        // child node
                        String nodeChildName = pathNameFinal.substring(p1+1);
                        // Example: "x,y" gives ".../Parent[0]/Child"="x" and
                        // ".../Parent[1]/Child"="y".
                        String[] arrayValues = Utils.splitValues(dsV, true, ",");

                        for(int t1=0; t1 < arrayValues.length; t1++) {
                            r.put("xmlRequestPath#", pathPart + "[" + t1 + "]/" + nodeChildName);
                            r.put("xmlRequestPathValue#", arrayValues[t1]);
                        }
                    }
                    else { // for simple columns - most are strings, some are not
                        r.put("xmlRequestPath#", pathNameFinal);
                        if(dType == Types.BOOLEAN) {
                            r.put("xmlRequestPathValue#", dsV.toLowerCase());
                        } else if (dType == Types.TIMESTAMP) {
                            r.put("xmlRequestPathValue#", DateValue.parse(dsV, false, true).format("yyyy-MM-dd'T'HH:mm:ss"));
                        } else {
                            r.put("xmlRequestPathValue#", dsV);
                        }
                    }
                }
            }
        }
    }

    /**
     * Doubles single quotes so the value can be placed inside a quoted SQL string literal.
     */
    private static String quoteLiteral(String value) {
        // "it's" becomes "it''s". A null value is returned unchanged.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Returns the request path of a mapped column relative to the given root path.
     */
    private String resolvePath(int xx, String rootPath) throws XeroException {
        // get the column's mapped path, example: Invoice/InvoiceID
        String path = Utils.orDefault(this.fieldMap.getProperty(xx, "other:xPath"), "");
        String colName = Utils.orDefault(this.fieldMap.getName(xx), "");
        String pathNameFinal;
        // With rootPath "/Response" and repeatElement "/Response/Invoices/Invoice", column "Total"
        // gives "/Invoices/Invoice/Total". A relative "Contact/Name" gives
        // "/Invoices/Invoice/Contact/Name". Absolute paths only have the root's length cut,
        // without checking that they start with it.
        if(Utils.isEmpty(path)) {
            pathNameFinal = this.repeatElement.substring(rootPath.length()) + "/" + colName;
        }
        else {
            // absolute paths only lose the root path; relative ones go under the repeat element
            if(path.startsWith("/")) {
                pathNameFinal = path.substring(rootPath.length());
            }
            else {
                pathNameFinal = this.repeatElement.substring(rootPath.length()) + "/" + path;
            }
        }
        return pathNameFinal;
    }

    /**
     * Scans the field mapping to locate required columns and columns that represent array paths in
     * the response.
     */
    private void scanColumnMetadata() throws XeroException
    {
        for(int t1 = 0; t1 < this.fieldMap.size(); t1++) {
            boolean isArray = Utils.toBoolean(this.fieldMap.getProperty(t1, "other:isarray"), false);
            boolean isRequired = Utils.toBoolean(this.fieldMap.getProperty(t1, "Required"), false);
            String colName = this.fieldMap.getName(t1);
            // collect the required columns
            if(isRequired == true) {
                this.requiredColumns.add(colName);
            }
            // array columns under the sub repeat element are kept apart from the others
            if(isArray && Utils.isEmpty(this.fieldMap.getProperty(t1, "other:xPath")) == false) {
                String path = Utils.orDefault(this.fieldMap.getProperty(t1, "other:xPath"), "");
                if(path.startsWith("/") == false) {
                    path = this.repeatElement + "/" + path;
                }
                if(Utils.isEmpty(path) == false && Utils.isEmpty(this.subRepeatElement) == false && path.startsWith(this.subRepeatElement)) {
                    this.subArrayPaths.add(colName.toLowerCase());
                } else {
                    this.arrayPaths.add(colName.toLowerCase());
                }
            }
        }
    }

    /**
     * Counts the rows of the subquery of a filtered query and, if requested, collects the distinct
     * non-empty values of the given column.
     */
    private ArrayList<String> collectResourceIds(XeroQuery q, DataSourceSession session, String colId, FieldMapping fMapping, boolean collectIds) throws XeroException {
        ArrayList<String> ar = new ArrayList<>();

        SelectQuery sn = ((FilteredXeroQuery)q).getSubquery();

        try {
            RowCursor rs = session.openCursor(sn.getTableRef());
            ColumnBinding binding = new ColumnBinding(rs, sn.getFields(), q.getFields(), null, fMapping, null, true);

            // Every row is counted, whether or not ids are collected. Ids keep first-seen order,
            // without duplicates or empty values.
            while(rs.next()) {
                this.expectedRows++;
                // only count the rows
                if(collectIds == false) {
                    continue;
                }
                // search column names and only fetch those columns used in result set
                for(int ui=0; ui < binding.columns.length; ui++) {
                    int upm = binding.positions[ui];
                    if(Utils.equalsIgnoreCase(binding.columns[ui].getName(), colId) == false) {
                        continue;
                    }
                    String v1 = null;
                    if(rs.hasValue(upm)) {
                        v1 = rs.getString(upm);
                    }
                    // add only non-empty values not already loaded
                    if(Utils.isEmpty(v1) == false && ar.contains(v1) == false) {
                        ar.add(v1);
                    }
                }
            }

        } catch(Exception e) {
            // Any failure while reading, including a XeroException, is reported with this one
            // message.
            throw new XeroException("Xero", "Unable to initialize resource Id list.");
        }
        return ar;
    }

    /**
     * Advances the cursor until a row whose given column holds the value is found.
     */
    private static boolean hasMatchingRow(RowCursor rs, ColumnBinding columnMetaData, String value, String colName) throws XeroException
    {
        while(rs.next()) {
            for(int a=0; a < columnMetaData.columns.length; a++) {
                int ui = columnMetaData.positions[a];
                if(Utils.equalsIgnoreCase(columnMetaData.columns[a].getName(), colName) == false) {
                    continue;
                }
                if(rs.hasValue(ui)) {
                    // The column name is matched case-insensitively, but the value exactly.
                    // Non-matching rows are consumed.
                    if(rs.getString(ui).equals(value)) {
                         return true;
                    }
                }
            }
        }
        return false;
    }

    public static void writeRows(ColumnDefinition[] colDataType, DataSourceSession session, Vector<XeroDataMap> rows) throws XeroException
    {
        // add tracking "id" column to the definition
        if(colDataType == null || colDataType.length == 0) {
            colDataType = new ColumnDefinition[1];
            colDataType[0] = new ColumnDefinition("id", Types.VARCHAR, 32);
        }
        // The columns are added to the session's column list, and each row is written in that
        // column order.
        List<ColumnDefinition> fields = session.getColumnList();
        for(ColumnDefinition jt : colDataType) {
            fields.add(jt);
        }

        RowWriter writer = session.getWriter();
        writer.setColumns(fields.toArray(new ColumnDefinition[0]));

        for(XeroDataMap dm : rows) {
            Vector<Object> arr = new Vector<>(fields.size());
            for(ColumnDefinition jt : fields ) {
                arr.add(dm.get(jt.getName()));
            }
            try {
                writer.addRow(arr);
            } catch(Exception e) {
                throw new XeroException("", ExceptionMessages.getMessage(e), e);
            }
        }
    }
}
