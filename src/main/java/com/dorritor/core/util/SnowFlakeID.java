/*
 * Generates 64-bit ids from a shared instance. nextId is synchronized, so sequence and
 * lastTimestamp, the only mutable state, change under one lock.
 */
package com.dorritor.core.util;

/**
 * 雪花算法ID: 41位时间戳(毫秒) | 5位数据中心 | 5位机器 | 12位序列
 */
public class SnowFlakeID {

    // 起始时间 2020-01-01 00:00:00 UTC
    private static final long EPOCH = 1577836800000L;

    private static final long SEQUENCE_BITS = 12L;
    private static final long WORKER_BITS = 5L;
    private static final long DATACENTER_BITS = 5L;

    private static final long WORKER_SHIFT = SEQUENCE_BITS;
    private static final long DATACENTER_SHIFT = SEQUENCE_BITS + WORKER_BITS;
    private static final long TIMESTAMP_SHIFT = SEQUENCE_BITS + WORKER_BITS + DATACENTER_BITS;
    /**
     * The low 12 bits are set, giving 4095, so the sequence wraps to 0 after 4096 ids in one
     * millisecond.
     */
    private static final long SEQUENCE_MASK = ~(-1L << SEQUENCE_BITS);

    private final long workerId;
    private final long datacenterId;

    private long sequence = 0L;
    private long lastTimestamp = -1L;

    /**
     * workerId and datacenterId are shifted in unmasked, so each must lie in 0..31 to stay within
     * its 5 bits.
     */
    public SnowFlakeID(long workerId, long datacenterId) {
        this.workerId = workerId;
        this.datacenterId = datacenterId;
    }

    public synchronized long nextId() {
        long timestamp = System.currentTimeMillis();
        // 时钟回拨时沿用上次时间, 保证递增
        if (timestamp < lastTimestamp) {
            timestamp = lastTimestamp;
        }
        if (timestamp == lastTimestamp) {
            // Within the same millisecond the sequence increments. Example: 4095 + 1 masks to 0,
            // which triggers the wait for the next millisecond.
            sequence = (sequence + 1) & SEQUENCE_MASK;
            if (sequence == 0) {
                // 本毫秒序列用完, 等到下一毫秒
                while (timestamp <= lastTimestamp) {
                    timestamp = System.currentTimeMillis();
                }
            }
        } else {
            sequence = 0L;
        }
        lastTimestamp = timestamp;
        // Example: timestamp EPOCH + 1, datacenter 1, worker 2 and sequence 3 give
        // (1<<22)|(1<<17)|(2<<12)|3 = 4194304 + 131072 + 8192 + 3 = 4333571.
        return ((timestamp - EPOCH) << TIMESTAMP_SHIFT)
                | (datacenterId << DATACENTER_SHIFT)
                | (workerId << WORKER_SHIFT)
                | sequence;
    }
}
