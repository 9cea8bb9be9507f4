/*
 * Defines the post-and-parse cycle that API requests share: a subclass supplies the JSON input
 * string and a parser for the reply, and execute ties them together. execute stores the auth token
 * first because createFormEntity reads it when building the form body. It then posts to the path
 * fixed at construction and wraps the parsed result in a Bundle under INTENT_RESULT. Only the path
 * is written to a Parcel, so any field a subclass adds is carried across only if the subclass
 * writes and reads it itself.
 */
package com.norviro.freefly881.lib.net;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.norviro.freefly881.lib.FreeFlyApplication;
import com.norviro.freefly881.lib.data.gson.results.GsonResult;
import com.norviro.freefly881.lib.utils.DeveloperUtils;
import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

public abstract class BaseRequest<Result extends Serializable> implements Parcelable {
    public static final String INTENT_RESULT = "request_result";
    private String authToken;
    private String fullPath;

    /**
     * Joins the application's base URL and the routine with a slash; for example, routine "login"
     * gives BASE_URL + "/login".
     */
    public BaseRequest(String routine) {
        this.fullPath = FreeFlyApplication.BASE_URL+"/"+routine;
    }

    /**
     * Rebuilds the request by reading back the single string that writeToParcel wrote.
     */
    public BaseRequest(Parcel parcel) {
        readFromParcel(parcel);
    }

    /**
     * Runs synchronously on the calling thread with a new client on each call. A URI, network or
     * parse failure propagates to the caller, and a ServerException thrown by parseResponse
     * reaches the caller unchanged. The reader uses the platform default charset.
     */
    public Bundle execute(String authToken) throws Exception {
        this.authToken = authToken;
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(buildApiUri());
        httpPost.setHeader("Accept", "application/json");
        httpPost.setHeader("Content-type", "application/x-www-form-urlencoded");
        httpPost.setEntity(createFormEntity());
        HttpResponse response = httpclient.execute(httpPost);
        InputStream inputStream = response.getEntity().getContent();
        Reader reader = new InputStreamReader(inputStream);
        Result result = parseResponse(reader);
        Bundle bundle = new Bundle();
        bundle.putSerializable(INTENT_RESULT, result);
        return bundle;
    }

    /**
     * Builds the three form fields udid, auth and input, where input is the subclass's JSON, and
     * URL-encodes the whole body as UTF-8.
     */
    private UrlEncodedFormEntity createFormEntity() throws UnsupportedEncodingException {
        ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
        postParameters.add(new BasicNameValuePair("udid", "udid"));
        postParameters.add(new BasicNameValuePair("auth", this.authToken));
        String requestString = getInputJsonString();
        DeveloperUtils.michaelLog(requestString);
        postParameters.add(new BasicNameValuePair("input", requestString));
        return new UrlEncodedFormEntity(postParameters, HTTP.UTF_8);
    }

    /**
     * Wraps a malformed path in a plain Exception whose message includes the path, so the log
     * shows which routine failed.
     */
    private URI buildApiUri() throws Exception {
        URI uri;
        try {
            uri = new URI(this.fullPath);
        } catch (URISyntaxException e) {
            throw new Exception("Failed to generate api path: " + this.fullPath, e);
        }
        return uri;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The auth token is not written because it is supplied again on each execute call.
        parcel.writeString(this.fullPath);
    }

    protected void readFromParcel(Parcel parcel) {
        this.fullPath = parcel.readString();
    }

    /**
     * Serializes any object with a default Gson instance. On failure it prints the stack trace and
     * returns null, which getInputJsonString implementations then pass on.
     */
    protected String getStringByJson(Object obj) {
        Gson gson = new Gson();
        String json = null;
        try {
            gson.toJson(obj);
            json = gson.toJson(obj); // Convert java object to JSON format,
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Turns the first reported server error into a ServerException that carries its code and
     * message. A null error array means success, and the method returns normally.
     */
    protected void checkForExeptions(GsonResult result) throws ServerException {
        GsonResult.MyError[] errors = result.getErrors();
        if (errors != null) {
            throw new ServerException(errors[0].toString(), errors[0].getCode(), errors[0].getMessage());
        }
    }

    /**
     * Supplies the value sent as the input form field.
     */
    protected abstract String getInputJsonString();

    /**
     * Produces the value stored in the result Bundle; implementations can call checkForExeptions
     * to raise server-reported errors.
     */
    protected abstract Result parseResponse(Reader reader) throws ServerException;

    protected abstract String getMockJsonText();
}
