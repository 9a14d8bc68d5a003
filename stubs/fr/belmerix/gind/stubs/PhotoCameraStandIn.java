// Stand-in for the photo camera device: POST <endpoint address>/takeAPhoto answers the image file it was given, in base64.
package fr.belmerix.gind.stubs;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import org.json.JSONObject;

public class PhotoCameraStandIn {

	private final HttpServer server;

	public PhotoCameraStandIn(String address, Path image) throws IOException {
		server = StandIns.http(address + "/takeAPhoto", ex -> {
			String data = Base64.getEncoder().encodeToString(Files.readAllBytes(image));
			System.out.println("camera: takeAPhoto -> " + image + " (" + data.length() + " base64 characters)");
			StandIns.reply(ex, new JSONObject().put("takeAPhotoResponse",
					new JSONObject().put("embedded", new JSONObject().put("dataEncodedBase64", data))).toString());
		});
	}

	public void close() {
		server.stop(0);
	}
}
