/*
 * Exposes a REST API that turns each request path, through RestMapper, into a dataset operation of
 * the shared XamEngine or an Instance of the model, and writes the results as JSON or XML. GET and
 * DELETE run a standard operation named dataset.operation when the mapper reports one. Otherwise
 * they split the mapped xam path into a dataset name and a resource path and run a RestOperation.
 * POST and PUT both parse the JSON body into a map and save it through ModelFactory as a new or
 * existing instance. Failures in the handlers become a JSON error object from setError, which also
 * logs an identifying error id. setAnswers fills an instance's answers from a JSON tree and
 * recurses into the child instances of sets.
 */
package nl.veltetra.XAMEngineRest;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import java.io.IOException;
import java.sql.SQLException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nl.veltetra.xam.base.InstanceProcessor;
import nl.veltetra.xam.base.ModelFactory;
import nl.veltetra.xam.base.model.Answer;
import nl.veltetra.xam.base.model.Context;
import nl.veltetra.xam.base.model.Instance;
import nl.veltetra.xam.base.model.ModelException;
import nl.veltetra.xam.engine.Dataset;
import nl.veltetra.xam.engine.DatasetException;
import nl.veltetra.xam.engine.Operation;
import nl.veltetra.xam.engine.OperationException;
import nl.veltetra.xam.engine.XamEngine;
import nl.veltetra.xam.engine.dataset.xam.RestOperation;
import nl.knowledgeplaza.servlets.ServletUtil;
import nl.knowledgeplaza.util.ExceptionUtil;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.log4j.Logger;

/**
 * Servlet implementation class xamApiServlet
 */
public class xamApiServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	private static Logger log4j = Log4jUtil.createLogger();
	
	/**
	 * Engine shared by every request thread; it is assigned once in init and afterwards only read,
	 * through getDataset.
	 */
	protected XamEngine iXE = null;
	
	private Matcher iMatchOperation = null;
	
    /**
     * @see HttpServlet#HttpServlet()
     */
    public xamApiServlet() {
        super();
    }

	/**
	 * @see HttpServlet#init(ServletConfig)
	 */
	public void init(ServletConfig pConfig) throws ServletException 
	{
		// Must run before any request handler, since each handler looks datasets up through iXE.
		iXE = new XamEngine();
	}

	/**
	 * @see HttpServlet#doGet(HttpServletRequest, HttpServletResponse)
	 */
	protected void doGet(HttpServletRequest pReq, HttpServletResponse pResp) throws ServletException, IOException 
	{
		// Path info is the part after the servlet mapping; RestMapper turns it, together with the
		// request, into a xam path and an operation name.
		String path = pReq.getPathInfo();
		String xampath = null;
		RestMapper mapper = null;
		
		
		try {
			mapper = new RestMapper(path, pReq, null);
			xampath = mapper.map();
		} catch (ApiException e) {
			log4j.error("Could not parse path", e);
			// PUT, POST and DELETE answer a parse failure with 500, but GET uses the status
			// carried by the ApiException.
			setError(pReq, pResp, e.getStatus(), e, "Could not parse path");
			return;
		}
		 	
		log4j.info("mapper result: "+xampath);
		log4j.info("mapper operation:"+mapper.getOperation());

		// The mapper decides between a named dataset.operation call and a REST read of the mapped
		// xam path.
		if (mapper.isStandardOperation())
		{
			try
			{
				doStandardOperation(pReq, pResp, mapper);
			}
			catch (ApiException e)
			{
				log4j.error("Error executing dataset", e);
				setError(pReq, pResp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e, "Error executing dataset");
				return;
				
			}
		}
		else
		{
			try
			{
				doRestGet(pReq, pResp, xampath, mapper);
			}
			catch (ApiException e)
			{
				log4j.error("Error executing REST operation", e);
				setError(pReq, pResp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e, "Error executing REST operation");
				return;
				
			}
		}
		

	}

	/**
	 * @see HttpServlet#doPut(HttpServletRequest, HttpServletResponse)
	 */
	protected void doPut(HttpServletRequest pReq, HttpServletResponse pResp) throws ServletException, IOException 
	{
		String path = pReq.getPathInfo();
		String xampath = null;
		RestMapper mapper = null;
		
		
		try {
			mapper = new RestMapper(path, pReq, null);
			xampath = mapper.map();
		} catch (ApiException e) {
			log4j.error("Could not parse path", e);
			setError(pReq, pResp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e, "Could not parse path");
			return;
		}
		 	
		log4j.info("mapper result: "+xampath);
		log4j.info("mapper operation:"+mapper.getOperation());

		// PUT and POST share one update path: whether an instance is created or changed depends
		// only on whether the mapper found an id, not on the HTTP verb.
		doRestUpdate(pReq, pResp, xampath, mapper);
	}
	
	
