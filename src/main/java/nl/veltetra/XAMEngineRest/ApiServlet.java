/*
 * Serves XAM model data over HTTP. GET reads a context's questions, a named set's values, one
 * instance's answers, or a filtered, sorted and paged instance list, and PUT stores new answers on
 * an instance. ApiPath turns each request path into an action, an id and a context id, which
 * select the branch. Results go through buildOutput as JSON or XML with a Content-Range header.
 * Failures go through setError, which logs them under a generated error id and writes a JSON error
 * body.
 */
package nl.veltetra.XAMEngineRest;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import java.io.IOException;
import java.math.BigInteger;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nl.veltetra.xam.base.InstanceProcessor;
import nl.veltetra.xam.base.ModelFactory;
import nl.veltetra.xam.base.model.Context;
import nl.veltetra.xam.base.model.Instance;
import nl.veltetra.xam.base.model.ModelException;
import nl.veltetra.xam.base.model.NamedSet;
import nl.veltetra.xam.engine.Dataset;
import nl.veltetra.xam.engine.DatasetException;
import nl.veltetra.xam.engine.OperationException;
import nl.veltetra.xam.engine.XamEngine;
import nl.veltetra.xam.engine.dataset.xam.RestOperation;
import nl.knowledgeplaza.servlets.ServletUtil;
import nl.knowledgeplaza.util.ExceptionUtil;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.log4j.Logger;

