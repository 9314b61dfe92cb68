package io.mega.megablelib.model.bean;

/**
 * Mega设备工作中日常监测解析bean
 */
class MegaV2LiveDaily {
}
