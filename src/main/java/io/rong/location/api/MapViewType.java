package io.rong.location.api;

/** 地图页面的类型: 预览位置消息, 选择发送的位置, 实时位置共享 */
public enum MapViewType {
    Preview,
    Location,
    RealTime
}
