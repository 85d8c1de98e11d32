package dorsafen.insight.agent.utils;

import org.json.JSONObject;

/**
 * A value that can describe itself as a JSON object.
 */
public interface IJSONSerializable {

	JSONObject toJSON();
}
