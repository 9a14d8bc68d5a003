// Stand-in for the chat-completion model that ChatGPTPredictEngine calls: OpenAI chat-completions shape, answer computed from the request.
package fr.belmerix.gind.stubs;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The user message's text part reads "Text: words" then "Context: data". Without an image part the answer is
 * "none"; with one it is {"name": words, "description": words + " seen " + data}.
 */
public class ChatCompletionStandIn {

	private final HttpServer server;

	public ChatCompletionStandIn(String url) throws IOException {
		server = StandIns.http(url, ex -> {
			JSONObject request = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			String text = "", image = "";
			for (Object m : request.getJSONArray("messages"))
				if ("user".equals(((JSONObject) m).optString("role")) && ((JSONObject) m).opt("content") instanceof JSONArray parts)
					for (Object o : parts) {
						JSONObject part = (JSONObject) o;
						if ("text".equals(part.optString("type")))
							text = part.optString("text");
						else if ("image_url".equals(part.optString("type")))
							image = part.getJSONObject("image_url").optString("url");
					}
			String[] lines = text.split("\n");
			String words = after(lines[0], "Text: "), context = lines.length > 1 ? after(lines[1], "Context: ") : "";
			String content = image.isBlank() ? "none"
					: new JSONObject().put("name", words).put("description", words + " seen " + context.trim()).toString();
			System.out.println("chat: " + words + " -> " + content);
			JSONObject message = new JSONObject().put("role", "assistant").put("content", content);
			StandIns.reply(ex, new JSONObject().put("id", "chatcmpl-" + UUID.randomUUID()).put("object", "chat.completion")
					.put("model", request.opt("model"))
					.put("choices", new JSONArray().put(new JSONObject().put("index", 0).put("message", message).put("finish_reason", "stop")))
					.toString());
		});
	}

	private static String after(String line, String prefix) {
		return line.startsWith(prefix) ? line.substring(prefix.length()) : line;
	}

	public void close() {
		server.stop(0);
	}
}
