/*
 * Maps one record to a database row through ActiveAndroid: a queue id, key, bucket, path, optional
 * max age and a time value, set field by field after the empty constructor or all at once by the
 * other one.
 */
package com.garmeren.android.transfer;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;

public class StreamEntry extends Model {
    @Column(name = "queueid")
    public Long queueId;
    @Column(name = "key")
    public String key;
    @Column(name = "bucket")
    public String bucket;
    @Column(name = "path")
    public String path;
    @Column(name = "maxage")
    public Integer maxAge;
    @Column(name = "time")
    public long time;

    /**
     * Returns 0 for every instance, whatever row or queue id it holds.
     */
    @Override
    public Long getID() {
        return 0l;
    }

    public StreamEntry() {
        super();
    }

    public StreamEntry(Long queueId, String key, String bucket, String path, Integer maxAge, long time) {
        super();
        this.queueId = queueId;
        this.key = key;
        this.bucket = bucket;
        this.path = path;
        this.maxAge = maxAge;
        this.time = time;
    }
}
