/*
 * Collects named string fields and sends them as one UTF-8, form-encoded POST through the Apache
 * HTTP client. The raw response goes back to the caller, who must read its status and body.
 */
package org.altarix.android.ljupload;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/** Named fields sent to a URL as a form-encoded POST. */
public class Form {

    private final String url;
    /**
     * LinkedHashMap keeps the fields in the order they were first set, so the body lists them in
     * that order. Setting a name again replaces its value but keeps its position.
     */
    private final Map<String, String> fields = new LinkedHashMap<String, String>();

    public Form(String _url) {
        this.url = _url;
    }

    public void set(String name, String value) {
        fields.put(name, value);
    }

    public HttpResponse post() throws ClientProtocolException, IOException {
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            pairs.add(new BasicNameValuePair(field.getKey(), field.getValue()));
        }
        HttpPost post = new HttpPost(url);
        post.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
        // A new DefaultHttpClient is made for each call, so no cookies or connections are shared
        // between two posts.
        return new DefaultHttpClient().execute(post);
    }
}
