/*
 * Base for POST requests whose body is a multipart form built with Apache's
 * MultipartEntityBuilder. Subclasses add text and file parts to the shared builder.
 * ApacheHttpStack recognises this type, takes the Content-Type from getBodyContentType and the
 * body from buildEntity.
 */
package jp.co.zennoro.cafesnap.request;

import java.io.File;

import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;

import com.android.volley.Request;
import com.android.volley.Response;

/**
 * マルチパートリクエスト、ベース
 */
public abstract class MultipartRequest extends ApiRequest {

    private MultipartEntityBuilder multipartBuilder = MultipartEntityBuilder.create();

    public MultipartRequest(String entryPoint, Response.ErrorListener listener) {
        super(Request.Method.POST, entryPoint, listener);
        multipartBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        multipartBuilder.setCharset(Consts.UTF_8);
        // Built from the current time in ms, e.g. 1000 gives "_____1000_____"; set once, so every
        // entity built later shares this boundary.
        String boundary = "_____" + Long.toString(System.currentTimeMillis()) + "_____";
        multipartBuilder.setBoundary(boundary);
    }

    public HttpEntity buildEntity() {
        return multipartBuilder.build();
    }

    public void addFilePart(String paramName, File file) {
        // Every file part is labelled image/jpg with the name image.jpg, whatever the file holds.
        multipartBuilder.addBinaryBody(paramName, file, ContentType.create("image/jpg"), "image.jpg");
    }

    public void addTextPart(String paramName, String text) {
        // Text parts are declared as UTF-8 plain text.
        ContentType cType = ContentType.create("text/plain", Consts.UTF_8);
        multipartBuilder.addTextBody(paramName, text, cType);
    }

    @Override
    public String getBodyContentType() {
        // Builds a full entity only to read its Content-Type, which carries the fixed boundary and
        // so matches the entity that buildEntity returns.
        HttpEntity entity = multipartBuilder.build();
        return entity.getContentType().getValue();
    }

}
