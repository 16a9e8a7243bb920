package com.cocos.game.notification;

/**
 * The look of a notification, picked from its id by NotificationUtil.getNoticeStyle.
 */
public enum NoticeStyle {
    WARNING,
    COUNTDOWN,
    SUSPEND,
    DEFAULT
}
