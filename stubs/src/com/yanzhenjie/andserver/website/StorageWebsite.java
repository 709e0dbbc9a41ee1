// Stand-in for AndServer's StorageWebsite: serves the files of a folder on storage, index.html for a folder.
package com.yanzhenjie.andserver.website;

import com.yanzhenjie.andserver.util.HttpRequestParser;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HttpContext;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;

public class StorageWebsite implements WebSite {
    private final String mRootPath;

    public StorageWebsite(String rootPath) {
        mRootPath = rootPath;
    }

    @Override
    public void handle(HttpRequest request, HttpResponse response, HttpContext context) throws HttpException, IOException {
        String path = URLDecoder.decode(request.getRequestLine().getUri(), "utf-8");
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        File file = new File(mRootPath, path);
        if (file.isDirectory()) {
            file = new File(file, "index.html");
        }
        if (path.contains("..") || !file.isFile()) {
            response.setStatusCode(HttpStatus.SC_NOT_FOUND);
            response.setEntity(new StringEntity("Not found", ContentType.TEXT_PLAIN));
            return;
        }
        response.setStatusCode(HttpStatus.SC_OK);
        response.setEntity(new FileEntity(file, ContentType.create(HttpRequestParser.getMimeType(file.getName()))));
    }
}
