/*
 * Loads the SDK's bundled configuration JSON and picks a reader configuration string for a device.
 * getDefault reads the resource fully into memory and parses it on each call. getConfiguration
 * then walks the Devices array for a manufacturer and model match before falling back to the
 * Default entry.
 */
package ibox.pro.sdk.external.entities;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reader configurations by device. The data ships with the SDK as configuration.json beside this
 * class: a default configuration and the ones set for a manufacturer and model.
 */
public class Configuration extends AbstractEntity {
	private static final long serialVersionUID = -5164069233913547092L;

	private static final String RESOURCE = "configuration.json";

	private static class Consts {
		private static final String Default = "Default";
		private static final String Devices = "Devices";
		private static final String Manufacturer = "Manufacturer";
		private static final String Model = "Model";
		private static final String Config = "Config";
	}

	public Configuration(JSONObject json) {
		super(json);
	}

	public static Configuration getDefault() throws JSONException {
		// The name is relative, so the resource is looked up in this class's package.
		InputStream in = Configuration.class.getResourceAsStream(RESOURCE);
		if (in == null)
			throw new JSONException(RESOURCE + " not found");

		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1)
				out.write(buffer, 0, read);
			// Decoding only after the whole stream is read keeps multi-byte characters that are
			// split across buffer reads intact.
			return new Configuration(new JSONObject(out.toString("UTF-8")));
		} catch (IOException e) {
			// Read failures are rethrown as JSONException, so callers handle one exception type
			// for both a missing and an unreadable resource.
			throw new JSONException(e.getMessage());
		} finally {
			try {
				in.close();
			} catch (IOException ignored) {
			}
		}
	}

	/**
	 * The configuration set for this manufacturer and model, else the default one.
	 */
	public String getConfiguration(String manufacturer, String model) {
		JSONArray devices = getJSON().optJSONArray(Consts.Devices);
		for (int i = 0; devices != null && i < devices.length(); i++) {
			JSONObject device = devices.optJSONObject(i);
			// optString gives an empty string for an absent key and equalsIgnoreCase is false for
			// null, so a null manufacturer or model never matches; a matching device whose Config
			// is absent or null yields null, not the default.
			if (device != null && device.optString(Consts.Manufacturer).equalsIgnoreCase(manufacturer)
					&& device.optString(Consts.Model).equalsIgnoreCase(model))
				return device.isNull(Consts.Config) ? null : device.optString(Consts.Config);
		}
		return getString(Consts.Default, null);
	}
}
