/*
 * Exercises the /rest/xam endpoints over HTTP: filtered, paged and ordered lists, reading one
 * instance or its children, the ?def definition, the summary operation, POST, PUT, DELETE and JSON
 * errors. It also calls two classes directly: RestMapper, to check how a REST path becomes a xam
 * address, and xamApiServlet.setAnswers followed by Instance.save, to check how JSON is written
 * into an instance.
 */
package nl.veltetra.XAMEngineRest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import nl.veltetra.xam.base.ModelFactory;
import nl.veltetra.xam.base.model.Instance;

import org.junit.Test;

public class XamApiServletTest extends WebTestBase {

	private static String ids(String pPath) throws Exception {
		// This collects every "id" at any depth, so nested child ids count too; an empty array
		// gives "[]".
		return new ObjectMapper().readTree(get(pPath).body()).findValuesAsText("id").toString();
	}

	@Test
	public void listFiltersPagesAndCounts() throws Exception {
		assertEquals(json("[{'id':1,'name':'Anna','age':34},{'id':2,'name':'Bram','age':39},{'id':3,'name':'Carla','age':23}]"), get("/rest/xam/person").body());
		// %5B and %5D encode the brackets, so this is name[eq]=anna. It matches Anna despite the
		// lower case.
		assertEquals("[1]", ids("/rest/xam/person?name%5Beq%5D=anna"));
		assertEquals("[2]", ids("/rest/xam/person?age%5Bgt%5D=35"));
		assertEquals("[2]", ids("/rest/xam/person?age%5Beq%5D=39"));
		// The filter takes the date in ISO form, though it is answered as 03-02-1990.
		assertEquals("[1]", ids("/rest/xam/person?dob%5Beq%5D=1990-02-03"));
		// Equality on the multi-select hobbies matches Anna, whose hobbies are [1,3].
		assertEquals("[1]", ids("/rest/xam/person?hobbies%5Beq%5D=3"));
		assertEquals("[1]", ids("/rest/xam/person?name%5Bcontains%5D=nn"));
		// A value with an apostrophe (%27) answers an empty list, not an error.
		assertEquals("[]", get("/rest/xam/person?name%5Beq%5D=O%27Brien").body());
		// page=1 with pageSize=2 gives the first two of Carla, Bram, Anna, so pages count from 1.
		// X-Total-Count still holds all 3 matches.
		HttpResponse<String> lPage = get("/rest/xam/person?page=1&pageSize=2&order=name%20desc");
		assertEquals(json("[{'id':3,'name':'Carla','age':23},{'id':2,'name':'Bram','age':39}]"), lPage.body());
		assertEquals("3", lPage.headers().firstValue("X-Total-Count").get());
	}

	@Test
	public void readAnswersOneInstanceOrItsChildren() throws Exception {
		assertTrue(get("/rest/xam/person/1").body().startsWith(json("{'id':1,'name':'Anna','dob':'03-02-1990','gender':2,'hobbies':[1,3],'age':34,")));
		// Adding the child entity to an instance path lists that instance's children, here
		// addresses 4 and 5.
		assertEquals("[4, 5]", ids("/rest/xam/person/1/address"));
	}

	@Test
	public void defAnswersTheListContext() throws Exception {
		assertTrue(get("/rest/xam/person?def").body().contains(json("'code':'person_list'")));
	}

	@Test
	public void summaryRunsTheStandardOperation() throws Exception {
		// The summary answers a one-row list in which addresses is a count, 2 for Anna.
		assertEquals(json("[{'name':'Anna','age':34,'addresses':2}]"), get("/rest/xam/person/1/summary").body());
	}

	@Test
	public void postCreatesAnInstanceOrAChild() throws Exception {
		HttpResponse<String> lPost = call("POST", "/rest/xam/person", json("{'name':'Dirk','age':50}"), null);
		assertEquals(201, lPost.statusCode());
		String lLocation = lPost.headers().firstValue("Location").get();
		// The Location header ends in the new id. Only the part from /rest onward is requested
		// again.
		assertTrue(lLocation, lLocation.matches(".*/rest/xam/person/\\d+"));
		assertTrue(get(lLocation.substring(lLocation.indexOf("/rest"))).body().contains(json("'name':'Dirk'")));
		assertEquals(201, call("POST", "/rest/xam/person/1/address", json("{'street':'Dam 1','city':'Amsterdam'}"), null).statusCode());
		// Posting under person 1 adds a third address, so the "[4, 5, n]" text splits into three
		// parts.
		assertEquals(3, ids("/rest/xam/person/1/address").split(",").length);
	}

