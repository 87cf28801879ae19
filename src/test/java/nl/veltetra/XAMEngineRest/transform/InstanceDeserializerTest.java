/*
 * Registers InstanceDeserializer for Instance on a Jackson mapper and checks that top-level JSON
 * fields become getNewAnswers entries keyed by field name. Numbers must come out as Integer and
 * arrays as lists of them, since Map.equals compares the values exactly.
 */
package nl.veltetra.XAMEngineRest.transform;

import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.util.List;
import java.util.Map;

import nl.veltetra.xam.base.model.Instance;

import org.junit.Test;

public class InstanceDeserializerTest {

	@Test
	public void fieldsBecomeNewAnswers() throws Exception {
		ObjectMapper lMapper = new ObjectMapper().registerModule(new SimpleModule().addDeserializer(Instance.class, new InstanceDeserializer()));
		Instance lInstance = lMapper.readValue("{\"name\":\"Eva\",\"age\":7,\"hobbies\":[1,2]}", Instance.class);
		assertEquals(Map.of("name", "Eva", "age", 7, "hobbies", List.of(1, 2)), lInstance.getNewAnswers());
	}
}