/*****************************************************************
 * 
 *  get =====================================================================================
 *//**
	 * Method that executes a restparams.get statement and returns
	 * Json.
	 * 
	 * @param pReq,
	 * @param pResp
	 * @param xampath
	 * @param mapper
	 * @throws ApiException
	 */
	private void doRestGet(HttpServletRequest pReq, HttpServletResponse pResp, String xampath, RestMapper mapper) throws ApiException
	{
		
		// Splits a path such as "people:/persons/12" into the dataset name before the colon, which
		// may hold no slash, and the resource path from the slash after it: group 1 "people",
		// group 2 "/persons/12".
		String regex = "([^\\/]*)\\:(\\/.*)";
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(xampath);
		
		String ds = null;
		String op = null;
		
		// only respond with def....
		if (mapper.isDoDef())
		{
			// A definition request returns the target context's map and stops here, so it needs
			// neither the InstanceProcessor nor a match of the path regex.
			Context c = mapper.getTargetContext();
			try
			{

				// A missing context is raised as an ApiException, which doGet turns into a 500
				// response.
				if (c == null) throw new ApiException("target context is empty");

				buildOutput(pReq, pResp, c.getMap());	
			}
			catch (IOException | ModelException e)
			{
				throw new ApiException(e);
			}
			 
			return;
		}

		
		InstanceProcessor lProc = null; 
		try
		{
			lProc = new InstanceProcessor();
		}
		catch (ModelException e1)
		{
			throw new ApiException(e1);
		} 
		
		// When the mapped path has no dataset:resource form, nothing is executed and no body is
		// written.
		if (m.find())
		{
			
			ds = m.group(1);
			op = m.group(2);
			
			log4j.info("Dataset: "+ds);
			log4j.info("Resource: "+op);
			
			Dataset lDataSet;
			RestOperation lOp;
			
			try {
				lDataSet = iXE.getDataset(ds);
			} catch (DatasetException e1) {
				throw new ApiException(e1);
			}
			try
			{
				
				
				// The operation named by the mapper must be a RestOperation for this cast to
				// succeed; the resource path and the caller's user id are passed to it as
				// parameters.
				lOp = (RestOperation) lDataSet.getOperation(mapper.getOperation());
				lOp.setParameter("xampath", op);
				// Needs an authenticated request, because the principal name is turned into the
				// user id through InstanceProcessor.
				lOp.setParameter("user_id", lProc.getUserID(pReq.getUserPrincipal().getName()));
				// Paging and ordering are set only when the mapper found them, so absent values
				// are never passed on as null.
				if (mapper.getDoPage() != null) lOp.setParameter("page", mapper.getDoPage());
				if (mapper.getDoPageSize() != null) lOp.setParameter("pageSize", mapper.getDoPageSize());
				if (mapper.getDoOrder() != null) lOp.setParameter("order", mapper.getDoOrder());
				

				
				Object retObject = null;
				
				
				// A set-returning operation sends the whole list; otherwise only the first row is
				// sent, and an empty result throws IndexOutOfBoundsException, which is caught
				// below and reported as an error.
				if (lOp.isReturnsSet())
				{
					retObject = lOp.executeAsValueList();
				}	
				else
				{
					retObject = lOp.executeAsValueList().get(0);
				}
				
				// if pagination is used, we also want the total count
				if (lOp.getParameter("TotalCount") != null)
				{
					
					// The operation can hold TotalCount as a parameter after executing; it is
					// copied to a header here, before buildOutput writes the body, because headers
					// can no longer be added once the body is committed.
					pResp.setHeader("X-Total-Count", lOp.getParameter("TotalCount").toString());
				}
			
				buildOutput(pReq, pResp, retObject);
			
				
			}
			catch (OperationException | IOException | ModelException | IndexOutOfBoundsException e)
			{
				throw new ApiException(e);
			}
		}
		
	
	}

