/*
 * Holds storage settings for two S3 accounts, cn and us, each with a domain, region, access key,
 * encoded secret and a US-facing and China-facing CDN. The no-argument getters pick an account by
 * isInChina, and the boolean overloads pick it directly. get() hands out one shared instance kept
 * in CacheStub, which is read from the ConfigCacheProxy on first use. parseInitData overwrites
 * fields from JSON, then save() writes the shared instance back through that proxy, which
 * loadCacheProxy creates before either call uses it.
 */
package com.garmeren.android.transfer;

import com.garmeren.android.CacheStub;
import com.garmeren.android.ConfigCacheProxy;
import com.garmeren.android.utils.CodeUtil;
import com.stormagain.easycache.EasyCacheManager;

import org.json.JSONException;
import org.json.JSONObject;

public class TransferConfig {
    static final String OSS_ENDPOINT = "http://oss-cn-hangzhou.aliyuncs.com";

    public String cdn;
    public String cnS3Domain;
    public Integer cnS3Region;
    public String cnS3Access;
    /**
     * Secrets stay encoded as parsed and are only decoded on each getSecretKey call.
     */
    private String cnS3Secret;
    public String cnS3UsCdn;
    public String cnS3CnCdn;
    public String usS3Domain;
    public Integer usS3Region;
    public String usS3Access;
    private String usS3Secret;
    public String usS3UsCdn;
    public String usS3CnCdn;
    public String profileDomain;
    /** host:port of an S3 stand-in on this machine; unset, the client uses S3's own endpoints. */
    public String s3Endpoint;
    /**
     * Defaults to false, so a fresh instance resolves every no-argument getter to the us account.
     */
    public Boolean isInChina = false;

    public String getS3Domain() {
        if (isInChina) {
            return cnS3Domain;
        } else {
            return usS3Domain;
        }
    }

    public String getProfileDomain() {
        return profileDomain;
    }

    /**
     * Cuts the domain just before its first "s3" and the separator before it, e.g.
     * "photos.s3.amazonaws.com" has "s3" at index 7, giving substring(0, 6) = "photos"; a domain
     * starting with "s3" gives an end of -1 and throws, and a null domain throws on contains.
     */
    public String getS3Bucket() {
        String ret = getS3Domain();
        if (ret.contains("s3")) {
            ret = ret.substring(0, ret.indexOf("s3") - 1);
        }
        return ret;
    }

    /**
     * Unlike getS3Bucket, returns the selected domain unchanged.
     */
    public String getTrueS3Bucket() {
        return getS3Domain();
    }

    public String getS3Bucket(boolean bCnBucket) {
        String ret = bCnBucket ? cnS3Domain : usS3Domain;
        if (ret.contains("s3")) {
            ret = ret.substring(0, ret.indexOf("s3") - 1);
        }
        return ret;
    }

    /**
     * Null when parseInitData never saw that account's region key.
     */
    public Integer getS3Region() {
        return isInChina ? cnS3Region : usS3Region;
    }

    public String getAccessKey() {
        return isInChina ? cnS3Access : usS3Access;
    }

    public String getAccessKey(boolean bCnBucket) {
        return bCnBucket ? cnS3Access : usS3Access;
    }

    public String getSecretKey() {
        String secretKey;
        if (isInChina) {
            secretKey = cnS3Secret;
        } else {
            secretKey = usS3Secret;
        }
        return CodeUtil.decodeS3Secret(secretKey);
    }

    public String getSecretKey(boolean bCnBucket) {
        String secretKey;
        if (bCnBucket) {
            secretKey = cnS3Secret;
        } else {
            secretKey = usS3Secret;
        }
        return CodeUtil.decodeS3Secret(secretKey);
    }

    /**
     * bCnCdn picks the cn or us bucket's set of CDNs. Region then picks that set's China-facing or
     * US-facing CDN.
     */
    public String getCdn(boolean bCnCdn) {
        if (isInChina) {
            return bCnCdn ? cnS3CnCdn : usS3CnCdn;
        } else {
            return bCnCdn ? cnS3UsCdn : usS3UsCdn;
        }
    }

    /**
     * The second check covers the proxy returning null, leaving a new instance with every field
     * null but isInChina; that instance is cached in CacheStub but not persisted until save()
     * runs.
     */
    public static synchronized TransferConfig get() {
        if (CacheStub.getInstance().getTransferConfig() == null) {
            loadCacheProxy();
            CacheStub.getInstance().setTransferConfig(CacheStub.getInstance().getConfigCacheProxy().loadTransferConfig());
        }
        if (CacheStub.getInstance().getTransferConfig() == null) {
            CacheStub.getInstance().setTransferConfig(new TransferConfig());
        }
        return CacheStub.getInstance().getTransferConfig();
    }

    /**
     * Persists the instance held in CacheStub, not this, so values set on another instance are
     * stored only if that instance is the one get() returns.
     */
    public static void save() {
        loadCacheProxy();
        CacheStub.getInstance().getConfigCacheProxy().cacheTransferConfig(CacheStub.getInstance().getTransferConfig());
    }

    /**
     * Creates the proxy at most once; synchronized so two callers cannot both see null and create
     * two.
     */
    private static synchronized void loadCacheProxy() {
        if (CacheStub.getInstance().getConfigCacheProxy() == null) {
            CacheStub.getInstance().setConfigCacheProxy(EasyCacheManager.getInstance().getCacheProxy().create(ConfigCacheProxy.class));
        }
    }

    /**
     * Keys absent from the JSON keep their current values; a region that is not an int makes
     * getInt throw, leaving fields already assigned set and skipping save().
     */
    public void parseInitData(String json) throws JSONException {
        JSONObject jObj = new JSONObject(json);
        if (jObj.has("cdn")) {
            cdn = jObj.getString("cdn");
        }
        if (jObj.has("cnS3Domain")) {
            cnS3Domain = jObj.getString("cnS3Domain");
        }
        if (jObj.has("cnS3Region")) {
            cnS3Region = jObj.getInt("cnS3Region");
        }
        if (jObj.has("cnS3Access")) {
            cnS3Access = jObj.getString("cnS3Access");
        }
        if (jObj.has("cnS3Secret")) {
            cnS3Secret = jObj.getString("cnS3Secret");
        }
        if (jObj.has("cnS3UsCdn")) {
            cnS3UsCdn = jObj.getString("cnS3UsCdn");
        }
        if (jObj.has("cnS3CnCdn")) {
            cnS3CnCdn = jObj.getString("cnS3CnCdn");
        }

        if (jObj.has("usS3Domain")) {
            usS3Domain = jObj.getString("usS3Domain");
        }
        if (jObj.has("usS3Region")) {
            usS3Region = jObj.getInt("usS3Region");
        }
        if (jObj.has("usS3Access")) {
            usS3Access = jObj.getString("usS3Access");
        }
        if (jObj.has("usS3Secret")) {
            usS3Secret = jObj.getString("usS3Secret");
        }
        if (jObj.has("usS3UsCdn")) {
            usS3UsCdn = jObj.getString("usS3UsCdn");
        }
        if (jObj.has("usS3CnCdn")) {
            usS3CnCdn = jObj.getString("usS3CnCdn");
        }

        if (jObj.has("profileDomain")) {
            this.profileDomain = jObj.getString("profileDomain");
        }
        if (jObj.has("s3Endpoint")) {
            s3Endpoint = jObj.getString("s3Endpoint");
        }
        save();
    }
}
