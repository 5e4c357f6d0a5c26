/*
 * Holds a name and an image string read from the JSON keys "name" and "image"; getString throws
 * JSONException when either is absent.
 */
package app.core;

import org.json.JSONException;
import org.json.JSONObject;

public class NamedImage {
    private String name = "";
    private String image = "";

    public String getImage() {
        return image;
    }

    public String getName() {
        return name;
    }

    public NamedImage(JSONObject jsonObject) throws JSONException {
        this.name = jsonObject.getString("name");
        this.image = jsonObject.getString("image");
    }
}
