/*
 * Drives the /api endpoints of the running webapp over HTTP and checks their exact text output.
 * The checks cover questions by context, named set values, instances read through a context,
 * ordered and paged lists, PUT, JSON errors and XML output. The example data is loaded before each
 * test. Every check compares raw strings, so key order and compact JSON formatting matter as much
 * as the values.
 */
package nl.veltetra.XAMEngineRest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.http.HttpResponse;

import org.junit.Test;

public class ApiServletTest extends WebTestBase {

	@Test
	public void contextAnswersItsQuestions() throws Exception {
		JsonNode lQuestions = new ObjectMapper().readTree(get("/api/context/1").body());
		// findValuesAsText gathers every "tag" field at any depth in document order, so this pins
		// both which questions context 1 has and their order.
		assertEquals("[name, dob, gender, hobbies, age, addresses]", lQuestions.findValuesAsText("tag").toString());
	}

	@Test
	public void namedSetAnswersItsValues() throws Exception {
		assertEquals(json("[{'id':1,'text':'reading'},{'id':2,'text':'sports'},{'id':3,'text':'music'}]"), get("/api/namedset/2").body());
	}

	@Test
	public void instanceAnswersTheTagsOfItsContext() throws Exception {
		String lAnna = get("/api/instance/1").body();
		// startsWith is used because the address objects carry more fields after id 4. The date of
		// birth comes out in DD-MM-YYYY form.
		assertTrue(lAnna, lAnna.startsWith(json("{'id':1,'name':'Anna','dob':'03-02-1990','gender':2,'hobbies':[1,3],'age':34,'addresses':[{'id':4,")));
		// Read through context 2, the same instance answers only that context's tags, name and
		// age.
		assertEquals(json("{'id':1,'name':'Anna','age':34}"), get("/api/context/2/instance/1").body());
	}

	@Test
	public void instancesAreOrderedPagedAndCounted() throws Exception {
		// The leading minus sorts descending, and pageStart=0 with pageSize=2 keeps the first two
		// of the three persons.
		HttpResponse<String> lPage = get("/api/context/2/instances?order=-age&pageStart=0&pageSize=2");
		assertEquals(json("[{'id':2,'name':'Bram','age':39},{'id':1,'name':'Anna','age':34}]"), lPage.body());
		// The header reports the total of 3 even though only two items are returned.
		assertEquals("items 0-3/3", lPage.headers().firstValue("Content-Range").get());
		// Without a sign the order is ascending: Carla (23), Anna (34), Bram (39).
		assertEquals(json("[{'id':3,'name':'Carla','age':23},{'id':1,'name':'Anna','age':34},{'id':2,'name':'Bram','age':39}]"),
				get("/api/context/2/instances?order=age").body());
		// This lists the context 3 instances under instance 1, Anna's addresses. A plus sign also
		// sorts ascending, which puts Amsterdam first.
		assertTrue(get("/api/context/3/instances/1?order=+city").body().startsWith(json("[{'id':5,'street':'Damrak 2','city':'Amsterdam'},{'id':4,")));
	}

	@Test
	public void putSavesTheInstance() throws Exception {
		// With no content type given, call sends the body as application/json.
		HttpResponse<String> lPut = call("PUT", "/api/context/1/instance/2", json("{'name':'Bram B','age':40}"), null);
		assertEquals(201, lPut.statusCode());
		assertTrue(lPut.body(), lPut.body().startsWith(json("{'id':2,'name':'Bram B',")));
		// Reading back through context 2 shows that both the name and the age were written.
		assertEquals(json("{'id':2,'name':'Bram B','age':40}"), get("/api/context/2/instance/2").body());
	}

	@Test
	public void errorsAnswerJson() throws Exception {
		// Leaving out the context id answers 404 with a JSON body whose keys appear in the order
		// error, statusCode, errorId.
		HttpResponse<String> lShort = get("/api/context");
		assertEquals(404, lShort.statusCode());
		JsonNode lError = new ObjectMapper().readTree(lShort.body());
		assertEquals("[error, statusCode, errorId]", lError.properties().stream().map(e -> e.getKey()).toList().toString());
		// An unknown context id answers 500 with the generic "Could not get data" message, not
		// 404.
		HttpResponse<String> lMissing = get("/api/context/99");
		assertEquals(500, lMissing.statusCode());
		assertTrue(lMissing.body(), lMissing.body().startsWith(json("{'error':'Could not get data','statusCode':500,")));
	}

	@Test
	public void textXmlAnswersXml() throws Exception {
		// The text/xml type is sent as a header even though the GET has no body, and it switches
		// the answer to XML rooted at ArrayList. Adding ?pretty indents by two spaces per level.
		assertTrue(call("GET", "/api/namedset/1", null, "text/xml").body().startsWith("<ArrayList><item><id>1</id><text>male</text></item>"));
		assertTrue(call("GET", "/api/namedset/1?pretty", null, "text/xml").body().startsWith("<ArrayList>\n  <item>\n    <id>1</id>"));
	}
}
