package com.company.product.services.activity.core;

import com.company.product.services.activity.core.call.ListActivitiesResponse;
import com.company.product.services.activity.core.model.Activity;

import java.util.List;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Pages of activities for the activity view, the latest first.
 */
@Repository
public class ActivityDataMiningDao {

    @Autowired
    protected SessionFactory sessionFactory;

    /**
     * A page of the activities whose name contains the text (all when it is null or empty).
     */
    public ListActivitiesResponse listActivities(int start, int pageSize, String searchText) {
        boolean search = searchText != null && !searchText.isEmpty();
        String where = search ? " WHERE LOWER(a.name) LIKE :text" : "";
        var query = sessionFactory.getCurrentSession().createQuery("FROM Activity a" + where + " ORDER BY a.created DESC, a.id DESC", Activity.class);
        var count = sessionFactory.getCurrentSession().createQuery("SELECT COUNT(a) FROM Activity a" + where, Long.class);
        if (search) {
            String pattern = "%" + searchText.toLowerCase() + "%";
            query.setParameter("text", pattern);
            count.setParameter("text", pattern);
        }
        List<Activity> activities = query.setFirstResult(start).setMaxResults(pageSize).list();
        return new ListActivitiesResponse(activities, count.uniqueResult());
    }

    public List<Activity> getRunningActivities(int start, int pageSize) {
        return sessionFactory.getCurrentSession()
                .createQuery("FROM Activity a WHERE a.status IN (:running) ORDER BY a.created DESC, a.id DESC", Activity.class)
                .setParameterList("running", Activity.STATUS.RUNNING_STATUS)
                .setFirstResult(start)
                .setMaxResults(pageSize)
                .list();
    }
}
