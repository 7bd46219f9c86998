package com.company.product.services.activity.core;

import com.company.product.services.activity.core.model.Activity;

import java.util.List;

import org.hibernate.SessionFactory;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class ActivityDao {

    /**
     * Removes what the type of an activity keeps apart.
     */
    @FunctionalInterface
    public interface RemovalCallback {
        void beforeRemove(Object activity) throws Exception;
    }

    @Autowired
    protected SessionFactory sessionFactory;

    /**
     * Removes the finished activities created before the date; each is first passed to the callback,
     * which removes what its type keeps apart.
     */
    public void removeOlderThan(DateTime killAllBefore, RemovalCallback beforeRemove) throws Exception {
        List<Activity> activities = sessionFactory.getCurrentSession()
                .createQuery("FROM Activity a WHERE a.created < :before AND a.status IN (:finished)", Activity.class)
                .setParameter("before", killAllBefore)
                .setParameterList("finished", Activity.STATUS.NOT_RUNNING_STATUS)
                .list();
        for (Activity activity : activities) {
            beforeRemove.beforeRemove(activity);
            sessionFactory.getCurrentSession().remove(activity);
        }
    }

    public List<String> collectsRunningActivityNames() {
        return sessionFactory.getCurrentSession()
                .createQuery("SELECT a.name FROM Activity a WHERE a.status IN (:running) ORDER BY a.created", String.class)
                .setParameterList("running", Activity.STATUS.RUNNING_STATUS)
                .list();
    }
}
