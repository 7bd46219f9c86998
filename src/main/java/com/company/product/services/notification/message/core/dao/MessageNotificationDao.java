package com.company.product.services.notification.message.core.dao;

import com.company.product.services.notification.message.core.model.Notification;

import java.util.List;

import org.hibernate.SessionFactory;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class MessageNotificationDao {

    @Autowired
    protected SessionFactory sessionFactory;

    /**
     * Removes the notifications created before the time, with their attachments. Must run in a
     * transaction.
     */
    public void removeOlderThan(DateTime time) {
        List<Notification> obsolete = this.sessionFactory.getCurrentSession()
                .createQuery("FROM Notification WHERE created < :time", Notification.class)
                .setParameter("time", time)
                .list();
        for (Notification notification : obsolete) {
            this.sessionFactory.getCurrentSession().delete(notification);
        }
    }
}
