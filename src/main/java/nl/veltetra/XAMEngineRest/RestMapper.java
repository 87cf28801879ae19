/*
 * Turns a slash-separated REST path and an HTTP method into an address string in XAM notation,
 * along with an operation name, a target context, the current and parent ids and extra filter
 * parameters that callers read back through getters. The constructors first run init, which sets
 * up the JDBC pool and model factories, and then map. map looks up each path segment in
 * xam_api_def by name and by the previous segment's id, lets the HTTP method and the last
 * definition choose the context and operation, and chains the segments into the address. When a
 * servlet request is given, getXAMFilter turns query keys of the form field[op] into filter
 * clauses, and setFieldsFromRequest then records the paging and formatting flags.
 */
package nl.veltetra.XAMEngineRest;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import nl.veltetra.XAMEngineRest.model.ApiDefinition;
import nl.veltetra.xam.base.ModelDefFactory;
import nl.veltetra.xam.base.ModelFactory;
import nl.veltetra.xam.base.model.Context;
import nl.veltetra.xam.base.model.DisplayType;
import nl.veltetra.xam.base.model.ModelException;
import nl.veltetra.xam.base.model.Question;
import nl.veltetra.xam.base.util.ResultSetMapper;
import nl.veltetra.xam.engine.sql.JdbcBase;
import nl.veltetra.xam.engine.sql.NamedParameterStatement;
import nl.knowledgeplaza.util.ConfigurationProperties;
import nl.knowledgeplaza.util.Log4jUtil;
import nl.knowledgeplaza.util.pool.JdbcConnectionPoolFactory;

import org.apache.log4j.Logger;

/** 
 * Maps RESTful request paths to XAM addresses
 */
public class RestMapper extends JdbcBase {

	private static final long serialVersionUID = 1L;
	public static final String SOURCECODE_VERSION = "$Revision: 1.4 $";

	private static Logger log4j = Log4jUtil.createLogger();

	/**
	 * map drops the first character before splitting, so the path is expected to start with a
	 * slash.
	 */
	private String iPath = null;
	private String iMethod = null;
	/**
	 * Set by map to read, list, update, create or delete, or to the last definition's override
	 * operation on GET or HEAD.
	 */
	private String iOperation = null;
	/**
	 * Extra filters that map appends to the address; map also adds an instance_id entry here when
	 * the path ends on an id, and init replaces null with an empty map.
	 */
	private Map<String, String[]> iParams = null;
	
	/**
	 * map moves the most recent id here when a later segment opens a collection without an id,
	 * clearing iId.
	 */
	private Integer iParentId = null;
	private Integer iId = null;
	private String iXamAddress = null;
	/**
	 * Set to true only on GET or HEAD when the last definition carries an override operation.
	 */
	private boolean iStandardOperation = false;
	private Context iTargetContext = null;
	ModelFactory iMF;
	ModelDefFactory iMDF;
	
	/**
	 * Null when the method is passed as a string; in that case getXAMFilter returns an empty
	 * filter and setFieldsFromRequest does nothing.
	 */
	private HttpServletRequest iReq = null;

	// settings for special requests
	private boolean iDoDef;

	private boolean iDoPretty;

	/**
	 * Null unless the query string carries a numeric page or pageSize value.
	 */
	private Integer iDoPage;

	private Integer iDoPageSize;

	private String iDoOrder;

	/**
	 * Runs only init, so a path and method must be set and map called explicitly before the mapped
	 * getters return anything.
	 */
	public RestMapper() {
		init();
	}

	/** Expects a path of domain/person/113324/social/dob; the method (GET, PUT, DELETE, POST) is taken from the request */
	public RestMapper(String path, HttpServletRequest pReq, Map<String, String[]> pParams) throws ApiException {
		iPath = path;
		iMethod = pReq.getMethod();
		iReq = pReq; 
		iParams = pParams;
		// init must run before map because map reads definitions through the pool and factories
		// that init creates; the fields are assigned first because init checks iParams.
		init();
		map();
		setFieldsFromRequest(); 
	}

	/**
	 * Without a request no query-string filters are applied and the do-flags keep their defaults.
	 */
	public RestMapper(String path, String pMethod, Map<String, String[]> pParams) throws ApiException {
		iPath = path;
		iMethod = pMethod;
		iReq = null; 
		iParams = pParams;
		init();
		map();
	}

