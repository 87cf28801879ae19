/*
 * Jackson deserializer that turns a JSON object into an Instance by passing each top-level field
 * to setNewAnswers. The whole value is first read into a tree. Each field is then converted to a
 * plain Java value and handed over as a one-entry map.
 */
package nl.veltetra.XAMEngineRest.transform;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.ObjectCodec;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import nl.veltetra.xam.base.model.Instance;

public class InstanceDeserializer extends StdDeserializer<Instance>
{
    private static final long serialVersionUID = 1L;

    public InstanceDeserializer()
    {
        // Passes a null handled type to StdDeserializer, so this constructor relies on the
        // registration to bind the deserializer to Instance.
        this(null);
    }

    public InstanceDeserializer(Class<?> vc)
    {
        super(vc);
    }

    @Override
    public Instance deserialize(JsonParser pParser, DeserializationContext pCtxt) throws IOException, JsonProcessingException
    {
        Instance              lInstance = new Instance();
        ObjectCodec           codec = pParser.getCodec();
        // Reads the complete current value, so the parser ends up positioned after the whole
        // object.
        JsonNode              node = codec.readTree(pParser);

        // For a non-object node, such as an array or a scalar, this iterator is empty, and the
        // result is an Instance with no answers set.
        Iterator<Map.Entry<String, JsonNode>> fieldList = node.fields();
        while (fieldList.hasNext())
        {
            Map.Entry<String, JsonNode> lField = fieldList.next();
            String                      lTag = lField.getKey();
            JsonNode                    value = lField.getValue();
            // For example, {"age":5,"tags":["a"]} leads to setNewAnswers({age=5}) and then
            // setNewAnswers({tags=[a]}), with the values typed as Integer and List.
            lInstance.setNewAnswers(Collections.singletonMap(lTag, codec.treeToValue(value, Object.class)));
        }


        return lInstance;
    }
}
