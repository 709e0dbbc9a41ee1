/*
 * Uploads, downloads, copies and signs files in cloud object storage, choosing at construction
 * between an OSS client and an S3 client by the configured profile region. Both clients sit in
 * static fields, so the first constructor to build one fixes its keys and region for every later
 * instance. Once mOss is set, enqueue, upload and getDownloadUrl take the OSS path. S3 uploads
 * either go straight through TransferUtility or, through enqueue, become a saved StreamEntry row
 * plus an in-memory queue that a QueueThread uploads one at a time, reporting to a
 * TransferQueueListener. Presigned URLs are cached in SignedURL rows for 6 * TIME_ONE_DAY.
 */
package com.garmeren.android.transfer;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.OSSLog;
import com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider;
import com.alibaba.sdk.android.oss.model.OSSRequest;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.event.ProgressEvent;
import com.amazonaws.event.ProgressListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferType;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.CopyObjectRequest;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.garmeren.android.AppConfiguration;
import com.garmeren.android.model.SignedURL;
import com.garmeren.android.utils.Constant;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TransferMgr {

	public static final String S3FOLDER_FILE = "file";
	public static final String S3FOLDER_FLASH = "flash";
	public static final String S3FOLDER_COVER = "cover";

	/**
	 * Shared by every instance and built only by the first construction that takes the S3 path, so
	 * later instances reuse its credentials and region even when their own config would pick
	 * others.
	 */
	private static AmazonS3Client sS3Client;
	/**
	 * Per instance, unlike the client: each S3-path construction wraps the shared client in a new
	 * TransferUtility. It stays null on the OSS path and for an empty url, so the TransferUtility
	 * methods below need an S3-configured instance.
	 */
	private TransferUtility sTransferUtility;
	/**
	 * In-memory list of StreamEntry rows waiting for upload; created lazily by enqueue or
	 * reloadQueue and drained by QueueThread.
	 */
	private LinkedBlockingQueue<StreamEntry> uploadQueue;
	private QueueThread queueThread;
	private TransferQueueListener queueListener;
	/**
	 * Count of entries passed to enqueue on the S3 path, sent as the total in onProgress after
	 * each successful queued upload.
	 */
	private int totalQueue = 0;
	private String s3Bucket;
	private AWSCredentials credentials;

	public TransferMgr(Context context) {
		TransferConfig config = TransferConfig.get();
		s3Bucket = config.getS3Bucket();
		// Profile regions 21 through 40 choose the OSS client and any other value chooses S3; for
		// example 25 gives OSS, while 20 and 41 give S3.
		if(AppConfiguration.get().profileRegion!=0&&AppConfiguration.get().profileRegion>20&&AppConfiguration.get().profileRegion<=40) {
			// The OSS client is static and built once, so its settings and keys come from
			// whichever instance gets here first.
			if (mOss == null) {
				ClientConfiguration conf = new ClientConfiguration();
				conf.setConnectionTimeout(15 * 1000); // 连接超时，15秒
				conf.setSocketTimeout(15 * 1000); // socket超时，15秒
				conf.setMaxConcurrentRequest(5); // 最大并发请求数，5个
				conf.setMaxErrorRetry(2); // 失败后最大重试次数，2次
				String endpoint = "https://oss-cn-hangzhou.aliyuncs.com";
				OSSPlainTextAKSKCredentialProvider credentialProvider = new OSSPlainTextAKSKCredentialProvider(config.getAccessKey(),config.getSecretKey());
				mOss = new OSSClient(context, endpoint, credentialProvider, conf);
				OSSLog.enableLog();
			}
		}else {

			// The client is built only when no instance has made one yet, and the credentials
			// field is only set in that case.
			if (sS3Client == null) {
					credentials = new BasicAWSCredentials(config.getAccessKey(), config.getSecretKey());
					com.amazonaws.ClientConfiguration clientConfig = new com.amazonaws.ClientConfiguration().withMaxErrorRetry(3);
					sS3Client = new AmazonS3Client(credentials, clientConfig);
					// Region code 10 maps to CN_NORTH_1 and every other value maps to US_WEST_2.
					if (config.getS3Region() == 10) {
						sS3Client.setRegion(Region.getRegion(Regions.CN_NORTH_1));
					} else {
						sS3Client.setRegion(Region.getRegion(Regions.US_WEST_2));
					}

			}
			// Runs after the region is set on every S3-path construction, so a configured endpoint
			// replaces the regional one.
			useConfiguredEndpoint();

			if (sTransferUtility == null) {
				sTransferUtility = new TransferUtility(sS3Client, context);
			}
		}
	}

	/**
	 * Non-null once any instance has taken the OSS path; enqueue, upload and getDownloadUrl test
	 * it to choose the service.
	 */
	public static OSS mOss;

	/**
	 * Points the client at the S3 stand-in that the config names (s3Endpoint, host:port), path style; with none
	 * named it keeps S3's own endpoint for its region.
	 */
	private static void useConfiguredEndpoint() {
		String endpoint = TransferConfig.get().s3Endpoint;
		if (!TextUtils.isEmpty(endpoint)) {
			sS3Client.setEndpoint("http://" + endpoint);
			sS3Client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
		}
	}

	/**
	 * Builds a client for the bucket named by url. With an empty or null url nothing is set up and
	 * s3Bucket stays null.
	 */
	public TransferMgr(Context context, String url) {
		if (!TextUtils.isEmpty(url)) {
			TransferConfig config = TransferConfig.get();
			//ali------------------------------(aliyunOSS)

			if(AppConfiguration.get().profileRegion!=0&&AppConfiguration.get().profileRegion>20&&AppConfiguration.get().profileRegion<=40){
				s3Bucket = config.getS3Bucket();
				if (mOss == null) {
					ClientConfiguration conf = new ClientConfiguration();
					conf.setConnectionTimeout(15 * 1000); // 连接超时，15秒
					conf.setSocketTimeout(15 * 1000); // socket超时，15秒
					conf.setMaxConcurrentRequest(5); // 最大并发请求数，5个
					conf.setMaxErrorRetry(2); // 失败后最大重试次数，2次
					String endpoint = "https://oss-cn-hangzhou.aliyuncs.com";
					OSSPlainTextAKSKCredentialProvider credentialProvider = new OSSPlainTextAKSKCredentialProvider(config.getAccessKey(),config.getSecretKey()) ;
					mOss = new OSSClient(context, endpoint, credentialProvider, conf);
					OSSLog.enableLog();
				}
			}else {

			// as TransferConfig.getS3Bucket does, a domain without "s3" is the bucket itself
			s3Bucket = url.contains("s3") ? url.substring(0, url.indexOf("s3") - 1) : url;
			// With url "photos.s3-us-west-2.amazonaws.com" the bucket above is "photos":
			// indexOf("s3") is 7, and the minus 1 drops the dot. Any "cn" anywhere in url, the
			// bucket name included, selects the China keys and CN_NORTH_1.
			boolean cn = url.contains("cn");
			if (sS3Client == null) {
				// These keys only take effect if no earlier instance built the shared client.
				credentials = new BasicAWSCredentials(config.getAccessKey(cn), config.getSecretKey(cn));
				com.amazonaws.ClientConfiguration clientConfig = new com.amazonaws.ClientConfiguration().withMaxErrorRetry(3);
				sS3Client = new AmazonS3Client(credentials, clientConfig);
				sS3Client.setRegion(Region.getRegion(cn ? Regions.CN_NORTH_1 : Regions.US_WEST_2));
			}
			useConfiguredEndpoint();
			if (sTransferUtility == null) {
				sTransferUtility = new TransferUtility(sS3Client, context);
			}
			}
		}
	}

	/**
	 * For URLs containing "vendor" with a /file/ path, returns a presigned GET URL, served from
	 * the SignedURL cache while fresh and otherwise created and cached. Other "vendor" URLs are
	 * returned as is when they hold the fixed host checked below and go through convertCDN
	 * otherwise. All other URLs, and any exception, give url back unchanged.
	 */
	public static String signUrl(String url) {
		try {
			String tempUrl = url;
			if(url.indexOf("?")>0)
				tempUrl = url.substring(0, url.indexOf("?"));
			if (url.contains("vendor")) {
				String key = "";
				Matcher matcher2 = Pattern.compile("(/file/)(.*?)($)").matcher(tempUrl);
				if (matcher2.find()) {
					// The lazy match runs to the end of the string, so the group is "/file/a.jpg",
					// and dropping the leading slash gives the key "file/a.jpg".
					key = matcher2.group().substring(1);
					String host = null;
					Matcher matcher1 = Pattern.compile("(//)(.*?)(/)").matcher(url);
					if(matcher1.find()){
						host = matcher1.group();
					}
					String access_key = null;
					String secret_key = null;
					String bucket = null;
					Region defaultRegion = null;
					if(host!=null){
						// A host equal to the China bucket picks the China keys, bucket and
						// region; any other host picks the US set.
						if(host.contains("//"+TransferConfig.get().getS3Bucket(true)+"/")){
							access_key = TransferConfig.get().cnS3Access;
							secret_key = TransferConfig.get().getSecretKey(true);
							bucket = TransferConfig.get().getS3Bucket(true);
							defaultRegion = Region.getRegion(Regions.CN_NORTH_1);
						}else{
							access_key = TransferConfig.get().usS3Access;
							secret_key = TransferConfig.get().getSecretKey(false);
							bucket = TransferConfig.get().getS3Bucket(false);
							defaultRegion = Region.getRegion(Regions.US_WEST_2);
						}
					}else{
						// Without a host, the default config's keys, bucket and region are used,
						// with region 10 meaning China as in the constructor.
						access_key = TransferConfig.get().getAccessKey();
						secret_key = TransferConfig.get().getSecretKey();
						bucket = TransferConfig.get().getS3Bucket();
						defaultRegion = TransferConfig.get().getS3Region() == 10 ? Region.getRegion(Regions.CN_NORTH_1) : Region.getRegion(Regions.US_WEST_2);
					}
					// The cache is keyed by object key alone, so the same key reached through
					// different hosts shares one signed URL.
					String signUrl = getSignedUrl(key);
					if (signUrl == null) {
						// The expiry matches the 6 * TIME_ONE_DAY age that getSignedUrl accepts
						// for a cached URL.
						Date expiration = new Date(System.currentTimeMillis() + 6 * Constant.TIME_ONE_DAY);
						AWSCredentials credentials = new BasicAWSCredentials(access_key,secret_key);
						AmazonS3Client s3Client = new AmazonS3Client(credentials);
						s3Client.setRegion(defaultRegion);
						URL presignedUrl = s3Client.generatePresignedUrl(bucket, key, expiration);
						saveSignedUrl(key, presignedUrl.toString());
						return presignedUrl.toString();
					}
					return signUrl;
				} else {
					if(url.contains("file.vendor.example"))
						return url;
					return convertCDN(url);
				}
			}else
				return url;
		} catch (Exception e) {
			e.printStackTrace();
			return url;
		}
	}

	/**
	 * Copies the object named by url to the key to within the same bucket on a background
	 * AsyncTask. It reports result 1 or 0 to mListener on the main thread, along with the bucket,
	 * the key and an error message on failure.
	 */
	public void copy(String url, String to, final TransferCopyListener mListener) {
		AsyncTask<String, Void, Integer> task = new AsyncTask<String, Void, Integer>() {
			private String message;
			private String bucket;
			private String key;
			private String url;

			@Override
			protected Integer doInBackground(String[] params) {
				try {
					url = params[0];
					key = params[1];
					String s3bucket = TransferConfig.get().getS3Bucket(false);
					String cnS3Bucket = TransferConfig.get().getS3Bucket(true);
					// Bucket, keys and region depend on whether url contains the China bucket
					// name; the source and target bucket are always the same one.
					boolean cn = url.contains(cnS3Bucket);
					bucket = cn ? cnS3Bucket : s3bucket;
					AWSCredentials credentials = new BasicAWSCredentials(TransferConfig.get().getAccessKey(cn), TransferConfig.get().getSecretKey(cn));
					com.amazonaws.ClientConfiguration clientConfig = new com.amazonaws.ClientConfiguration().withMaxErrorRetry(3);
					AmazonS3Client s3Client = new AmazonS3Client(credentials, clientConfig);
					s3Client.setRegion(Region.getRegion(cn ? Regions.CN_NORTH_1 : Regions.US_WEST_2));
					Matcher matcher = Pattern.compile("(http://)(.*?)([/])", Pattern.CASE_INSENSITIVE).matcher(url);
					if (matcher.find()) {
						String from = url.substring(matcher.group().length());
						CopyObjectRequest request = new CopyObjectRequest(bucket, from, bucket, key);
						s3Client.copyObject(request);
						return 1;
					}else{
						message = "url is avaliable";
					}
				} catch (Exception e) {
					// Every failure, including a failed copy, ends here and returns 0 with the
					// exception's message.
					message = e.getMessage();
				}
				return 0;
			}

			@Override
			protected void onPostExecute(Integer result) {
				if (mListener != null)
					mListener.onResult(result, bucket, key, message);
			}
		};
		task.execute(url, to);
	}

	/**
	 * Stores the signed URL with its creation time, which getSignedUrl reads back to judge its
	 * age.
	 */
	private static void saveSignedUrl(String key, String signUrl) {
		SignedURL signedURL = new SignedURL(key, signUrl, System.currentTimeMillis());
		signedURL.save();
	}

	/**
	 * Returns the cached signed URL for key while it is younger than 6 * TIME_ONE_DAY. An older
	 * row is deleted and null is returned, so signUrl signs afresh.
	 */
	private static String getSignedUrl(String key) {
		Select select = new Select();
		SignedURL url = (SignedURL) select.from(SignedURL.class).where("url=?", key).executeSingle();
		if (url != null) {
			long l = System.currentTimeMillis() - url.time;
			if (l < 6 * Constant.TIME_ONE_DAY)
				return url.sign;
			else
				url.delete();
		}
		return null;
	}

	public static String convertCDN(String url){
		if(url.contains("/flash/")&&(url.contains(TransferConfig.get().usS3Domain)||url.contains(TransferConfig.get().cnS3Domain))){
			boolean isCnS3 = url.contains("cn");
			String cdn = TransferConfig.get().getCdn(isCnS3);
			if(!TextUtils.isEmpty(cdn)){
				return url.replaceFirst("(http://)(.*?)(/)", "http://"+ cdn +"/");
			}
		}
		return url;
	}
	
	public void setQueueListener(TransferQueueListener listener){
		this.queueListener = listener;
	}

	/**
	 * The OSS path starts an async put at once, ignores queueId and maxAge, reports to
	 * queueListener with the start time and returns -1. The S3 path saves a StreamEntry, queues
	 * it, starts QueueThread if none is running and returns the row id.
	 */
	public long enqueue(Long queueId, String key, String path, Integer maxAge) {
		//ali------------------------------
		if(mOss!=null) {
			final long upload_start = System.currentTimeMillis();
			OSSLog.logDebug("upload start");
			if (s3Bucket.equals(""))
				Log.w("AsyncPutImage", "ObjectNull");
			// A missing file or an empty bucket is only logged here; the request is still sent.
			if (!new File(path).exists()) {
				Log.w("AsyncPutImage", "FileNotExist");
				Log.w("LocalFile", path);
			}
			OSSLog.logDebug("create PutObjectRequest ");
			PutObjectRequest put = new PutObjectRequest(s3Bucket, key, path);
			put.setCRC64(OSSRequest.CRC64Config.YES);
			put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
				@Override
				public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
					Log.d("PutObject", "currentSize: " + currentSize + " totalSize: " + totalSize);
				}
			});
			OSSLog.logDebug(" asyncPutObject ");
			mOss.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
				@Override
				public void onSuccess(PutObjectRequest request, PutObjectResult result) {
					Log.d("PutObject", "UploadSuccess");
					Log.d("ETag", result.getETag());
					Log.d("RequestId", result.getRequestId());
					OSSLog.logDebug("upload cost: " + (System.currentTimeMillis() - upload_start) / (float) 1000);
					if (queueListener != null)
						queueListener.onSuccess(s3Bucket, path, key, upload_start);
				}

				@Override
				public void onFailure(PutObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
					if (clientExcepion != null) {
						// 本地异常如网络异常等
						clientExcepion.printStackTrace();
					}
					if (serviceException != null) {
						// 服务异常
						Log.e("ErrorCode", serviceException.getErrorCode());
						Log.e("RequestId", serviceException.getRequestId());
						Log.e("HostId", serviceException.getHostId());
						Log.e("RawMessage", serviceException.getRawMessage());
					}
					if (queueListener != null)
						queueListener.onFailure();
				}
			});
			return -1;
		}else {
			StreamEntry entry = new StreamEntry(queueId, key, s3Bucket, path, maxAge, System.currentTimeMillis());
			// Saved before queuing, so a row exists for reloadQueue even if the process stops
			// before the upload.
			entry.save();
			if (uploadQueue == null)
				uploadQueue = new LinkedBlockingQueue<StreamEntry>();
			try {
				// The queue is unbounded, so put does not wait in practice.
				uploadQueue.put(entry);
				if (queueThread == null) {
					queueThread = new QueueThread();
					queueThread.start();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			totalQueue++;
			return entry.getDbId();
		}
	}

	/**
	 * Adds every saved row for queueId to the in-memory queue and starts QueueThread if needed. It
	 * returns true whenever the queue holds anything, including entries queued earlier.
	 */
	public boolean reloadQueue(Long queueId){
		List<StreamEntry> queue = new Select().from(StreamEntry.class).where("queueid=?", queueId).execute();
		if (uploadQueue == null)
			uploadQueue = new LinkedBlockingQueue<StreamEntry>();
		uploadQueue.addAll(queue);
		if (uploadQueue.size()>0){
			if (queueThread == null) {
				queueThread = new QueueThread();
				queueThread.start();
			}
			return true;
		}
		return false;
	}

	/**
	 * Lets the worker stop after its current poll or upload and drops the queued entries from
	 * memory. Their saved rows remain, so reloadQueue can restore them.
	 */
	public void finishQueue(){
		if (queueThread != null) {
			queueThread.running = false;
			queueThread = null;
			uploadQueue.clear();
		}
	}

	/**
	 * Stops the worker the same way as finishQueue, then deletes the saved rows for queueId so
	 * they cannot be reloaded.
	 */
	public void clearQueue(Long queueId){
		if (queueThread != null) {
			queueThread.running = false;
			queueThread = null;
			uploadQueue.clear();
		}
		new Delete().from(StreamEntry.class).where("queueid=?", queueId).execute();
	}

	/**
	 * Uploads queued entries one at a time with the shared S3 client until running is cleared.
	 */
	public class QueueThread extends Thread {
		public boolean running = true;
		
		@Override
		public void run() {
			StreamEntry entry = null;
			while (running) {
				try {
					if (entry == null)
						entry = uploadQueue.poll(1, TimeUnit.SECONDS);
					if (entry != null) {
						entry.time = System.currentTimeMillis();
						// A missing file drops the entry from memory but leaves its saved row in
						// place.
						if (!new File(entry.path).exists()) {
							new FileNotFoundException(entry.path).printStackTrace();
							entry = null;
							continue;
						}
						com.amazonaws.services.s3.model.PutObjectRequest request = new com.amazonaws.services.s3.model.PutObjectRequest(entry.bucket, entry.key, new File(entry.path));
						request.setGeneralProgressListener(new ProgressListener() {
							@Override
							public void progressChanged(ProgressEvent progressEvent) {
							}
						});
						ObjectMetadata objectMetadata = new ObjectMetadata();
						// one week unless maxAge is 1
						if (entry.maxAge == 1)
							objectMetadata.setCacheControl("max-age=2");
						else
							objectMetadata.setCacheControl("max-age=" + 7 * Constant.TIME_ONE_DAY / 1000);
						request.setMetadata(objectMetadata);

						boolean success = false;
						try {
							// This is a blocking call on the worker thread, and either exception
							// type counts as a failure.
							sS3Client.putObject(request);
							success = true;
						} catch (AmazonS3Exception e) {
							e.printStackTrace();
						} catch (AmazonClientException e) {
							e.printStackTrace();
						}
						// on failure the entry stays saved, the listener is told on the main thread, and the next entry is taken
						if (success) {
							// The row is deleted only after a successful put, and the local file
							// is scheduled for removal when the JVM exits.
							entry.delete();
							new File(entry.path).deleteOnExit();
							// Success callbacks run on this worker thread, not the main thread.
							// onProgress gets the number of entries still queued and totalQueue,
							// for example 2 of 5.
							if (queueListener != null) {
								queueListener.onSuccess(entry.bucket, entry.path, entry.key, entry.time);
								queueListener.onProgress(uploadQueue.size(), totalQueue);
							}
						} else {
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								@Override
								public void run() {
									if (queueListener != null)
										queueListener.onFailure();
								}
							});
						}
						// Cleared so that the next pass polls a new entry.
						entry = null;
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * On the OSS path, returns the public object URL, or null when it comes back empty. Otherwise
	 * it builds a plain http URL from the configured S3 domain and the key.
	 */
	public String getDownloadUrl(String key){
		if (mOss!=null) {
			if (TextUtils.isEmpty(mOss.presignPublicObjectURL(s3Bucket, key)))
				return null;
			else
				return mOss.presignPublicObjectURL(s3Bucket, key);
		}else
			return "http://"+TransferConfig.get().getS3Domain()+"/"+key;
	}

	/**
	 * Uploads one file right away. On the OSS path the put is asynchronous and -1 is both passed
	 * to listener and returned. On the S3 path it goes through TransferUtility with a cache header
	 * and returns the StreamEntry row id that resume takes.
	 */
	public long upload(final String key, final String path, final TransferUploadListener listener) {
		//ali------------------------------
		if(mOss!=null) {
			final long upload_start = System.currentTimeMillis();
			OSSLog.logDebug("upload start");
			if (s3Bucket.equals(""))
				Log.w("AsyncPutImage", "ObjectNull");
			if (!new File(path).exists()) {
				Log.w("AsyncPutImage", "FileNotExist");
				Log.w("LocalFile", path);
			}
			OSSLog.logDebug("create PutObjectRequest ");
			PutObjectRequest put = new PutObjectRequest(s3Bucket, key, path);
			put.setCRC64(OSSRequest.CRC64Config.YES);
			put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
				@Override
				public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
					Log.d("PutObject", "currentSize: " + currentSize + " totalSize: " + totalSize);
				}
			});
			OSSLog.logDebug(" asyncPutObject ");
			mOss.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
				@Override
				public void onSuccess(PutObjectRequest request, PutObjectResult result) {
					Log.d("PutObject", "UploadSuccess");
					Log.d("ETag", result.getETag());
					Log.d("RequestId", result.getRequestId());
					OSSLog.logDebug("upload cost: " + (System.currentTimeMillis() - upload_start) / (float) 1000);
					if (listener != null) {
						listener.onSuccess(-1L, path, key);
					}
				}

				@Override
				public void onFailure(PutObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
					if (clientExcepion != null) {
						// 本地异常如网络异常等
						clientExcepion.printStackTrace();
					}
					if (serviceException != null) {
						// 服务异常
						Log.e("ErrorCode", serviceException.getErrorCode());
						Log.e("RequestId", serviceException.getRequestId());
						Log.e("HostId", serviceException.getHostId());
						Log.e("RawMessage", serviceException.getRawMessage());
					}
					if (listener != null)
						listener.onFailure(-1L);
				}
			});
			return -1;
		}else {
			// Saved with queueId 0 first so it has a row id for the callbacks; queueId is replaced
			// once the transfer id is known.
			final StreamEntry entry = new StreamEntry(0L, key, s3Bucket, path, 0, System.currentTimeMillis());
			ObjectMetadata metadata = new ObjectMetadata();
			// one week
			metadata.setCacheControl("max-age=" + 7 * Constant.TIME_ONE_DAY / 1000);
			entry.save();
			// the listener goes in with the upload, so that a quick upload can't finish before it is set
			TransferObserver observer = sTransferUtility.upload(s3Bucket, key, new File(path), metadata, null, new TransferListener() {

				@Override
				public void onStateChanged(int id, TransferState state) {
					if (TransferState.COMPLETED.equals(state) && listener != null) {
						listener.onSuccess(entry.getDbId(), path, key);
						entry.delete();
					}
				}

				@Override
				public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {

				}

				@Override
				public void onError(int id, Exception e) {
					if (listener != null)
						listener.onFailure(entry.getDbId());
					e.printStackTrace();
				}
			});
			// The transfer id is stored negated in queueId, and resume recovers it with Math.abs:
			// transfer 7 is saved as -7 and resumed as 7.
			entry.queueId = (long) -observer.getId();
			entry.save();
			return entry.getDbId();
		}
	}

	/**
	 * Restarts the TransferUtility transfer recorded in the StreamEntry row entryId, as saved by
	 * upload, and reports to listener with that row's id, path and key.
	 */
	public void resume(Long entryId, final TransferUploadListener listener){
		final StreamEntry entry = StreamEntry.load(StreamEntry.class, entryId);
		TransferObserver observer = sTransferUtility.resume((int) Math.abs(entry.queueId));
		if (listener != null) {
			observer.setTransferListener(new TransferListener() {

				@Override
				public void onStateChanged(int id, TransferState state) {
					if (listener != null)
						listener.onSuccess(entry.getDbId(), entry.path, entry.key);
				}

				@Override
				public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {

				}

				@Override
				public void onError(int id, Exception e) {
					if (listener != null)
						listener.onFailure(entry.getDbId());
				}
			});
		}
	}

	/**
	 * id is a TransferUtility transfer id, the absolute value of the queueId that upload stores.
	 */
	public void pause(int id) {
		sTransferUtility.pause(id);
	}

	public void pauseAll(TransferType type) {
		sTransferUtility.pauseAllWithType(type);
	}

	public void cancelAll(TransferType type) {
		sTransferUtility.cancelAllWithType(type);
	}

	/**
	 * Takes a TransferUtility transfer id, as stored negated by upload, and returns its observer.
	 */
	public TransferObserver getTransferInfo(int id) {
		return sTransferUtility.getTransferById(id);
	}

	/**
	 * Downloads the object at key path of this bucket into file, then tells the listener whether it came.
	 */
	public void download(String path, String file, final TransferDownloadListener listener) {
		sTransferUtility.download(s3Bucket, path, new File(file), new TransferListener() {

			@Override
			public void onStateChanged(int id, TransferState state) {
				// onComplete fires for COMPLETED with true or FAILED with false; other states are
				// ignored.
				if (listener != null && (TransferState.COMPLETED.equals(state) || TransferState.FAILED.equals(state)))
					listener.onComplete(TransferState.COMPLETED.equals(state));
			}

			@Override
			public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
				if (listener != null)
					listener.onProgress((int) bytesCurrent, (int) bytesTotal);
			}

			@Override
			public void onError(int id, Exception e) {
				// Errors are only logged here, and this callback does not call the listener.
				e.printStackTrace();
			}
		});
	}

}
