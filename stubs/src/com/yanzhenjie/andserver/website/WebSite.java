// Stand-in for AndServer's WebSite: answers every request that no registered handler takes.
package com.yanzhenjie.andserver.website;

import com.yanzhenjie.andserver.RequestHandler;

public interface WebSite extends RequestHandler {
}
