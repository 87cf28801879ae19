/*
 * Parses a request path such as /action/id or /context/cid/action[/id] into an action name, an
 * entity id and a context id, where -1 marks an absent id.
 */
package nl.veltetra.XAMEngineRest;

public class ApiPath {
	
	private String iAction;
	private long iId=-1;
	private long iContextId=-1;
	
	public ApiPath(String pPath) throws ApiException {
		String lPath=pPath;
		if(lPath.startsWith("/"))lPath=lPath.substring(1);

		String[] parts=lPath.split("/");
		if(parts.length < 2){
			throw new ApiException("Path not correct");
		}
		
		iAction=parts[0];
		iId=parseId(parts[1]);
		
		// Context paths move the parsed id into the context id. /context/3/instances gives action
		// instances, id -1 and context 3, while /context/3/instances/7 gives id 7. Five segments,
		// as in /context/3/a/b/9, give id 9 and force the action to instance. Other actions ignore
		// segments past the second.
		if(parts.length == 3 && iAction.equalsIgnoreCase("context")) {
			iContextId=iId;
			iId=-1;
			iAction=parts[2];
		}else if(parts.length == 4 && iAction.equalsIgnoreCase("context")) {
			iContextId=iId;
			iId=parseId(parts[3]);
			iAction=parts[2];
		}else if(parts.length == 5 && iAction.equalsIgnoreCase("context")) {
			iContextId=iId;
			iId=parseId(parts[4]);
			iAction="instance";
		}
		
		
	}

	/**
	 * Wraps NumberFormatException so that a non-numeric id segment surfaces as ApiException.
	 */
	private static long parseId(String pPart) throws ApiException {
		try {
			return Long.parseLong(pPart);
		} catch (NumberFormatException e) {
			throw new ApiException("Path not correct", e);
		}
	}

	public String getAction() {
		return iAction;
	}



	public long getId() {
		return iId;
	}

	@Override
	public String toString() {
		StringBuilder lBuilder = new StringBuilder();
		lBuilder.append("ApiPath [iAction=").append(iAction).append(", iId=").append(iId).append(", iContextId=")
				.append(iContextId).append("]");
		return lBuilder.toString();
	}

	public long getContextId() {
		return iContextId;
	}
	
	

}
