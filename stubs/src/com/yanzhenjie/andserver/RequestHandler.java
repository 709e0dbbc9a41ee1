// Stand-in for AndServer's RequestHandler: answers the HTTP requests of a registered path.
package com.yanzhenjie.andserver;

import org.apache.http.protocol.HttpRequestHandler;

public interface RequestHandler extends HttpRequestHandler {
}