public class ApiServlet  extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private static Logger log4j = Log4jUtil.createLogger();
	/**
	 * Created in init and shared across requests; only the instances branch uses it, to fetch the
	 * xam dataset.
	 */
	protected XamEngine iXE = null;

	public ApiServlet() {
		super();
	}
	
	@Override
	public void init(ServletConfig pConfig) throws ServletException {
		iXE = new XamEngine();
	}
	
	@Override
	protected void doGet(HttpServletRequest pReq, HttpServletResponse pResp) throws ServletException, IOException {
		ModelFactory lMf = new ModelFactory();
		StringBuilder xamPath = new StringBuilder();
		ApiPath lPath = null;
		try {
			lPath = new ApiPath(pReq.getPathInfo());
			
			// Branches on the parsed action, ignoring case; an action that matches none of the
			// four writes nothing to the response.
			if(lPath.getAction().equalsIgnoreCase("context")) {
				// For /context/5 the action is context and id 5 is the context id; its question
				// list is returned, and its length fills Content-Range.
				Context lContext=lMf.getContext((int)lPath.getId());
				Map<String,Object> lMap = lContext.getMap();
				List<Map<String,Object>> qmap = (List<Map<String,Object>>)lMap.get("questions");				
				
				
				buildOutput(pReq, pResp, qmap, qmap.size());
			}else if(lPath.getAction().equalsIgnoreCase("namedset")) {
				NamedSet lNamedSet = lMf.getNamedSet((int)lPath.getId());
				List<Map<String,Object>> values=lNamedSet.getValues();
				
				buildOutput(pReq, pResp, values, values.size());								
			}else if(lPath.getAction().equalsIgnoreCase("instance")) {
				doGetInstance(pReq, pResp, lMf, lPath);
			}else if(lPath.getAction().equalsIgnoreCase("instances")) {
				InstanceProcessor lProc;
				try {
					lProc = new InstanceProcessor();
				} catch (ModelException e1) {
					throw new ApiException(e1);
				}
				
				log4j.info("get instances: "+lPath);
				Dataset lDataSet = iXE.getDataset("xam");
				RestOperation lOper =  (RestOperation )lDataSet.getOperation("list"); 
				Context lContext=lMf.getContext((int)lPath.getContextId());
				// Builds the xam path /C:<contextId> and adds a parent filter when the path id is
				// above 0; with context 3, id 7 and mv name m it reads /C:3[m.parent_id=7].
				xamPath.append("/C:");xamPath.append(lPath.getContextId());
				if(lPath.getId() > 0) {
					xamPath.append("[");
					xamPath.append(lContext.getMvName());
					xamPath.append(".parent_id=");
					xamPath.append(lPath.getId());
					xamPath.append("]");
				}
				if(log4j.isDebugEnabled())log4j.debug("xamPath: "+xamPath.toString());
				
				lOper.setParameter("xampath",xamPath.toString());
				// Limits the list to the user whose id InstanceProcessor resolves from the
				// authenticated principal's name.
				lOper.setParameter("user_id",lProc.getUserID(pReq.getUserPrincipal().getName()));
				if(pReq.getParameter("order") != null) {
					String orderTag=pReq.getParameter("order");
					String orderDir="asc";
					// A leading - selects descending order and anything else ascending; for
					// example -name gives "name desc" and name gives "name asc".
					if(orderTag.startsWith("-")) {
						orderDir="desc";
					}
					// a leading sort direction marker, - or + (a + arrives as a space), is stripped
					orderTag=(orderTag.matches("[-+ ].*")?orderTag.substring(1):orderTag)+" "+orderDir;
					if(log4j.isDebugEnabled())log4j.debug("orderTag: "+orderTag);
					lOper.setParameter("order",orderTag);
				}
				if(pReq.getParameter("pageStart")!=null && pReq.getParameter("pageSize") != null) {
					int lStart=Integer.parseInt(pReq.getParameter("pageStart"));
					int lSize=Integer.parseInt(pReq.getParameter("pageSize"));
					// Converts a zero-based item offset to a one-based page number: pageStart 20
					// with pageSize 10 gives (20+10)/10 = 3, and pageStart 0 gives page 1. A
					// pageSize of 0 throws ArithmeticException and non-numeric values throw
					// NumberFormatException; neither is caught here.
					int lPage=(lStart+lSize)/lSize;
					lOper.setParameter("page",lPage);
					lOper.setParameter("pageSize",lSize);
				}
				
				Object retObject = lOper.executeAsValueList();		
				BigInteger size=BigInteger.ZERO;
				// TotalCount is read back from the operation after execution. If it is null the
				// size stays 0, and intValueExact throws ArithmeticException for counts beyond the
				// int range.
				if(lOper.getParameter("TotalCount") != null)size=(BigInteger)lOper.getParameter("TotalCount");
				buildOutput(pReq, pResp, retObject, size.intValueExact());	
			}
			
			
		} catch (ApiException e) {
			// Path parse errors and InstanceProcessor construction failures both arrive as
			// ApiException and are reported as 404 with the request path.
			setError(pReq,pResp,HttpServletResponse.SC_NOT_FOUND,e,pReq.getPathInfo()+" not found");
		} catch (ModelException e) {
			log4j.error("Could not get data", e);
			setError(pReq,pResp,HttpServletResponse.SC_INTERNAL_SERVER_ERROR,e,"Could not get data");
		} catch (DatasetException e) {
			log4j.error("Could not get dataset", e);
			setError(pReq,pResp,HttpServletResponse.SC_INTERNAL_SERVER_ERROR,e,"Could not get dataset");
		} catch (OperationException e) {
			log4j.error("Error in dataset execution", e);
			setError(pReq,pResp,HttpServletResponse.SC_INTERNAL_SERVER_ERROR,e,"Error in dataset execution");
		}

	}
	
	/**
	 * Writes one instance's answer map for the calling user; GET uses it, and so does PUT after a
	 * save.
	 */
	private void doGetInstance(HttpServletRequest pReq, HttpServletResponse pResp, ModelFactory pMf, ApiPath pPath)	throws ApiException, ModelException, IOException, JsonGenerationException, JsonMappingException, OperationException {
		InstanceProcessor lProc;
		try {
			lProc = new InstanceProcessor();
		} catch (ModelException e1) {
			throw new ApiException(e1);
		}
		int id        = (int)pPath.getId();
		int context   = (int)pPath.getContextId();
		Instance lInst=pMf.getInstance(id);
		
		// When the path has no context, as in /instance/7, the instance's own context is used.
		if(context == -1)context=lInst.getContextId();
		
		// A size of 1 makes buildOutput send Content-Range items 0-1/1.
		buildOutput(pReq, pResp, lInst.getAnswerMap("/C:"+context,lProc.getUserID(pReq.getUserPrincipal().getName())), 1);
	}

	/**
	 * Stores new answers on the instance named by a path like /context/3/instance/7. The path, the
	 * body, the context and the instance are loaded in turn, and any failure writes a 500 error
	 * and returns before the save.
	 */
	@Override
	protected void doPut(HttpServletRequest pReq, HttpServletResponse pResp) throws ServletException, IOException {
		ModelFactory lMf = new ModelFactory();
        ApiPath lPath = null;
        
        try {
			lPath = new ApiPath(pReq.getPathInfo());
		} catch (ApiException e) {
			log4j.error("Error parsing path",e);
			setError(pReq,pResp,HttpServletResponse.SC_INTERNAL_SERVER_ERROR,e,"Error parsing path");
			return;
		}
        
        String username=pReq.getUserPrincipal().getName();
        Map<String,Object> body = null;
		ObjectMapper objMapper = new ObjectMapper();
		
		try {
			body = getBody(pReq);
		} catch (ApiException e) {
			log4j.error("Invallid json data",e);
			setError(pReq,pResp,HttpServletResponse.SC_INTERNAL_SERVER_ERROR,e,"invallid json data");
			return;
		}
		
		  
		Context context=null;
		Instance instance=null;
        
        
        try {
			// A ModelException from loading the context ends the request before the instance is
			// touched.
			context=lMf.getContext((int)lPath.getContextId());
        } catch (ModelException e) {
			log4j.error("Could not get context",e);
			setError(pReq,pResp,HttpServletResponse.SC_INTERNAL_SERVER_ERROR,e,"Could not get context");
			return;
		}
		try {
			instance=lMf.getInstance((int)lPath.getId());
		} catch (ModelException e1) {
			log4j.error("Could not get instance",e1);
			setError(pReq,pResp,HttpServletResponse.SC_INTERNAL_SERVER_ERROR,e1,"Could not get instance");
			return;
		}
        
		log4j.info("----nGoing to save json data------------------------------------------------------------------------------------------\n"+objMapper.writeValueAsString(body));
        
        try {
        	instance.setNewAnswers(body);
			instance.save(username);
			
			// The status is set before doGetInstance writes the body, because headers cannot
			// change once output is committed; buildOutput leaves the 201 in place.
			pResp.setStatus(HttpServletResponse.SC_CREATED);
			
			doGetInstance(pReq, pResp, lMf, lPath);
		} catch (ModelException | OperationException | ApiException e) {
			log4j.error("Could not update instance",e);
			setError(pReq,pResp,HttpServletResponse.SC_INTERNAL_SERVER_ERROR,e,"Could not update instance");
			return;
		}
		
	}
	
	/**
	 * Chooses XML only when the request Content-Type is text/xml (in any case) and JSON otherwise;
	 * a pretty parameter with any value turns on indentation.
	 */
	protected void buildOutput(HttpServletRequest pReq, HttpServletResponse pResp, Object pObj, int pSize) throws IOException, JsonGenerationException, JsonMappingException, ModelException {
		// The header always claims the full range, regardless of paging; for example, a size of 25
		// gives items 0-25/25.
		pResp.setHeader("Content-Range", "items 0-" + pSize + "/" + pSize);
		if (pReq.getContentType()!=null && pReq.getContentType().equalsIgnoreCase("text/xml")) {
			pResp.setContentType("text/xml");
			XmlMapper map = new XmlMapper();
			
			if(pReq.getParameter("pretty") != null) {
				map.writerWithDefaultPrettyPrinter().writeValue(pResp.getOutputStream(), pObj);
			}else {
				map.writeValue(pResp.getOutputStream(), pObj);
			}
		}else {
			pResp.setContentType("application/json");
			ObjectMapper map = new ObjectMapper();
			
			if(pReq.getParameter("pretty") != null) {
				map.writerWithDefaultPrettyPrinter().writeValue(pResp.getOutputStream(), pObj);
			}else {
				map.writeValue(pResp.getOutputStream(), pObj);
			}
			
		}
		
	}
	/**
	 * Logs the failure with the full request and exception details, then writes a JSON body with
	 * error, statusCode and errorId; the id ties the response to the log entry.
	 */
	protected void setError(HttpServletRequest pReq, HttpServletResponse pResp, int pStatusCode, Throwable e, String msg) {
		
		// The id is the local time as yyyyMMdd-HHmmss, a dash and a random number from 0 to 9999,
		// so two errors in the same second can still share an id.
		int random = (int)(Math.random() * 10000);
		ZonedDateTime now = Instant.now().atZone(ZoneId.systemDefault());
		String date = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss").format(now);
		String errorCode = date+"-"+random;
		
		ObjectMapper map = new ObjectMapper();
		ObjectNode root = map.createObjectNode();
		root.put("error",msg);
		root.put("statusCode",pStatusCode);
		root.put("errorId",errorCode);

        String lMessage = "["+errorCode+"]\n\n"+msg+"\n\n";
        lMessage+=ServletUtil.describeFull(pReq)+"\n\n";
		if (e != null){
			lMessage+= ExceptionUtil.describe(e);
		}
		log4j.error(lMessage);
		
		// Only when debug logging is on, each exception in the cause chain is added to details
		// with its class, its toString text and its stack frames as class: method: line.
		if (e!=null && log4j.isDebugEnabled()) {
			ArrayNode details = root.putArray("details");
			for (Throwable runner = e, nextRunner = null; runner != null;	runner = nextRunner) {
				nextRunner = runner.getCause();
				ObjectNode detail = map.createObjectNode();
				detail.put("code",runner.getClass().getName());
				detail.put("message",runner.toString());
				if (runner instanceof ModelException) {
					ModelException eModel = (ModelException) runner;
					pResp.setStatus(eModel.getStatusCode());
				}
				
				ArrayNode stack = detail.putArray("stackTrace");
				for (StackTraceElement ste:runner.getStackTrace()) {
					stack.add(ste.getClassName()+": "+ste.getMethodName()+": "+ste.getLineNumber());
				}
				details.add(detail);
			}
		}
			
        try {
        	pResp.setContentType("application/json");
        	pResp.setStatus(pStatusCode);

        	map.writeValue(pResp.getOutputStream(), root);
        	
		} catch (IOException e2) {
			log4j.error("Can not create error!!!!", e2);
		}

	}

	/**
	 * Reads the whole request body as one JSON object into a map. A null request gives null, and
	 * malformed JSON, which Jackson reports as an IOException, becomes ApiException.
	 */
	private Map<String,Object> getBody(HttpServletRequest pReq) throws ApiException {
		ObjectMapper mapper = new ObjectMapper();
		
		if (pReq==null) return null;
		
		try {
			return mapper.readValue(pReq.getInputStream(), Map.class);
		} catch (IOException e) {
			log4j.error("Error parsing body",e);
			throw new ApiException("Error parsing body",e);
		}
	}


}
