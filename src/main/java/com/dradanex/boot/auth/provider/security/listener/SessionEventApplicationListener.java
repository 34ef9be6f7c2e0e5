package com.dradanex.boot.auth.provider.security.listener;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.ApplicationListener;
import org.springframework.session.events.AbstractSessionEvent;
import org.springframework.session.events.SessionDeletedEvent;
import org.springframework.session.events.SessionExpiredEvent;

/**
 * Spring Session的会话事件：记录会话的创建与销毁
 */
public class SessionEventApplicationListener implements ApplicationListener<AbstractSessionEvent> {
    private static final Logger log = LogManager.getLogger(SessionEventApplicationListener.class);

    @Override
    public void onApplicationEvent(AbstractSessionEvent event) {
        if (event instanceof SessionDeletedEvent || event instanceof SessionExpiredEvent) {
            log.debug("会话结束：{}", event.getSessionId());
        } else {
            log.debug("会话事件：{}, {}", event.getClass().getSimpleName(), event.getSessionId());
        }
    }
}