	private void init() {
		// getDefinition borrows and returns connections from the pool named by this configuration
		// key.
		iJdbcPool = ConfigurationProperties.get().get("xam.jdbcPoolName");
		iJdbcConnectionPool = JdbcConnectionPoolFactory.getConnectionPool(iJdbcPool);
		iMF = new ModelFactory();
		iMDF = new ModelDefFactory(); 
		if (iParams == null) {
			iParams = new HashMap<String, String[]>();
		}
	}
	/**
	 * @return the path
	 */
	public String getPath() {
		return iPath;
	}
	/**
	 * @param pPath the path to set
	 */
	public void setPath(String pPath) {
		this.iPath = pPath;
	}
	/**
	 * @return the method
	 */
	public String getMethod() {
		return iMethod;
	}
	/**
	 * @param pMethod the method to set
	 */
	public void setMethod(String pMethod) {
		this.iMethod = pMethod;
	}
	/**
	 * @return the operation
	 */
	public String getOperation() {
		return iOperation;
	}
	/**
	 * @param pOperation the operation to set
	 */
	public void setOperation(String pOperation) {
		this.iOperation = pOperation;
	}

	/**
	 * @return the params
	 */
	public Map<String, String[]> getParams() {
		return iParams;
	}
	/**
	 * @param pParams the params to set
	 */
	public void setParams(Map<String, String[]> pParams) {
		this.iParams = pParams;
	}
	/**
	 * @return the parentId
	 */
	public Integer getParentId() {
		return iParentId;
	}
	/**
	 * @param pParentId the parentId to set
	 */
	public void setParentId(Integer pParentId) {
		this.iParentId = pParentId;
	}
	/**
	 * @return the id
	 */
	public Integer getId() {
		return iId;
	}
	/**
	 * @param pId the id to set
	 */
	public void setId(Integer pId) {
		this.iId = pId;
	}
	/**
	 * @return the xamAddress
	 */
	public String getXamAddress() {
		return iXamAddress;
	}
	/**
	 * @return the standardOperation
	 */
	public boolean isStandardOperation() {
		return iStandardOperation;
	}

	/**
	 * @return the targetContext
	 */
	public Context getTargetContext() {
		return iTargetContext;
	}

	/**
	 * @param pTargetContext the targetContext to set
	 */
	public void setTargetContext(Context pTargetContext) {
		this.iTargetContext = pTargetContext;
	}

