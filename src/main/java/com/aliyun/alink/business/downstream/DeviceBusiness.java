package com.aliyun.alink.business.downstream;

/**
 * Device commands sent down to a bound device; the app only keeps a field of this type.
 */
public class DeviceBusiness {
}