/**
 * method that transforms the object generated by the restop to either xml or json as required.
 * @param pReq
 * @param pResp
 * @param pObj
 * @throws IOException
 * @throws JsonGenerationException
 * @throws JsonMappingException
 * @throws ModelException
 */

protected void buildOutput(HttpServletRequest pReq, HttpServletResponse pResp, Object pObj) throws IOException, JsonGenerationException, JsonMappingException, ModelException
{
	// XML is chosen only when the request Content-Type is exactly text/xml, ignoring case; a value
	// with a charset, such as "text/xml; charset=UTF-8", does not match and gets JSON.
	if (pReq.getContentType() != null && pReq.getContentType().equalsIgnoreCase("text/xml"))
	{
		pResp.setContentType("text/xml");
		XmlMapper map = new XmlMapper();
		
		// Any pretty parameter, even an empty one, switches on indented output.
		if (pReq.getParameter("pretty") != null)
		{
			map.writerWithDefaultPrettyPrinter().writeValue(pResp.getOutputStream(), pObj);
		}
		else
		{	
			map.writeValue(pResp.getOutputStream(), pObj);
		}

	}
	else
	{
		pResp.setContentType("application/json");
		// A new mapper with default Jackson settings is built on each call, for JSON as for XML.
		ObjectMapper map = new ObjectMapper();

		if (pReq.getParameter("pretty") != null)
		{
			map.writerWithDefaultPrettyPrinter().writeValue(pResp.getOutputStream(), pObj);
		}
		else
		{	
			map.writeValue(pResp.getOutputStream(), pObj);
		}

	}

	

}

/*************************************************************************
	 *  doRestDelete ======================================================================
	 *
	 *//**
		 * Method that executes a restparams.delete statement.
		 * 
		 * @param pReq
		 * @param pResp
		 * @param xampath
		 * @param mapper
		 * @throws ApiException
		 */
		private void doRestDelete(HttpServletRequest pReq, HttpServletResponse pResp, String xampath, RestMapper mapper) throws ApiException
		{
			
			// Same dataset:resource split as in doRestGet; a path that does not match leaves the
			// response untouched.
			String regex = "([^\\/]*)\\:(\\/.*)";
			Pattern p = Pattern.compile(regex);
			Matcher m = p.matcher(xampath);
			
			String ds = null;
			String op = null;
			
			InstanceProcessor lProc = null; 
			try
			{
				lProc = new InstanceProcessor();
			}
			catch (ModelException e1)
			{
				throw new ApiException(e1);
			} 
			
			
			if (m.find())
			{
				
				ds = m.group(1);
				op = m.group(2);
				
				log4j.info("Dataset: "+ds);
				log4j.info("Resource: "+op);
				
				Dataset lDataSet;
				RestOperation lOp;
				
				try {
					lDataSet = iXE.getDataset(ds);
				} catch (DatasetException e1) {
					throw new ApiException(e1);
				}
				try
				{
					lOp = (RestOperation) lDataSet.getOperation(mapper.getOperation());
					
					lOp.setParameter("xampath", op);
					lOp.setParameter("user_id", lProc.getUserID(pReq.getUserPrincipal().getName()));
					 
					// The rows returned are discarded; success shows only as the 204 status set
					// below.
					lOp.executeAsValueList();
					
					pResp.setStatus(HttpServletResponse.SC_NO_CONTENT);
					
				}
				catch (OperationException e)
				{
					throw new ApiException(e);
				}
			}
			
		
		}