	/**
	 * Map a RESTful request to XAM Engine construct
	 * @return Returns a path in XAM notation
	 * @throws ApiException
	 */
	public String map() throws ApiException {
		log4j.info("map path: " + iPath);
		StringBuilder lRetVal = new StringBuilder();
		// substring(1) drops the leading slash, so "/domain/person/113324" splits into domain,
		// person and 113324.
		String[] lPath = iPath.substring(1).split("/");
		LinkedList<ApiDefinition> lXamPath = new LinkedList<ApiDefinition>();
		Context lContext = null;

		// Look up the API definition of each path element, chained by parent
		for (String item: lPath) {
			// The parent is the id of the previous segment's definition, and null for the first
			// one, so top-level segments match rows whose parent_id is null.
			Integer parent = null;
			if (!lXamPath.isEmpty()) {
				if (lXamPath.getLast() != null) {
					parent = lXamPath.getLast().getId();
				}
			}
			log4j.info("item " + lXamPath.size() + ":" + item + ", parent: " + parent);
			// Any all-digit segment resolves to the "{id}" row under the current parent and keeps
			// the digits as its address id; for example, 113324 after person gives the person {id}
			// definition with address id 113324.
			if (item.matches("[0-9]+")) {
				try {
					ApiDefinition def = getDefinition("{id}", parent);
					def.setXamAddressId(item);
					lXamPath.add(def);
				} catch (SQLException | NullPointerException e) {
					throw new ApiException(e); 
				}
			} else {
				ApiDefinition def;
				try {
					def = getDefinition(item, parent);
					lXamPath.add(def); 
				} catch (SQLException | NullPointerException e) {
					throw new ApiException("Not found", e);
				} 
			}
		}
		// Only the last definition decides the operation and the target context.
		ApiDefinition lDef = lXamPath.getLast(); 
		log4j.info("Last item: " + lDef);

		try {
			// A context id of 0 means the method is not allowed for this definition; a method
			// outside these five leaves the operation and context unset.
			switch (getMethod()) {
			case "HEAD":
			case "GET":
				// An override operation is taken verbatim and no context is loaded, so the target
				// context stays null.
				if (lDef.getOverrideOperation() != null) {
					iOperation = lDef.getOverrideOperation();
					iStandardOperation = true;
					break;
				}
				// A definition with an id reads a single instance; one without an id lists the
				// collection.
				if (lDef.getXamAddressId() != null) {
					if (lDef.getReadContextId() == 0) {
						throw new ApiException("Not allowed");
					}
					lContext = iMF.getContext(lDef.getReadContextId()); 
					iOperation = "read"; 
				} else {
					if (lDef.getListContextId() == 0) {
						throw new ApiException("Not allowed");
					}
					lContext = iMF.getContext(lDef.getListContextId()); 
					iOperation = "list"; 
				}
				break;
			case "PUT":
				if (lDef.getEditContextId() == 0) {
					throw new ApiException("Not allowed"); 
				}
				lContext = iMF.getContext(lDef.getEditContextId()); 
				iOperation = "update"; 
				break;
			case "POST":
				if (lDef.getAddContextId() == 0) {
					throw new ApiException("Not allowed"); 
				}
				lContext = iMF.getContext(lDef.getAddContextId());
				iOperation = "create"; 
				break;
			// DELETE checks and loads the edit context, the same one PUT uses.
			case "DELETE":
				if (lDef.getEditContextId() == 0) {
					throw new ApiException("Not allowed"); 
				}
				lContext = iMF.getContext(lDef.getEditContextId());
				iOperation = "delete"; 
				break;
			}
		} catch (ModelException e1) {
			throw new ApiException(e1);
		}

		log4j.info("target context: " + lContext);
		// Stored before the address is built, because the branch for a final id segment reads it
		// back through getTargetContext.
		iTargetContext = lContext; 

		try {
			// A second pass over every definition builds the address, updating iId and iParentId
			// along the way.
			for (ApiDefinition def: lXamPath) {
				// If an override operation was set, and there as id (needed to perform the operaion), use this
				if (def.getOverrideOperation() != null && def.getXamAddressId() != null) {
					lRetVal.append(def.getXamAddressId()); 
					iId = Integer.valueOf(def.getXamAddressId());

					// If no override operation was set, chain the path
				} else if (def.getOverrideOperation() == null) {
					if (def.getXamAddressId() != null) {
						lRetVal.append("/C:"); 
						// On the final id segment the id is not put in the path; it goes into
						// iParams under the base context's mv name and is emitted later in the
						// trailing bracket.
						if (def == lDef) {
							// We are at the last step
							Context base = iMF.getContext(def.getBaseContextId()); 
							lRetVal.append(getTargetContext().getContextId()); 
							String[] val = {def.getXamAddressId()}; 
							iParams.put(base.getMvName() + ".instance_id", val); 
						} else {
							// Get base context
							Context base = iMF.getContext(def.getBaseContextId()); 
							// Intermediate id segments become a filtered context step; for
							// example, base code P, mv name p and id 113324 give
							// "/C:P[p.instance_id=113324]".
							lRetVal.append(base.getContextCode()); 
							lRetVal.append("["); 
							lRetVal.append(base.getMvName());
							lRetVal.append(".instance_id=");
							lRetVal.append(def.getXamAddressId()); 
							lRetVal.append("]"); 
						}
						iId = Integer.valueOf(def.getXamAddressId());
					} else {
						// There is no id
						if (def == lDef) {
							// This is the last entry in the path
							if (def.getOverrideOperation() == null) {
								// A final segment without an id yields address type, colon and
								// target context code, followed by the query-string filter when
								// that filter is not empty.
								lRetVal.append(def.getXamAddressType());
								lRetVal.append(":");
								lRetVal.append(lContext.getContextCode());
								String params = getXAMFilter(def);
								if (def.getXamAddressId() != null) {
									Context base = iMF.getContext(def.getBaseContextId()); 
									if (params != null && !params.isEmpty()) {
										params = ""; 
									} else {
										params = " and " + params;
									}
									params = base.getMvName() + ".instance_id=" + def.getXamAddressId() + params; 
								}

								if (params != null && !params.isEmpty()) {
									lRetVal.append("["); 
									lRetVal.append(params);
									lRetVal.append("]"); 
								}
							}

							// A path ending on a collection keeps the last seen id as the parent;
							// for example, /person/113324/social gives parent 113324 and id null.
							if (def.getXamAddressId() == null) {
								iParentId = iId;
								iId = null;
							} else {
								iId = Integer.valueOf(def.getXamAddressId());
							}
						} else {
							// Without a base context only the address type is added
							if (def.getBaseContextId() == 0) {
								lRetVal.append(def.getXamAddressType());  
								lRetVal.append(":"); 
							} else {
								iParentId = iId;
								iId = null;
							}
						}
					}
				} 
			} 
		} catch (ModelException e1) {
			throw new ApiException(e1);
		}

		// Every value of every entry becomes its own clause joined by " and ", and keys without
		// instance_id get an @ prefix; for example, p.instance_id=113324 and status=open give
		// "[p.instance_id=113324 and @status=open]", in the map's iteration order.
		if (iParams != null && iParams.size() > 0) {
			lRetVal.append("[");
			String lAnd = "";
			for (Entry<String, String[]> param: iParams.entrySet()) {
				for (String p: param.getValue()) {
					lRetVal.append(lAnd);
					lAnd = " and ";
					if (!param.getKey().contains("instance_id")) {
						lRetVal.append("@"); 
					}
					lRetVal.append(param.getKey()).append("=").append(p);
				}
			}
			lRetVal.append("]"); 
		}

		iXamAddress = lRetVal.toString();

		return iXamAddress;
	}

