package com.talvivan.lib.bean.sign;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/** How the platform is to sign a document: format, kind and free parameters. */
public class SignaturePolicy implements Serializable {

    private TypeFormatSign typeFormat;
    private TypeSign typeSign;
    private final LinkedHashMap<String, String> parameters = new LinkedHashMap<>();

    public TypeFormatSign getTypeFormat() {
        return typeFormat;
    }

    public void setTypeFormat(TypeFormatSign typeFormat) {
        this.typeFormat = typeFormat;
    }

    public TypeSign getTypeSign() {
        return typeSign;
    }

    public void setTypeSign(TypeSign typeSign) {
        this.typeSign = typeSign;
    }

    public void addParameter(String key, String value) {
        parameters.put(key, value);
    }

    public Map<String, String> getParameters() {
        return parameters;
    }

    public String toJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("typeFormatSign", typeFormat == null ? JSONObject.NULL : typeFormat.name());
            json.put("typeSign", typeSign == null ? JSONObject.NULL : typeSign.name());
            json.put("parameters", new JSONObject(parameters));
            return json.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