	@Test
	public void putUpdatesTheInstance() throws Exception {
		assertEquals(200, call("PUT", "/rest/xam/person/2", json("{'age':41}"), null).statusCode());
		// A PUT carrying only age leaves name, dob, gender and hobbies as they were.
		assertTrue(get("/rest/xam/person/2").body().contains(json("'name':'Bram','dob':'15-07-1985','gender':1,'hobbies':[2],'age':41")));
	}

	@Test
	public void deleteRemovesTheInstance() throws Exception {
		assertEquals(204, call("DELETE", "/rest/xam/person/3", null, null).statusCode());
		assertEquals("[1, 2]", ids("/rest/xam/person"));
	}

	@Test
	public void errorsAnswerJson() throws Exception {
		HttpResponse<String> lNothing = get("/rest/xam/nothing");
		assertTrue(lNothing.body(), lNothing.body().startsWith(json("{'error':'Could not parse path'")));
		// This error leaves out any details field.
		assertFalse(lNothing.body(), lNothing.body().contains("details"));
		// An unknown tag in a filter answers 404, while an unknown operator (below) answers 500.
		assertEquals(404, get("/rest/xam/person?foo%5Beq%5D=1").statusCode());
		HttpResponse<String> lOperator = get("/rest/xam/person?age%5Bxx%5D=1");
		assertEquals(500, lOperator.statusCode());
		assertTrue(lOperator.body(), lOperator.body().startsWith(json("{'error':'Could not parse path','statusCode':500,")));
	}

	@Test
	public void restMapperMapsPathsToXamAddresses() throws Exception {
		Map<String, String[]> lParams = new HashMap<String, String[]>();
		lParams.put("age", new String[] {"34"});
		RestMapper lList = new RestMapper("/xam/person", "GET", lParams);
		// A GET without an id maps to the list context by its code, with the parameter as the
		// predicate [@age=34].
		assertEquals("xam:/C:person_list[@age=34]", lList.map());
		assertEquals("list", lList.getOperation());
		assertEquals(2, lList.getTargetContext().getContextId());
		Map<String, String[]> lReadParams = new LinkedHashMap<String, String[]>();
		lReadParams.put("age", new String[] {"34"});
		// With an id, the context is named by number and the instance is added to the predicate
		// with "and".
		RestMapper lRead = new RestMapper("/xam/person/1", "GET", lReadParams);
		assertEquals("xam:/C:1[@age=34 and mv_person.instance_id=1]", lRead.map());
		assertEquals("read", lRead.getOperation());
	}

	@Test
	public void setAnswersFillsEveryBase() throws Exception {
		ModelFactory lMF = new ModelFactory();
		Instance lBram = lMF.getInstance(2);
		// The date-time is given in ISO form, gender as an object with id and text, hobbies as
		// objects, and a new address without an id.
		String lJson = "{'name':'Bram B','dob':'1985-07-16T10:00:00Z','age':40,'gender':{'id':2,'text':'x'},'hobbies':[{'id':1}],'addresses':[{'street':'New 3','city':'Delft'}]}";
		new xamApiServlet().setAnswers((ObjectNode) new ObjectMapper().readTree(json(lJson)), lBram, lMF.getContext(1), 1);
		// The instance is saved directly, not through HTTP, and then read back through the
		// servlet.
		lBram.save("alice");
		String lRead = get("/rest/xam/person/2").body();
		// The dob is kept as its date only (16-07-1985). Bram already had hobby 2 (see
		// putUpdatesTheInstance), so the hobby list gains 1 rather than being replaced.
		assertTrue(lRead, lRead.startsWith(json("{'id':2,'name':'Bram B','dob':'16-07-1985','gender':2,'hobbies':[1,2],'age':40,'addresses':[{'id':")));
		assertTrue(lRead, lRead.endsWith(json("'street':'New 3','city':'Delft'}]}")));
		try (Connection lConnection = connect()) {
			// The gender text "x" has no field in the JSON output, so it is checked in the
			// gender_txt column of mv_person directly.
			ResultSet lRow = lConnection.createStatement().executeQuery("select gender_txt from mv_person where instance_id=2");
			lRow.next();
			assertEquals("x", lRow.getString(1));
		}
	}
}