	/**
	 * Flags are matched case-sensitively: def and pretty are set just by being present, and a
	 * non-numeric page or pageSize raises NumberFormatException, which is wrapped in ApiException.
	 */
	private void setFieldsFromRequest() throws ApiException {

		if (iReq == null) {
			return; 
		}

		Map<String, String[]> lParams = iReq.getParameterMap(); 
		for (Entry<String, String[]> lParam : lParams.entrySet()) {
			String key = lParam.getKey();
			String[] values = lParam.getValue(); 

			try {
				switch (key) {
				case "def":
					iDoDef = true;
					break;
				case "pretty":
					iDoPretty = true;
					break;
				case "page":
					// Only the first value of a repeated key is used.
					iDoPage = Integer.valueOf(values[0]);
					break;
				case "pageSize":
					iDoPageSize = Integer.valueOf(values[0]);
					break;
				case "order":
					iDoOrder = values[0];
					break;
				}
			} catch (Exception e) {
				throw new ApiException(e);
			}			
			
		}
	}

	private String getXAMFilter(ApiDefinition def) throws ApiException  {
		String lRetVal = null; 
		// Matches keys such as name[eq], where group 1 is the field tag and group 2 the operator;
		// find lets the pattern match anywhere in the key.
		String regex = "(\\w*)\\[(\\w*)\\]"; 

		final Pattern pattern = Pattern.compile(regex);

		List<String> lFilters = new ArrayList<String>();

		if (iReq == null) {
			return ""; 
		}

		try {
			// Field tags are resolved against the base context of the definition being filtered.
			Context c = iMF.getContext(def.getBaseContextId());

			Map<String, String[]> lParams = iReq.getParameterMap(); 
			for (Entry<String, String[]> lParam : lParams.entrySet()) {
				String key = lParam.getKey();
				String[] values = lParam.getValue(); 

				// Filter out default keywords
				if (!(key.equalsIgnoreCase("def") || key.equalsIgnoreCase("pretty") || key.equalsIgnoreCase("page") || key.equalsIgnoreCase("limit"))) {
					final Matcher matcher = pattern.matcher(key);
					if (matcher.find()) {
						String field = matcher.group(1);
						String oper = matcher.group(2);
						Optional<Question> questionByTag = c.getQuestionByTag(field);
						// An unknown tag fails the request with status 404.
						if (!questionByTag.isPresent()) {
							ApiException e = new ApiException("Parameter " + field + " is no valid tag in context " + c.getContextName());
							e.setStatus(404);
							throw e; 
						}
						Question q = questionByTag.get();
						for (String val : values) {
							// the value goes in quotes, with its own quotes doubled
							val = val.replace("'", "''");
							String filter = null; 
							// The syntax of supported operators differs per type
							switch (oper) {
							case "eq":
								DisplayType dt = iMDF.getDisplayType(q.getDisplayTypeId());
								String base = dt.getQuestionType().getBase();
								String lOper = "ilike";
								if (base == null) {
									base = "txt"; 
								} 
								boolean quoteEscape = false; 
								switch (base) {
								// txt and largetxt compare with ilike against a quoted value, so
								// name[eq]=Ann gives "@name ilike 'Ann'"; date wraps the value in
								// a sanatizedate call; msel builds its clause directly; every
								// other base uses = with a quoted value.
								case "txt":
								case "largetxt":		
									quoteEscape = true; 
									lOper = "ilike"; 
									break; 
								case "date": 
									lOper = "ilike"; 
									val = "kp_util.sanatizedate('" + val + "')"; 
									break;
								case "msel":
									lOper = "@>";
									filter = "'" + val + "'=any(@" + field + ")"; 
									break;
								default: 
									lOper = "="; 
									val = "'" + val + "'";
									break; 
								}
								if (quoteEscape) {
									filter = "@" + field + " " + lOper + " '" + val + "'";
								}
								// Reached for date and default bases, whose value already carries
								// its own quoting or function call.
								if (filter == null) {
									filter = "@" + field + " " + lOper + " " + val;
								}
								break;
							// The comparison operators quote the value as text regardless of the
							// field's type.
							case "gt":
								filter = "@" + field + " > '" + val + "'";
								break;
							case "lt":
								filter = "@" + field + " < '"+ val + "'";
								break;
							case "gteq":
								filter = "@" + field + " >= '"+ val + "'";
								break;
							case "lteq":
								filter = "@" + field + " <= '"+ val + "'";
								break;
							case "contains":
								filter = "@" + field + " ilike'%"+ val + "%'";
								break;
							// Any other operator rejects the whole request.
							default: 
								throw new ApiException("Operator [" + oper + "] not valid!");
							}
							if (filter != null) lFilters.add(filter);
						}
					} 
				} 
			} 
		} catch (ModelException e) {
			throw new ApiException(e);
		}

		// Joining an empty list gives an empty string, which map treats as no filter.
		lRetVal = String.join(" AND ", lFilters); 

		return lRetVal; 
	}

