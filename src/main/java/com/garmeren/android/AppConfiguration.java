/*
 * Holds every app setting in one object. Fields come from the config json and from the signed-in
 * account's runtime state, and the object is persisted through the ConfigCacheProxy kept in
 * CacheStub. get() is the entry point: it loads or creates the shared instance once and parks it
 * in CacheStub, and later calls return that same object. parseInitData fills the shared instance
 * in place. save() writes it back, opening the cache proxy first if no earlier call has done so.
 * The getters pick between debug, CDN and regular endpoints, and fall back to account values when
 * the config leaves them empty.
 */
package com.garmeren.android;

import android.text.TextUtils;

import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.stormagain.easycache.EasyCacheManager;

import java.util.UUID;

/**
 * The app's settings: read from the config json (asset and hotfix copy) and the runtime state of
 * the logged in account, kept together and persisted through the config cache proxy.
 */
public class AppConfiguration {
    public static class ProxySetting {
        public String URLPATH;
    }

    // runtime state
    public Long ACCOUNT_ID;
    public Integer GID;
    public String UDID;
    public Long PROFILE_ID;
    public String EOS_ACCOUNT_NAME;
    public String pvk;
    public String endpoint;
    public String loginType;
    public String address;
    public String offsetGeo;
    public String qrLifeTime;
    /**
     * Coordinates start at 0 rather than null, so readers can unbox them before any location is
     * known.
     */
    public Double lat = 0D;
    public Double lng = 0D;
    public long EXPIRED_TIME = 0L;
    public int VERSIONCODE = 0;
    /**
     * 0 means nothing is playing.
     */
    public Long isPlayingID = 0L;
    public int language = 0;
    public int accountThemeResId;
    public int ccdnStat = 0;
    public boolean termsFlag = false;
    public boolean policyFlag = false;
    public int cupid_college_type = 0;
    public int cupid_minSat = 0;
    public int cupid_maxSat = 0;
    public int cupid_college_distance = 0;

    // config json
    public Long timestamp = 0L;
    public String APP;
    public String protocol = "http://";
    public String apiDomain;
    public String apiDomainCN;
    public String apiDomainCDN;
    public String cdnUdid;
    public Integer cdnGid;
    public String hotfixPath;
    public String webDomain;
    public String rtcDomain;
    public String rtmpDomain;
    public String rtmpVhost;
    public String rtmpReplayDomain;
    public String rtmpPushPath;
    public String rtmpPullPath;
    public String vceDomain;
    public String chainDomain;
    public String chainDbDomain;
    public String cybchainapiDomain;
    public String zodiacApiDomain;
    public String zorroDomain;
    public String st_ip;
    public String ircHost;
    public String websocketUrl;
    public ProxySetting Proxy;

    public Long homeId;
    public Long discoverId;
    public Long actionId;
    public Long activityId;
    public Long postId;
    public Long moreId = 0L;
    public Long ltMenu = 0L;
    public Long rtMenu = 0L;
    public Long geoId;
    public Long likeId = 0L;
    public Long favoriteId;
    public Long favoriteLiveId;
    public Long followerId = 0L;
    public Long followingId = 0L;
    public Long recommendId;
    public Long reportEventId;
    public Long vchatid;
    public Long cartId;
    public Long giftId;
    public Long guestId;
    public Long ircID = 0L;
    public Long tagsId;
    public Long walletId = 0L;
    public Long balanceId = 0L;
    public Long bannerId;
    public Long adid;
    public Long adsChannel;
    public Long appCastId;
    public Long playlistId;
    public Long streamId;
    public Long myCollectionsId;
    public Long breedStatusId;
    public Long freeClaimId;
    public Long verifyId;
    public Long verifiedId;
    public Long verifyingId;
    public Long profileMeId;
    public Long profileMenuId;
    public Long profileStoryId;
    public Long profilePremiumId = 0L;
    public Long profileConnectionId = 0L;

    public String profileBotId;
    public String profileChatId;
    public String profileGroupChatId;
    public String profileContractId;
    public String profileInviteContractId;
    public String profileFollowCotractId;
    public String profileStoryLikeId;
    public String promoBotId;
    public String favBot;
    public String postMessageId;
    public String awstopic;
    public String snsAndroidAppArn;
    public String miniAppId;

    public Integer appProfile;
    public Integer homeStyle = 0;
    public int profileStyle = 0;
    public int profileRegion = 0;
    public int profileQRCode = 0;
    public int profileFollowEnable = 0;
    public int profileMenuEnabled = 0;
    public int profilePointEnable = 0;
    public Integer freeClaimType = 0;
    public int welcomeStyle = 0;
    public int welSync = 0;
    public int liveType = 0;
    public int radioType = 0;
    public int popPlay = 0;
    public int preStat = 0;
    public int topAds = 0;
    public int midAds = 0;
    public int bottomAds = 0;
    public int agreeEnabled = 0;
    public int accountBackS3 = 0;
    public int chainAccountAutoEnabled = 0;
    public int enableGuestLogin = 0;
    public int enableNFC = 0;
    public int ERCWalletEnabled = 0;
    public int LiveCallIn = 0;
    public int tabText = 0;
    public int tabInitIndex = 0;
    public Double coverRatio;
    public double bitrateWeight;
    public int[] videoSize;