/*********************************************************************************************
 * doStandardOperation ============================================================================
 * 	 *//**
	 * Method that executes a "normal" operation on the
	 * database
	 * 
	 * @param pReq
	 * @param pResp
	 * @param mapper
	 * @throws ApiException
	 */
	private void doStandardOperation(HttpServletRequest pReq, HttpServletResponse pResp, RestMapper mapper) throws ApiException
	{
		
		// Splits the operation name at its first dot: "orders.list" gives dataset "orders" and
		// operation "list", and "a.b.c" gives "a" and "b.c". A name without a dot does not match,
		// and nothing is executed or written.
		String regexDS = "([^\\.]*)\\.(.*)";
		Pattern pDS = Pattern.compile(regexDS);
		Matcher mDS = pDS.matcher(mapper.getOperation());
		
		if (log4j.isDebugEnabled()) log4j.debug("mapper: "+mapper);
		
		String ds = null;
		String op = null;
		
		if (mDS.find())
		{
			
			ds = mDS.group(1);
			op = mDS.group(2);
			
			log4j.info("Dataset: "+ds);
			log4j.info("Operation: "+op);
			
			Dataset lDataSet;
			Operation lOp;
			
			try {
				lDataSet = iXE.getDataset(ds);
			} catch (DatasetException e1) {
				throw new ApiException(e1);
			}
			try
			{
				
				
				lOp = lDataSet.getOperation(op);
				
				// The id from the path is set first, so a request parameter also named id is set
				// after it.
				if (mapper.getId() != null)
				{
					log4j.info("set id parameter: "+mapper.getId());
					lOp.setParameter("id", mapper.getId());
				}

				// Every query or form parameter is forwarded under its own name; a parameter with
				// several values is passed once per value, in order, so what the operation keeps
				// depends on setParameter.
				Map<String, String[]> lParams = pReq.getParameterMap();
				
				for (Map.Entry<String, String[]> lParam : lParams.entrySet())
				{
					
					for (String value : lParam.getValue())
					{
						lOp.setParameter(lParam.getKey(), value);
					}
				}
				
				Object retObject = null;
				
				// Only a RestOperation can ask for a single row; any other operation returns the
				// full list.
				if (lOp instanceof RestOperation)
				{
					RestOperation lRestop = (RestOperation) lOp;
					
					if (lRestop.isReturnsSet())
					{
						retObject = lOp.executeAsValueList();
					}	
					else
					{
						retObject = lOp.executeAsValueList().get(0);
					}
					
				}
				else
					retObject = lOp.executeAsValueList();
				
				buildOutput(pReq, pResp, retObject);
				
			}
			catch (OperationException | IOException | ModelException | IndexOutOfBoundsException e)
			{
				throw new ApiException(e);
			}
		}
	}