	@Override
	public String toString() {
		// Leaves out the target context, the request and the do-flags.
		return "RestMapper [iPath=" + iPath + ", iMethod=" + iMethod + ", iOperation=" + iOperation + ", iParams="
				+ iParams + ", iParentId=" + iParentId + ", iId=" + iId + ", iXamAddress=" + iXamAddress
				+ ", iStandardOperation=" + iStandardOperation + "]";
	}

	public ApiDefinition getDefinition(String pName, Integer pParent) throws SQLException {
		ResultSetMapper<ApiDefinition> lMapper = new ResultSetMapper<>(); 
		ResultSet resultSet = null;
		Connection connection = getConnection();
		// "is not distinct from" lets a null parent match a null parent_id, which plain equality
		// would not.
		String lSql = "select * from xam_api_def where name=:name and parent_id is not distinct from :parent";
		List<ApiDefinition> pojoList;
		// closing the statement closes its result set
		try (NamedParameterStatement lStmt = new NamedParameterStatement(connection, lSql)) {
			lStmt.setString("name", pName);
			lStmt.setObject("parent", pParent);
			resultSet = lStmt.executeQuery();
			pojoList = lMapper.mapRersultSetToObject(resultSet, ApiDefinition.class);
		} finally {
			// The connection goes back to the pool even when the query fails; closing the
			// statement through try-with-resources also closes its result set.
			returnConnection(connection);
		}
		// Only the first mapped row is returned, and any further rows with the same name and
		// parent are ignored.
		return pojoList.get(0);
	}

	/**
	 * @return the iDoDef
	 */
	public boolean isDoDef() {
		return iDoDef;
	}

	/**
	 * @param pDoDef the iDoDef to set
	 */
	public void setDoDef(boolean pDoDef) {
		this.iDoDef = pDoDef;
	}

	/**
	 * @return the iDoPretty
	 */
	public boolean isDoPretty() {
		return iDoPretty;
	}

	/**
	 * @param pDoPretty the iDoPretty to set
	 */
	public void setDoPretty(boolean pDoPretty) {
		this.iDoPretty = pDoPretty;
	}

	/**
	 * @return the iDoPage
	 */
	public Integer getDoPage() {
		return iDoPage;
	}

	/**
	 * @param pDoPage the iDoPage to set
	 */
	public void setDoPage(Integer pDoPage) {
		this.iDoPage = pDoPage;
	}

	/**
	 * @return the iDoPageSize
	 */
	public Integer getDoPageSize() {
		return iDoPageSize;
	}

	/**
	 * @param pDoPageSize the iDoPageSize to set
	 */
	public void setDoPageSize(Integer pDoPageSize) {
		this.iDoPageSize = pDoPageSize;
	}

	/**
	 * @return the iDoOrder
	 */
	public String getDoOrder() {
		return iDoOrder;
	}

	/**
	 * @param pDoOrder the iDoOrder to set
	 */
	public void setDoOrder(String pDoOrder) {
		this.iDoOrder = pDoOrder;
	}

}