    public String postStyle;
    public String signUp;
    public String signinbuttons;
    public String welbuttons;
    public String colorThemes;
    public String backColor;
    public String tabForeColor;
    public String terms;
    public String privacy;
    public String customerSupport;
    public String downloadUrl;
    public String officialWebsite;
    public String appWebUrl;
    public String guestPassword;
    public String iapAutoRenewableIds;
    public String androidKiipKey;
    public String androidKiipSecret;
    public String stripeAccount;
    public String stripeClientId;
    public String stripePublishKey;
    public String toolotsOauthURL;
    public String toolotsOauthKey;
    public String toolotsOauthSecret;
    public String wxSecretId;
    public String wxMchKey;

    /**
     * True selects apiDomain and false selects apiDomainCN in getApiDomain().
     */
    private boolean apiDomainSwitch = true;
    /**
     * Transient, so Gson skips this field by default: parseInitData never sets it, and it lives
     * only as long as this object in memory.
     */
    private transient String debugApi;

    /**
     * Loads the saved configuration once per process; a first run starts an empty one with a new
     * UDID.
     */
    public static synchronized AppConfiguration get() {
        // A null configuration in CacheStub means nothing has been loaded in this process yet, so
        // the cache proxy is created first and then read from.
        if (CacheStub.getInstance().getAppConfiguration() == null) {
            loadCacheProxy();
            CacheStub.getInstance().setAppConfiguration(CacheStub.getInstance().getConfigCacheProxy().loadAppConfiguration());
        }
        // The proxy may return null on a first run. The new configuration then gets a random UUID
        // as UDID and is kept only in memory until save() is called.
        if (CacheStub.getInstance().getAppConfiguration() == null) {
            AppConfiguration configuration = new AppConfiguration();
            configuration.UDID = UUID.randomUUID().toString();
            CacheStub.getInstance().setAppConfiguration(configuration);
        }
        return CacheStub.getInstance().getAppConfiguration();
    }

    /**
     * Always persists the shared instance from get(), not a particular object. loadCacheProxy()
     * runs first because get() skips it once a configuration is already cached in memory.
     */
    public static void save() {
        loadCacheProxy();
        CacheStub.getInstance().getConfigCacheProxy().cacheAppConfiguration(get());
    }

    /**
     * Creates the proxy only once, since CacheStub keeps it for the rest of the process. It is
     * synchronized so that two first callers do not both create one.
     */
    private static synchronized void loadCacheProxy() {
        if (CacheStub.getInstance().getConfigCacheProxy() == null) {
            CacheStub.getInstance().setConfigCacheProxy(EasyCacheManager.getInstance().getCacheProxy().create(ConfigCacheProxy.class));
        }
    }

    /**
     * Keys present in the json overwrite the fields of the same name; the others keep their
     * values. Saved afterwards.
     */
    public void parseInitData(String json) {
        // The InstanceCreator hands Gson this object instead of a new one, so parsing writes into
        // this object's fields and the returned value is not needed. For example, json
        // {"apiDomain":"x"} changes only apiDomain, and every other field keeps its current value.
        new GsonBuilder()
                .registerTypeAdapter(AppConfiguration.class, (InstanceCreator<AppConfiguration>) type -> this)
                .create()
                .fromJson(json, AppConfiguration.class);
        save();
    }

    public String getProtocol() {
        return protocol;
    }

    /**
     * A debug api set from the settings wins; otherwise the switch picks apiDomain or apiDomainCN.
     */
    public String getApiDomain() {
        // A non-empty debug api overrides both domains, whatever the switch is set to.
        if (!TextUtils.isEmpty(debugApi))
            return debugApi;
        return apiDomainSwitch ? apiDomain : apiDomainCN;
    }

    public String getApiDomainCDN() {
        // The CDN domain is used only when no debug api is set and apiDomainCDN is non-empty. For
        // example, debugApi "d" returns "d", while an empty apiDomainCDN falls back to apiDomain
        // or apiDomainCN according to the switch.
        if (TextUtils.isEmpty(debugApi) && !TextUtils.isEmpty(apiDomainCDN))
            return apiDomainCDN;
        return getApiDomain();
    }

    public String getCdnUdid() {
        // An empty or null cdnUdid falls back to the device UDID.
        return TextUtils.isEmpty(cdnUdid) ? UDID : cdnUdid;
    }

    public Integer getCdnGid() {
        // Only a null cdnGid falls back to the account GID; any value set in the config, zero
        // included, is used as is.
        return cdnGid == null ? GID : cdnGid;
    }

    public void setApiDomainSwitch(boolean useApiDomain) {
        apiDomainSwitch = useApiDomain;
    }

    public void setDebugApi(String api) {
        debugApi = api;
    }
}
