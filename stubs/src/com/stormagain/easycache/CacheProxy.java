// Stand-in for EasyCache's CacheProxy: implements a cache interface whose load*/get* methods read and other one-argument methods write a value, kept as JSON in SharedPreferences (in memory before init).
package com.stormagain.easycache;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

public final class CacheProxy {
    private static final String[] PREFIXES = {"load", "get", "cache", "save", "put", "set", "remove", "clear"};
    private final EasyCacheManager mManager;
    private final Map<String, String> mMemory = new HashMap<>();
    private final Gson mGson = new Gson();

    CacheProxy(EasyCacheManager manager) {
        mManager = manager;
    }

    @SuppressWarnings("unchecked")
    public <T> T create(final Class<T> service) {
        final String name = service.getSimpleName();
        return (T) Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[]{service}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                if (method.getDeclaringClass() == Object.class) {
                    return method.invoke(this, args);
                }
                String key = name + "." + key(method.getName());
                int count = args == null ? 0 : args.length;
                if (count == 0 && method.getReturnType() != void.class) {
                    String json = read(name, key);
                    return json == null ? null : mGson.fromJson(json, method.getGenericReturnType());
                }
                write(name, key, count == 0 || args[0] == null ? null : mGson.toJson(args[0]));
                return null;
            }
        });
    }

    private static String key(String methodName) {
        for (String prefix : PREFIXES) {
            if (methodName.startsWith(prefix) && methodName.length() > prefix.length()) {
                return methodName.substring(prefix.length());
            }
        }
        return methodName;
    }

    private synchronized String read(String name, String key) {
        Context context = mManager.getContext();
        if (context == null) {
            return mMemory.get(key);
        }
        return context.getSharedPreferences(name, Context.MODE_PRIVATE).getString(key, null);
    }

    private synchronized void write(String name, String key, String json) {
        Context context = mManager.getContext();
        if (context == null) {
            if (json == null) {
                mMemory.remove(key);
            } else {
                mMemory.put(key, json);
            }
            return;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences(name, Context.MODE_PRIVATE).edit();
        if (json == null) {
            editor.remove(key);
        } else {
            editor.putString(key, json);
        }
        editor.apply();
    }
}