/*****************************************************************
 * 
 *  post,put =====================================================================================
 *//**
	 * @see HttpServlet#doPost(HttpServletRequest, HttpServletResponse)
	 */
	protected void doPost(HttpServletRequest pReq, HttpServletResponse pResp) throws ServletException, IOException 
	{
		
		String path = pReq.getPathInfo();
		String xampath = null;
		RestMapper mapper = null;
		
		
		try {
			mapper = new RestMapper(path, pReq, null);
			xampath = mapper.map();
		} catch (ApiException e) {
			log4j.error("Could not parse path", e);
			setError(pReq, pResp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e, "Could not parse path");
			return;
		}
		 	
		log4j.info("mapper result: "+xampath);
		log4j.info("mapper operation:"+mapper.getOperation());

		doRestUpdate(pReq, pResp, xampath, mapper);
	}


	/**
	 * Creates or updates an instance from the json body of the request.
	 * 
	 * @param pReq
	 * @param pResp
	 * @param pXampath
	 * @param pMapper
	 * @return the saved instance id, or -1 on error
	 */
	private int doRestUpdate(HttpServletRequest pReq, HttpServletResponse pResp, String pXampath, RestMapper pMapper) 
	{
		
		// On any failure an error response is written and -1 returned; on success the Location
		// header, and for a non-zero id the 201 status, are already set when it returns.
		ModelFactory lMF = new ModelFactory();
		// Requires an authenticated principal; its name is passed to save.
		String username = pReq.getUserPrincipal().getName();
		
		Map <String, Object> body = null;
		ObjectMapper objMapper = new ObjectMapper();
		
		
		
		try 
		{
			
			// The body must be a single JSON object; its top-level keys become the answer map
			// handed to setNewAnswers.
			body = getBody(pReq);		
			
		}
		catch (ApiException e)
		{
			log4j.error("Invallid json data", e);
			setError(pReq, pResp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e, "invallid json data");
			return -1;
		}

		
		Instance lInstance = null;
		
		String xamPath = pMapper.getXamAddress();
		
		Context lContext = null;
		try {
			// The context comes from the mapper's xam address; a null result is reported like a
			// lookup failure, as a 500 without exception details.
			lContext = lMF.getContextByXamPath(xamPath);
			
			if (lContext == null)
			{
				log4j.error("Could not get context");
				setError(pReq, pResp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, null, "Could not get context");
				return -1;
			}
			
		} 
		catch (ModelException e)
		{
			log4j.error("Could not get context", e);
			setError(pReq, pResp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e, "Could not get context");
			return -1;
			
		}
		
		try {
			
			// Without an id a new instance is created in this context under the mapper's parent
			// id; with an id the existing instance is loaded and the body's answers are applied to
			// it.
			if (pMapper.getId() == null)
			{
				lInstance = lMF.getNewInstance(lContext.getContextId(), pMapper.getParentId());
				
				
			}
			else if (pMapper.getId() != null)
			{
				lInstance = lMF.getInstance(pMapper.getId());
			}
			
			lInstance.setNewAnswers(body);
			
			log4j.info("----nGoing to save json data------------------------------------------------------------------------------------------\n"+objMapper.writeValueAsString(body));
			
			InstanceProcessor lProc = new InstanceProcessor();
			
			// The id that save returns builds the Location header; a zero result keeps the default
			// status and points Location at the unchanged request URL.
			int newInstance = lInstance.save(username);
					
			StringBuffer locationUrl = pReq.getRequestURL();

			// For example, a POST to .../instances whose save returns 42 answers 201 with Location
			// .../instances/42.
			if (newInstance != 0) 
			{
				locationUrl.append("/" + newInstance);
				pResp.setStatus(HttpServletResponse.SC_CREATED);
			}
			
			pResp.setHeader("Location", locationUrl.toString());

			return newInstance;

		} 
		catch (ModelException | OperationException | JsonProcessingException e)
		{
			log4j.error("Could not update instance", e);
			setError(pReq, pResp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e, "Could not update instance");
			return -1;
		}
		
	}

	/**
	 * @see HttpServlet#doDelete(HttpServletRequest, HttpServletResponse)
	 */
	protected void doDelete(HttpServletRequest pReq, HttpServletResponse pResp) throws ServletException, IOException 
	{
		String path = pReq.getPathInfo();
		String xampath = null;
		RestMapper mapper = null;
		
		
		try {
			mapper = new RestMapper(path, pReq, null);
			xampath = mapper.map();
		} catch (ApiException e) {
			log4j.error("Could not parse path", e);
			setError(pReq, pResp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e, "Could not parse path");
			return;
		}
		 	
		log4j.info("mapper result: "+xampath);
		log4j.info("mapper operation:"+mapper.getOperation());
		
		// Deletes mirror GET: a standard dataset.operation runs and its result is written as for a
		// read, while a REST delete answers 204 with no body.
		if (mapper.isStandardOperation())
		{
			try
			{
				doStandardOperation(pReq, pResp, mapper);
			}
			catch (ApiException e)
			{
				log4j.error("Error executing dataset", e);
				setError(pReq, pResp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e, "Error executing dataset");
				return;
				
			}
		}
		else
		{
			try
			{
				doRestDelete(pReq, pResp, xampath, mapper);
			}
			catch (ApiException e)
			{
				log4j.error("Error executing REST operation", e);
				setError(pReq, pResp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e, "Error executing REST operation");
				return;
				
			}
		}
		

	}

	/**
	 * Sets the new values of the answers of the instance from the json object,
	 * recursing into the child instances of sets.
	 * 
	 * @param json
	 * @param pInstance
	 * @param pContext
	 * @param pUserId
	 * @throws ModelException
	 * @throws SQLException 
	 */
	public void setAnswers(ObjectNode json, Instance pInstance, Context pContext, Integer pUserId) throws ModelException, SQLException
	{

	    ModelFactory lMF = new ModelFactory();
		// These are the answers of the given context for this user; the JSON object is matched
		// against them by tag, so JSON keys that match no tag are ignored.
		List<Answer>lAnswers = pInstance.getAnswers(pContext.getContextId(), pUserId);
		
		String prefix = pInstance.getPrefix();
		
		// An instance without a prefix gets N0_ followed by its data context id, e.g. N0_15 for
		// data context 15.
		if (prefix == null)
		{
			prefix = "N0_"+pInstance.getContext().getDataContextId();
			pInstance.setPrefix(prefix);
		}
		
		for (Answer lAnswer : lAnswers)
		{
			
			
			
			// set default values
			if (lAnswer.getDefaultValue() != null)
			{
				// Defaults are applied to all answers first, so an answer the JSON leaves out, or
				// a multi-select option that is not listed, ends up with its default value.
				lAnswer.setNewValue(lAnswer.getDefaultValue());
			}
		}
		
		for (Answer lAnswer : lAnswers)
		{
			

			// json.get returns null only for a missing key; an explicit JSON null gives a null
			// node, which is still handled below.
			JsonNode answerNode = json.get(lAnswer.getTag());
			
			// The tag plus _txt carries the free text of a selection, e.g. colour_txt beside
			// colour.
			JsonNode answerNodeElse = json.get(lAnswer.getTag()+"_txt");
			
			// for multiple select, we need the matching object from the list
			if (lAnswer.getBase() !=null && ((lAnswer.getBase().equalsIgnoreCase("msel")) && answerNode instanceof ArrayNode))
			{
				
				// The array lists the chosen options; only the element whose id equals this
				// answer's question answer id is kept, and when none matches the answer is
				// skipped. If that id is null the array stays, and the msel case below, which
				// accepts only objects, leaves the value alone.
				ArrayNode mSelNodes = (ArrayNode) answerNode;
				boolean found = false;
				
				if (lAnswer.getQuestionAnswerId() != null)
				{
					for (JsonNode mSelNode : mSelNodes)
					{
						
						int tmpId = mSelNode.get("id").asInt();
						int answerId =  lAnswer.getQuestionAnswerId();
						if ( tmpId == answerId)
						{
							answerNode = mSelNode;
							found = true;
							break;
						}
					}
					
					if (!found)
					{
						answerNode = null;
					}
				}
			}
			
			log4j.debug("setting answer: "+lAnswer);
			log4j.debug("--new value: "+answerNode);

			
			// Nothing to apply: the answer keeps whatever the defaults loop left.
			if (answerNode == null) continue;
			
			if (lAnswer.getBase() == null)
			{
				log4j.debug("setting answer object with unkown base: "+answerNode);

				// Without a base type the node's text is stored as it is.
				lAnswer.setNewValue(answerNode.asText());
				continue;
			}
			
			if (lAnswer.getBase().equals("set"))
			{
				
				// process the children
				if (answerNode instanceof ArrayNode && lAnswer.getBase().equals("set"))
				{
					log4j.debug("setting set: "+answerNode);
					// Each array element describes one child instance and must be a JSON object,
					// because it is cast to ObjectNode.
					ArrayNode newSet = (ArrayNode) answerNode;
					int i = 0;
					
					for (JsonNode child : newSet)
					{
						ObjectNode childNode = (ObjectNode) child;
						
						Integer lChildInstanceId = null;
						Instance lChildInstance =null;
						if (child.has("id"))
						{
							// A child with an id is loaded and prefixed with the field info
							// directly followed by its instance id, e.g. F12 for field info F and
							// instance 12.
							lChildInstanceId = child.get("id").asInt();
							lChildInstance = lMF.getInstance(lChildInstanceId);
							String childPrefix = lAnswer.getFieldInfo()+lChildInstance.getInstanceId();
							lChildInstance.setPrefix(childPrefix);
						}
						
						if (lChildInstance == null)
						{
							// New children are numbered from 1 in array order, counting only those
							// without an id, so with field info F and data context 7 two new
							// children get F.N1_7 and F.N2_7.
							i++;

							// we need to create a new instance.
							Integer lParentId = null;
							// An unsaved parent has instance id 0, and then the new child is
							// created with a null parent id.
							if (pInstance.getInstanceId() != 0)
								 lParentId = pInstance.getInstanceId();
							
							lChildInstance = lMF.getNewInstance(lAnswer.getSetContextId(), lParentId);
							
							String childPrefix = lAnswer.getFieldInfo()+ ".N"+i+"_"+lChildInstance.getContext().getDataContextId();
							lChildInstance.setPrefix(childPrefix);
							
						}
						Context lChildContext = lMF.getContext(lChildInstance.getContextId());
						
						// Each child, loaded or new, is added to the parent's child list before
						// the recursion fills its answers by the same rules.
						pInstance.getChilds().add(lChildInstance);
						
						// recursively do the same process
						setAnswers(childNode, lChildInstance, lChildContext, pUserId);
						
					}
					
				}

			}
			else
			{
				
				log4j.debug("setting answer object: "+answerNode);

				// here we already have the right value
				if (answerNode != null )
				{
					switch (lAnswer.getBase())
					{
						case "date" : 
							// Dates arrive as ISO strings and are converted by RestUtils before
							// being stored.
							lAnswer.setNewValue(RestUtils.convertFromIsoDate(answerNode.asText())); 
							break;
						case "sel" :
							// A JSON null clears both the value and the free text of a single
							// selection.
							if (answerNode.isNull())
							{
								log4j.info("Answer "+lAnswer.getFieldInfo()+" is null");
								lAnswer.setNewValue(null);
								lAnswer.setNewValueElse(null);
							}
							else if (answerNode.isObject()) 
							{
								// The object form supplies the id as value and its text field as
								// free text, replacing the _txt sibling.
								lAnswer.setNewValue(answerNode.get("id").asText());
								answerNodeElse = answerNode.get("text");
								if (answerNodeElse != null) lAnswer.setNewValueElse(answerNodeElse.asText());
							}
							else
							{
								// A scalar is taken as the value, with the _txt sibling as free
								// text when present.
								lAnswer.setNewValue(answerNode.asText());
								if (answerNodeElse != null) lAnswer.setNewValueElse(answerNodeElse.asText());
							}
							break;
						case "msel" :
						case "ssel" :

							// msel and ssel accept only the object form; other nodes leave the
							// answer unchanged.
							if (answerNode.isObject()) 
							{
								lAnswer.setNewValue(answerNode.get("id").asText());
								answerNodeElse = answerNode.get("text");
								if (answerNodeElse != null) lAnswer.setNewValueElse(answerNodeElse.asText());
							}
							break;
						case "txt" :
						case "largetxt" : lAnswer.setNewValue(answerNode.asText()); break;
						case "num" : lAnswer.setNewValue(answerNode.asText()); break;
						// Other bases are left unchanged.
						default : 
					}
						
				}
			}
			
		}
	
	
	}

	/**
	 * Method that writes an error object to the response
	 * 
	 * @param pReq
	 * @param pResp
	 * @param pStatusCode
	 * @param e
	 * @param msg
	 */
	protected void setError(HttpServletRequest pReq, HttpServletResponse pResp, int pStatusCode, Throwable e, String msg)
	{
		
		/* 
		 * For security reasons, the client gets a limited amount of information.
		 * Additional info is written to the server log though, including extended stack trace
		 * 
		 * Every response also is given a random code, and a date and time status. The date, time and error code
		 * are also printed in the server log, so de admin can identify the error 
		 */
		
		// Generate random error and date code, used to identify the error
		int random = (int) (Math.random() * 10000);
	    // The id is a local timestamp in yyyyMMdd-HHmmss form, a dash and a number from 0 to 9999;
	    // two errors in the same second share it only if their random numbers coincide.
	    ZonedDateTime now = Instant.now().atZone(ZoneId.systemDefault());
	    String date = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss").format(now);
	    
	    String errorCode = date+"-"+random;
		
		// construct the return object:
		ObjectMapper map = new ObjectMapper();
		// The client body holds error, statusCode and errorId, plus details only when an exception
		// is given and debug logging is on.
		ObjectNode root = map.createObjectNode();
		
			root.put("error", msg);
			root.put("statusCode", pStatusCode);
			root.put("errorId", errorCode);
		
		// ServletUtil.describeFull adds a description of the request to the logged text only,
		// never to the response.
		String lMessage =
			"[" + errorCode + "]\n\n" 
			+ msg + "\n\n" 
			+ ServletUtil.describeFull(pReq) + "\n\n"; 
		
		if (e != null)
		{
			lMessage += ExceptionUtil.describe(e);
		}

		// log extensively, from the top to the bottom exception
		log4j.error(lMessage);
		
		// only set the details if we are not in production mode
		if (e != null)
		{
			if (log4j.isDebugEnabled())
			{
				// append the details array
				ArrayNode details = root.putArray("details");
				// Walks the cause chain from the given exception down to the root, adding one
				// entry per throwable with its class, its toString text and its stack frames as
				// class: method: line.
				Throwable runner = e;
				Throwable nextRunner = e;
				while (nextRunner != null)
				{
					runner = nextRunner;
					nextRunner = runner.getCause();
					ObjectNode detail = map.createObjectNode();
					detail.put("code", runner.getClass().getName());
					detail.put("message", runner.toString());
					
					if (runner instanceof ModelException)
					{
						ModelException eModel = (ModelException) runner;
						pResp.setStatus(eModel.getStatusCode());
					}
					
					ArrayNode stack = detail.putArray("stackTrace");
					
					for (StackTraceElement ste : runner.getStackTrace())
					{
						stack.add(ste.getClassName() + ": " + ste.getMethodName() + ": " + ste.getLineNumber());
					}
					details.add(detail);
				}
			}
		}
		 
		try
		{
			pResp.setContentType("application/json");
			pResp.setStatus(pStatusCode);
			map.writeValue(pResp.getOutputStream(), root);
		} catch (IOException e1)
		{
			log4j.error("Can not create error!!!!", e1);
		}
 
	 }


	/**
	 * Reads the whole request stream as one JSON object into a raw Map, hence the unchecked
	 * conversion; a null request gives null, while an empty body, malformed JSON or a top-level
	 * array fails as an IOException wrapped in ApiException.
	 */
	@SuppressWarnings("unchecked")
	private Map<String, Object> getBody(HttpServletRequest pReq) throws ApiException
	{
		
		ObjectMapper mapper = new ObjectMapper();
		Map<String, Object> body = null;
		
		if (pReq == null) return body;
		try
		{
			body = mapper.readValue(pReq.getInputStream(), Map.class);
		} 
		catch (IOException e)
		{
			log4j.error("Error parsing body", e);
			throw new ApiException("Error parsing body", e);
		}
		
		return body;	
	}



}
